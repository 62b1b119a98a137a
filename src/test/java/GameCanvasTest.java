/*
 * Drives a running game's canvas with key events and single ticks, and checks the text box, the
 * drawn screen, the hero's facing and walking, and how a paused script goes on. Each test calls
 * tick itself, so every step it asserts is one game tick, and it reads the canvas's static state
 * to see the result.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameCanvasTest extends RunningGame {

	private static final int HERO = 0xff3060d0;
	private static final int GROUND = 0xff305030;

	/**
	 * keyPressed only records the way in pressed and held; the tick after it hands pressed to
	 * onKey, so the key takes effect there.
	 */
	private void press(int gameAction) {
		canvas.keyPressed(canvas.getKeyCode(gameAction));
		canvas.tick();
	}

	private static int pixel(Image screen, int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	private String text() {
		return GameCanvas.isPaused ? new String(GameCanvas.dialogText) : null;
	}

	@Test
	public void startShowsTheTextAndTheHeroWalksIntoTheArea() {
		canvas.tick();
		assertEquals("欢迎来到这片土地。往北走，去看看告示牌。", text());
		Image screen = Image.createImage(240, 320);
		canvas.paint(screen.getGraphics());
		// The camera follows the hero at 120, 160 to 0, 0, so the hero is drawn at its world place
		// and the point 50 pixels higher is only ground.
		assertEquals(HERO, pixel(screen, 120, 150));
		assertEquals(GROUND, pixel(screen, 120, 100));

		press(Canvas.FIRE);
		assertNull(text());
		press(Canvas.LEFT);
		assertEquals(14, GameCanvas.player.hero.anim);
		// Clearing held stops the walk before the next press sets a way anew.
		canvas.keyReleased(0);
		press(Canvas.UP);
		assertEquals(8, GameCanvas.player.hero.anim);
		int y = GameCanvas.player.hero.y;
		// While a script waits and up is held, walk moves the hero 3 each tick.
		canvas.tick();
		assertEquals(y - 3, GameCanvas.player.hero.y);
		for(int i = 0; i < 40 && text() == null; i++) {
			canvas.tick();
		}
		assertEquals("告示牌上写着：前方是村庄。", text());
		assertTrue(GameCanvas.player.hero.y < 70);

		canvas.stop();
		canvas = null;
		assertNull(GameCanvas.player.bag);
		assertNull(ScriptRunner.scripts);
		assertNull(SpriteSheet.sprites);
	}

	// Ticks until the script sets variable v
	private int ticksUntil(int v) {
		int n = 0;
		for(; ScriptRunner.variables[v] == 0 && n < 100; n++) {
			canvas.tick();
		}
		return n;
	}

	@Test
	public void aPausedScriptGoesOnWhenWhatItWaitsForEnds() throws Exception {
		Actor2 walker = Actor2.actors[2];
		Scripts.load(new Object[][] { { 38, -100, -1, 520, 160, 50, 1 },
				{ 2, 3, 1 }, { 38, 2, 0, 200, 160, 10, 1, 3 }, { 2, 4, 1 },
				{ 40, -1, 2, 1, 1, 0 }, { 2, 5, 1 } });
		assertEquals(10, ticksUntil(3));
		assertEquals(400, GameCanvas.camX);
		assertFalse(walker.hidden);
		assertEquals(12, walker.anim);
		// The walker steps at most its bounds' speed each tick and leaves movers on reaching 200,
		// 160, which ends the wait on movers.
		assertEquals(21, ticksUntil(4));
		assertEquals(200, walker.x);
		assertEquals(160, walker.y);
		assertEquals(1, GameCanvas.player.hero.anim);
		assertEquals(11, ticksUntil(5));
		assertTrue(GameCanvas.player.hero.played);
	}

	@Test
	public void aKeyEndsOnlyTheWaitsThatAKeyEnds() throws Exception {
		int y = GameCanvas.player.hero.y;
		Scripts.load(new Object[][] { { 5, 0, "甲" }, { 2, 3, 1 },
				{ 27, 5, -1 }, { 2, 4, 1 },
				{ 38, -100, -1, 520, 160, 0, 0 }, { 35, 0, 0 }, { 39 },
				{ 2, 5, 1 } });
		canvas.tick();
		assertEquals("甲", text());
		press(Canvas.UP);
		canvas.tick();
		assertNull(text());
		assertEquals(1, ScriptRunner.variables[3]);
		assertEquals(5, GameCanvas.player.hero.mode);
		press(Canvas.UP);
		canvas.tick();
		assertEquals(1, ScriptRunner.variables[4]);
		for(int i = 0; i < 5; i++) {
			press(Canvas.UP);
		}
		assertEquals(0, ScriptRunner.variables[5]);
		// A key during a pause clears held in onKey, so these presses never walk the hero.
		assertEquals(y, GameCanvas.player.hero.y);
		// With canSkip set, a key ends a wait that is not for a key and resumes the script.
		GameCanvas.canSkip = true;
		press(Canvas.UP);
		canvas.tick();
		assertEquals(1, ScriptRunner.variables[5]);
	}

}
