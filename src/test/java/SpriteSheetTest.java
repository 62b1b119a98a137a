import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteSheetTest extends RunningGame {

	/**
	 * isHero needs this exact ARGB value, and the white of a new image never matches it.
	 */
	private static final int HERO = 0xff3060d0;

	// Frame f of sheet s drawn at 50, 50 of a blank image
	private static Image draw(SpriteSheet s, int f, boolean flipX) {
		Image img = Image.createImage(100, 100);
		s.drawSprite(img.getGraphics(), 50, 50, flipX, false, f, false);
		return img;
	}

	private static boolean isHero(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] == HERO;
	}

	private static int[] pixels(Image img) {
		int[] rgb = new int[100 * 100];
		img.getRGB(rgb, 0, 100, 0, 0, 100, 100);
		return rgb;
	}

	@Test
	public void theHerosSheetLoadsAndDrawsEachFrameWhereItsDataSays() {
		SpriteSheet s = SpriteSheet.sprites[23];
		assertSame(s, Game.mainActor.sheet);
		assertSame(s, Game.mainActorTwin.sheet);
		assertEquals(3, Game.mainActorTwin.anim);
		assertNull(SpriteSheet.sprites[22]);
		assertEquals(8, s.frames.length);
		// Offsets -8, -24 and size 16x24 from the point 50, 50 give the body x 42..57, y 26..49,
		// which the next two asserts check.
		assertArrayEquals(new byte[] { -8, -24, 16, 24 }, s.getFrameExtra(0));
		assertArrayEquals(new byte[4], s.getFrameTrailer(0));

		// up: the body 16x24 over the point, its mark above
		Image up = draw(s, 0, false);
		assertTrue(isHero(up, 42, 26) && isHero(up, 57, 49));
		assertFalse(isHero(up, 41, 40) || isHero(up, 58, 40) || isHero(up, 50, 50));
		assertTrue(isHero(up, 48, 22) && isHero(up, 51, 25));
		assertFalse(isHero(up, 47, 22) || isHero(up, 52, 22));
		// down, a step up: all 2 px higher, the mark below
		Image down = draw(s, 3, false);
		assertTrue(isHero(down, 50, 24) && isHero(down, 50, 51));
		assertFalse(isHero(down, 50, 23) || isHero(down, 50, 52));
		// right: the mark on the right
		Image right = draw(s, 6, false);
		assertTrue(isHero(right, 58, 36) && isHero(right, 61, 39));
		assertFalse(isHero(right, 62, 36) || isHero(right, 37, 36));
		// left: the right mark flagged, mirrored so that it ends at its point
		Image left = draw(s, 4, false);
		// The left mark, x 38..41, ends just before the body's x 42, mirroring the right one at
		// 58..61.
		assertTrue(isHero(left, 38, 36) && isHero(left, 41, 39));
		assertFalse(isHero(left, 37, 36) || isHero(left, 58, 36));
		assertArrayEquals(pixels(left), pixels(draw(s, 6, true)));

		// loaded again, it keeps its one hold on the image
		SpriteSheet.loadResources(0, new int[] { 1 << 23, 0 });
		assertSame(s, SpriteSheet.sprites[23]);
		assertTrue(isHero(draw(s, 0, false), 42, 26));
		SpriteSheet.unloadAll();
		assertNull(SpriteSheet.sprites);
		assertNull(SpriteSheet.images[0]);
	}

	@Test
	public void anActorPlaysItsAnimationAndIsDrawnWhereTheCameraPutsIt() {
		Actor2 hero = Game.mainActor;
		// the walk up: frame 0 for 6 ticks, then frame 1 for 6
		hero.setAnimation(8, true);
		for(int t = 0; t < 12; t++) {
			assertEquals(t < 6 ? 0 : 1, hero.getFrame());
			assertFalse(hero.played);
			hero.update();
		}
		assertEquals(0, hero.getFrame());
		assertTrue(hero.played);
		hero.setAnimation(8, false);
		// 20 ticks reach frame 1 whether the walk loops (20 mod 12 = 8) or stops on its last
		// frame.
		for(int t = 0; t < 20; t++) {
			hero.update();
		}
		assertEquals(1, hero.getFrame());

		Image screen = Image.createImage(100, 100);
		hero.x = 100;
		hero.y = 100;
		hero.paint(screen.getGraphics(), 50, 40);
		assertTrue(isHero(screen, 42, 34) && isHero(screen, 57, 57));
		assertFalse(isHero(screen, 42, 58));
		hero.hidden = true;
		// This is a new image, so pixels from the earlier paint cannot pass the check.
		screen = Image.createImage(100, 100);
		hero.paint(screen.getGraphics(), 50, 40);
		assertFalse(isHero(screen, 50, 50));
	}

}
