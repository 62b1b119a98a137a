/*
 * Loads sprite sheets from packed resources and draws their frames as clipped, optionally mirrored
 * pieces of a shared image table. loadResources walks two parallel indexed streams: frame and
 * entry data come from "/am.hy" and piece data from "/gd.hy". Each sheet is created, kept or
 * released according to bit masks, and images are then read through Game.readImage while "/a.dat"
 * is open. Images are shared by slot index and counted in useCounts, so a slot is cleared only
 * when its count is zero. drawSprite hands each piece to a clip-clamping helper, which uses plain
 * Graphics or Nokia DirectGraphics when a mirror transform is needed.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	/**
	 * Indexed by sheet number and sized from the "/am.hy" count on the first load; a null slot
	 * means that sheet is not loaded.
	 */
	public static SpriteSheet[] sprites;
	public int imageIndex;
	private int format;
	/**
	 * Slots are addressed by each sheet's imageIndex, and useCounts holds the number of format 0
	 * sheets using each slot.
	 */
	public static Image[] images = new Image[30];
	private static byte[] useCounts = new byte[30];
	private byte[] pieces;
	/**
	 * Masking with 255 turns a signed byte into 0..255.
	 */
	private static int byteMask = 255;
	/**
	 * Each frame holds 4-byte groups (piece, flags, x offset, y offset), followed by two trailing
	 * 4-byte groups.
	 */
	public byte frames[][];
	private static int indexMask = 255;
	private boolean compressed;
	private short[][] entries;
	public static DataInputStream dataStream;
	/**
	 * Entry g of "/gd.hy" spans offsets[g+1] - offsets[g] bytes, which is what skipEntry skips.
	 */
	private static int[] offsets;
	private static int count;
	/**
	 * Table read from dataStream after every entry, used to skip the image sections of sheets that
	 * are not loaded.
	 */
	private static int[] sectionOffsets;
	private static int frameSize = 0;
	// the image is read once, by the load that read the sheet
	private boolean loaded;

	/**
	 * drawFrame treats 8192 as a horizontal mirror and 16384 as a vertical one; 24576 is both bits
	 * together, and 0 selects plain drawImage.
	 */
	public static int flagsFor(boolean flipH, boolean flipV) {
		if(flipH) {
			if(flipV) {
				return 24576;
			} else {
				return 8192;
			}
		} else {
			if(flipV) {
				return 16384;
			} else {
				return 0;
			}
		}
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, 240, 320);
	}

	private static void setClipRect(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	/**
	 * Trims the rectangle to 0..240 by 0..320, e.g. x = -5, w = 20 becomes x = 0, w = 15.
	 */
	private static void setClipClamped(Graphics g, int x, int y, int w, int h) {
		if(y < 0) {
			h += y;
			y = 0;
		}
		if(y + h > 320) {
			h = 320 - y;
		}
		if(x < 0) {
			w += x;
			x = 0;
		}
		if(x + w > 240) {
			w = 240 - x;
		}
		setClipRect(g, x, y, w, h);
	}

	/**
	 * Clamps the same way as setClipClamped; drawSprite chooses it when clipRect is true.
	 */
	private static void setClipClampedAlt(Graphics g, int x, int y, int w,
			int h) {
		if(y < 0) {
			h += y - 0;
			y = 0;
		}
		if(y + h > 320) {
			h = 320 - y;
		}
		if(x < 0) {
			w += x - 0;
			x = 0;
		}
		if(x + w > 240) {
			w = 240 - x;
		}
		setClipRect(g, x, y, w, h);
	}

	public static void drawImageTransformed(Graphics g, Image img, int tf,
			int x, int y, int anchor) {
		if(tf == 0) {
			g.drawImage(img, x, y, anchor);
		} else {
			com.nokia.mid.ui.DirectGraphics f = com.nokia.mid.ui.DirectUtils
					.getDirectGraphics(g);
			f.drawImage(img, x, y, anchor, tf);
		}
	}

	/**
	 * The clip limits output to the w by h target, and the whole image is drawn offset so that
	 * source (sx, sy) lands on (x, y). A mirrored image is flipped, so sx is measured from the far
	 * edge: width 64, sx 8, w 16 gives 40.
	 */
	public static void drawFrame(Graphics g, Image img, int sx, int sy, int w,
			int h, int tf, int x, int y) {
		setClipRect(g, x, y, w, h);
		if(tf == 0) {
			g.drawImage(img, x - sx, y - sy, 0);
		} else {
			if((tf & 8192) != 0) {
				sx = img.getWidth() - sx - w;
			}
			if((tf & 16384) != 0) {
				sy = img.getHeight() - sy - h;
			}
			com.nokia.mid.ui.DirectGraphics f = com.nokia.mid.ui.DirectUtils
					.getDirectGraphics(g);
			f.drawImage(img, x - sx, y - sy, 0, tf);
		}
	}

	/**
	 * Same as drawFrame, but the clip is first clamped to the 240 by 320 area.
	 */
	private static void drawFrameClipped(Graphics g, Image img, int sx, int sy,
			int w, int h, int tf, int x, int y) {
		setClipClamped(g, x, y, w, h);
		if(tf == 0) {
			g.drawImage(img, x - sx, y - sy, 0);
		} else {
			if((tf & 8192) != 0) {
				sx = img.getWidth() - sx - w;
			}
			if((tf & 16384) != 0) {
				sy = img.getHeight() - sy - h;
			}
			com.nokia.mid.ui.DirectGraphics f = com.nokia.mid.ui.DirectUtils
					.getDirectGraphics(g);
			f.drawImage(img, x - sx, y - sy, 0, tf);
		}
	}

	private static void drawFrameClippedAlt(Graphics g, Image img, int sx,
			int sy, int w, int h, int tf, int x, int y) {
		setClipClampedAlt(g, x, y, w, h);
		if(tf == 0) {
			g.drawImage(img, x - sx, y - sy, 0);
		} else {
			if((tf & 8192) != 0) {
				sx = img.getWidth() - sx - w;
			}
			if((tf & 16384) != 0) {
				sy = img.getHeight() - sy - h;
			}
			com.nokia.mid.ui.DirectGraphics f = com.nokia.mid.ui.DirectUtils
					.getDirectGraphics(g);
			f.drawImage(img, x - sx, y - sy, 0, tf);
		}
	}

	/**
	 * A sheet is wanted when its bit is set in refs[0] (g below 32), in refs[1] (bit g - 32) or in
	 * indices. Only sheets selected through refs are handed to actors by assignLoaded.
	 */
	public static void loadResources(int indices, int[] refs) {
		try {
			DataInputStream r = new DataInputStream(SpriteSheet.class
					.getResourceAsStream("/am.hy"));
			short count = Game.readVarShort(r);
			// Holds count + 1 entries, so sheet g spans tableOffs[g+1] - tableOffs[g] bytes; for
			// example, offsets 0, 120, 300 make sheet 1 180 bytes long.
			int[] tableOffs = new int[count + 1];
			for(int i = 0; i < count + 1; i++) {
				tableOffs[i] = Game.readUnsignedShort(r);
			}
			// Created only once, so sheets that are still wanted survive across calls.
			if(sprites == null) {
				sprites = new SpriteSheet[count];
			}
			// Opened before the loop because readPieces and skipEntry must advance dataStream in
			// step with r.
			openDataStream();
			for(int g = 0; g < count; g++) {
				if(g < 32 && ((1 << g) & refs[0]) != 0) {
					// An already-loaded sheet is skipped in both streams so the next sheet starts
					// at the right place.
					if(sprites[g] == null) {
						SpriteSheet s = new SpriteSheet();
						sprites[g] = s;
						s.readHeader(r);
						s.readPieces();
						assignLoaded(s, g);
					} else {
						r.skip(tableOffs[g + 1] - tableOffs[g]);
						skipEntry(g);
					}
				} else if(g >= 32 && ((1 << (g - 32)) & refs[1]) != 0) {
					if(sprites[g] == null) {
						SpriteSheet s = new SpriteSheet();
						sprites[g] = s;
						s.readHeader(r);
						s.readPieces();
						assignLoaded(s, g);
					} else {
						r.skip(tableOffs[g + 1] - tableOffs[g]);
						skipEntry(g);
					}
				} else if(((1 << g) & indices) != 0) {
					if(sprites[g] == null) {
						SpriteSheet s = new SpriteSheet();
						sprites[g] = s;
						s.readHeader(r);
						s.readPieces();
					} else {
						r.skip(tableOffs[g + 1] - tableOffs[g]);
						skipEntry(g);
					}
				} else {
					// An unwanted sheet is skipped, and if loaded it is released, which lowers its
					// image's use count.
					r.skip(tableOffs[g + 1] - tableOffs[g]);
					skipEntry(g);
					if(sprites[g] != null) {
						sprites[g].release();
						sprites[g] = null;
					}
				}
			}
			r.close();
			// Runs after the releases and before loadAllFrames, so only slots left with no users
			// are cleared.
			clearUnusedImages();
			// This table follows the last "/gd.hy" entry, so it can be read only after every entry
			// has been read or skipped.
			readSectionOffsets();
			Game.openResource("/a.dat");
			loadAllFrames();
			Game.closeResource();
			closeDataStream();
		} catch(Exception e) {
		}
	}

	/**
	 * Sheet indexes 23 to 29 map to fixed actors; sheet 23 goes to both main actors, which start
	 * at animations 0 and 3.
	 */
	private static void assignLoaded(SpriteSheet s, int g) {
		if(g == 23) {
			Game.mainActor.sheet = s;
			Game.mainActor.setAnimation(0, true);
			Game.mainActorTwin.sheet = s;
			Game.mainActorTwin.setAnimation(3, true);
		} else if(g == 26) {
			Game.sideActors[2].sheet = s;
		} else if(g == 24) {
			Game.sideActors[0].sheet = s;
		} else if(g == 25) {
			Game.sideActors[1].sheet = s;
		} else if(g == 29) {
			Game.sideActors[3].sheet = s;
		} else if(g == 27) {
			Game.bonusActor.sheet = s;
			Game.bonusActor.setAnimation(0, true);
		} else if(g == 28) {
			Game.effectActor.sheet = s;
			Game.effectActor.setAnimation(0, true);
		}
	}

	private void readHeader(DataInputStream r) throws Exception {
		// Bit value 2 of the first byte marks the frame trailers as compressed.
		compressed = (Game.readUnsignedByte(r) & 2) != 0;
		short c = Game.readVarShort(r);
		frames = new byte[c][];
		for(int i = 0; i < c; i++) {
			int e = Game.readUnsignedByte(r);
			// Room for e pieces plus two trailing groups; for e = 3 that is 20 bytes, with pieces
			// at 0..11, extras at 12..15 and the trailer at 16..19.
			frames[i] = new byte[(e + 2) * 4];

			for(int j = 0; j < e; j++) {
				frames[i][j * 4] = (byte) Game.readUnsignedByte(r);
				frames[i][j * 4 + 1] = (byte) Game.readUnsignedByte(r);
				frames[i][j * 4 + 2] = Game.readByte(r);
				frames[i][j * 4 + 3] = Game.readByte(r);
			}

			if(compressed) {
				// Eight values are read and dropped, so the trailing groups stay zero.
				for(int j = 0; j < 8; j++) {
					Game.readSignedVarShort(r);
				}
			} else {
				for(int j = e; j < e + 2; j++) {
					frames[i][j * 4] = Game.readByte(r);
					frames[i][j * 4 + 1] = Game.readByte(r);
					frames[i][j * 4 + 2] = Game.readByte(r);
					frames[i][j * 4 + 3] = Game.readByte(r);
				}
			}
		}

		c = Game.readVarShort(r);
		// Each entry group is a list of unsigned shorts, decoded by getEntryWidth and getEntryLow.
		entries = new short[c][];

		for(int i = 0; i < c; i++) {
			int t = Game.readUnsignedByte(r);
			entries[i] = new short[t];
			for(int j = 0; j < t; j++) {
				entries[i][j] = (short) Game.readUnsignedShort(r);
			}
		}
	}

	/**
	 * Closes any previous stream first, then reads the entry count and the count + 1 offsets.
	 */
	private static void openDataStream() {
		if(dataStream != null) {
			closeDataStream();
		}
		dataStream = new DataInputStream(SpriteSheet.class
				.getResourceAsStream("/gd.hy"));
		try {
			count = Game.readVarShort(dataStream);
			offsets = new int[count + 1];
			for(int i = 0; i < count + 1; i++) {
				offsets[i] = Game.readUnsignedShort(dataStream);
			}
		} catch(Exception e) {
		}
	}

	private static void closeDataStream() {
		try {
			dataStream.close();
			dataStream = null;
		} catch(IOException e) {
		}
	}

	private static void skipEntry(int g) {
		try {
			dataStream.skip(offsets[g + 1] - offsets[g]);
		} catch(IOException e) {
		}
	}

	private static void readSectionOffsets() {
		try {
			short count = Game.readVarShort(dataStream);
			sectionOffsets = new int[count + 1];
			for(int i = 0; i < count + 1; i++) {
				sectionOffsets[i] = Game.readUnsignedShort(dataStream);
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Sheets created in this call get their image loaded. For null or already-loaded sheets, their
	 * dataStream section is skipped and Game.skipImage is called instead.
	 */
	private static void loadAllFrames() {
		try {
			for(int i = 0; i < sprites.length; i++) {
				if(sprites[i] != null && !sprites[i].loaded) {
					sprites[i].loadImage();
				} else {
					dataStream.skip(sectionOffsets[i + 1] - sectionOffsets[i]);
					Game.skipImage();
				}
			}
		} catch(IOException e) {
		}
	}

	private void loadImage() {
		// Marked before reading, so a failed read is never retried. Only format 0 reads a string,
		// which is discarded, then stores the image and counts the use; every format skips one
		// byte.
		loaded = true;
		try {
			if(format == 0) {
				dataStream.readUTF();
				images[imageIndex] = Game.readImage();
				useCounts[imageIndex]++;
			}
			dataStream.skip(1);
		} catch(Exception e) {
		}
	}

	/**
	 * The next entry is read from wherever this one stops, so the bytes read here must match the
	 * entry's length in offsets.
	 */
	private void readPieces() {
		try {
			DataInputStream r = dataStream;
			format = Game.readUnsignedByte(r);
			r.skip(1);
			imageIndex = Game.readUnsignedByte(r);
			int scale;
			if(format == 0) {
				scale = Game.readUnsignedByte(r);
			} else {
				scale = 0;
			}
			short count = Game.readVarShort(r);
			if(format == 0) {
				// A format 0 piece is 4 bytes (sx, sy, w, h, as drawSprite reads them); any other
				// format uses 2 bytes per piece.
				pieces = new byte[count * 4];
			} else {
				pieces = new byte[count * 2];
			}
			for(int i = 0; i < count; i++) {
				if(format == 0) {
					pieces[i * 4] = (byte) Game.readUnsignedByte(r);
					pieces[i * 4 + 1] = (byte) Game.readUnsignedByte(r);
					pieces[i * 4 + 2] = (byte) Game.readUnsignedByte(r);
					pieces[i * 4 + 3] = (byte) Game.readUnsignedByte(r);
				} else {
					pieces[i * 2] = (byte) Game.readUnsignedByte(r);
					pieces[i * 2 + 1] = (byte) Game.readUnsignedByte(r);
				}
			}
		} catch(Exception e) {
		}
	}

	private void release() {
		// Only format 0 sheets are counted, matching the increment in loadImage.
		if(format == 0) {
			useCounts[imageIndex]--;
		}
		pieces = null;
		frames = null;
		entries = null;
	}

	/**
	 * Releases every sheet and drops all tables, so the next loadResources rebuilds sprites from
	 * scratch.
	 */
	public static void unloadAll() {
		if(sprites != null) {
			for(int i = 0; i < sprites.length; i++) {
				if(sprites[i] != null) {
					sprites[i].release();
					sprites[i] = null;
				}
			}
		}
		sprites = null;
		clearUnusedImages();
		dataStream = null;
		offsets = null;
		sectionOffsets = null;
	}

	private static void clearUnusedImages() {
		for(int i = 0; i < 30; i++) {
			if(useCounts[i] == 0) {
				images[i] = null;
			}
		}
	}

	public final void drawSprite(Graphics g, int posX, int posY, boolean flipX,
			boolean flipY, int frameIndex, boolean clipRect) {
		byte[] frame = frames[frameIndex];
		int sx = 0;
		int sy = 0;
		int w = 0;
		int h = 0;
		// Stops 8 bytes early to exclude the two trailing groups.
		for(int i = 0, end = frame.length - 8; i < end; i += 4) {
			int piece = frame[i] & indexMask;
			int flags = frame[i + 1] & indexMask;
			int tx = posX;
			int ty = posY;
			if(format == 0) {
				sx = pieces[piece << 2] & byteMask;
				sy = pieces[(piece << 2) + 1] & byteMask;
				w = pieces[(piece << 2) + 2] & byteMask;
				h = pieces[(piece << 2) + 3] & byteMask;
			}
			// With flipX, the offset is mirrored around posX and the width is subtracted. For posX
			// 100, offset 10 and w 16, tx becomes 74, so the piece covers 74..90, the mirror of
			// 110..126.
			tx = flipX ? tx - frame[i + 2] : tx + frame[i + 2];
			ty = flipY ? ty - frame[i + 3] : ty + frame[i + 3];
			// Bits 1 and 2 of the piece's flags invert the sheet-level flips for that piece.
			boolean ff = flipX ^ (flags & 1) != 0;
			boolean fl = flipY ^ (flags & 2) != 0;
			if(ff) {
				tx -= w;
			}
			if(fl) {
				ty -= h;
			}
			// Pieces lying wholly outside the 240 by 320 area are not drawn.
			if(!((tx + w < 0) || (tx >= 240) || (ty + h < 0) || (ty >= 320))) {
				if(format == 0) {
					if(clipRect) {
						drawFrameClippedAlt(g, images[imageIndex], sx, sy, w, h,
								flagsFor(ff, fl), tx, ty);
					} else {
						drawFrameClipped(g, images[imageIndex], sx, sy, w, h,
								flagsFor(ff, fl), tx, ty);
					}
				}
			}
		}
	}

	public final int getEntryWidth(int a, int b) {
		// The high byte doubled: 0x0A05 gives 20, and getEntryLow gives 5.
		return ((entries[a][b] & 65535) >> 8) * 2;
	}

	public final int getEntryLow(int a, int b) {
		return entries[a][b] & 255;
	}

	public final int getEntryCount(int a) {
		return entries[a].length;
	}

	public final int getTotalWidth(int a) {
		int c = getEntryCount(a);
		int sum = 0;
		for(int i = 0; i < c; i++) {
			sum += getEntryWidth(a, i);
		}
		return sum;
	}

	/**
	 * Returns the first trailing group (bytes length-8 to length-5); frameSize is shared static
	 * state overwritten on each call.
	 */
	public final byte[] getFrameExtra(int a) {
		byte[] result = new byte[4];
		frameSize = frames[a].length;
		int i = frameSize - 4 - 4;
		int offs = 0;
		for(; i < frameSize - 4; i++) {
			result[offs++] = frames[a][i];
		}
		return result;
	}

	/**
	 * Returns the last 4 bytes of the frame, the second trailing group.
	 */
	public final byte[] getFrameTrailer(int a) {
		byte[] result = new byte[4];
		frameSize = frames[a].length;
		int i = frameSize - 4;
		int offs = 0;
		for(; i < frameSize; i++) {
			result[offs++] = frames[a][i];
		}
		return result;
	}
}
