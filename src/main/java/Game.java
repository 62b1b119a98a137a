import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows the game's canvas and runs it; reads the game's data files
public final class Game extends MIDlet {

	// the actors given the loaded sheets 23 to 29 (SpriteSheet.assignLoaded)
	public static Actor2 mainActor;
	public static Actor2 mainActorTwin;
	public static Actor2[] sideActors = new Actor2[4];
	public static Actor2 bonusActor;
	public static Actor2 effectActor;

	// the open resource: for each sheet in order an int length, then its PNG
	private static DataInputStream resource;

	private GameCanvas canvas;

	protected void startApp() {
		// startApp runs again after a pause, so the canvas and its game are built only once.
		if(canvas == null) {
			canvas = new GameCanvas();
			canvas.start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stop();
	}

	// A short stored in one byte below 128, else in two with the first's high bit set
	public static short readVarShort(DataInputStream r) throws IOException {
		int b = r.readUnsignedByte();
		if(b < 128) {
			return (short) b;
		}
		// Two bytes carry 15 bits, so the range is 0 to 32767; bytes 0x81 0x02 give 258.
		return (short) ((b & 127) << 8 | r.readUnsignedByte());
	}

	// A signed short stored as readVarShort's, the sign in the lowest bit
	public static short readSignedVarShort(DataInputStream r)
			throws IOException {
		int v = readVarShort(r);
		// The lowest bit holds the sign and the rest the size: a stored 4 gives 2, a stored 3
		// gives -2.
		return (short) (v >> 1 ^ -(v & 1));
	}

	public static int readUnsignedShort(DataInputStream r) throws IOException {
		return r.readUnsignedShort();
	}

	public static int readUnsignedByte(DataInputStream r) throws IOException {
		return r.readUnsignedByte();
	}

	public static byte readByte(DataInputStream r) throws IOException {
		return r.readByte();
	}

	public static void openResource(String name) {
		resource = new DataInputStream(Game.class.getResourceAsStream(name));
	}

	// The next sheet's image
	public static Image readImage() throws IOException {
		// Sheets sit one after another, so each read must take exactly its length; a file cut
		// short throws EOFException.
		byte[] data = new byte[resource.readInt()];
		resource.readFully(data);
		return Image.createImage(data, 0, data.length);
	}

	// Pass the next sheet's image by
	public static void skipImage() throws IOException {
		// The stream only goes forward, so a sheet not wanted is still read through to reach the
		// next.
		resource.readFully(new byte[resource.readInt()]);
	}

	public static void closeResource() throws IOException {
		resource.close();
		// Dropped after closing, so a later read fails at once instead of using a closed stream.
		resource = null;
	}

}
