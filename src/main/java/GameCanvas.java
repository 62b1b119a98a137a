import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The screen: runs the scripts, moves the camera and the actors, draws the map
public final class GameCanvas extends Canvas implements Runnable {

	// =========================
	// State set by the scripts
	// =========================
	public static Player2 player;
	// the actor shown as the hero
	public static Actor2 currentHero;
	// the text box (op 5); op 22 closes it
	public static byte dialogType;
	public static char[] dialogText;
	public static boolean doneFlag;
	public static boolean isPaused;
	// what a paused script waits for: 0 a key, 1 the camera, 2 the actors of
	// addMover, 3 narration, 4 the animation of actor awaitedActor
	public static int waitMode;
	// a key may end the wait
	public static boolean canSkip;
	public static boolean cameraFollow;
	public static boolean attackReady;
	public static int playerIndex;
	public static int awaitedActor;
	public static int frameCounter2;
	public static int extraValue;
	public static int nextScreen;
	public static int questIndex;
	public static int bonusCount;
	public static int lastAction;
	public static int selection;
	public static int screen;
	public static boolean loaded;
	// a new game's skill levels (-1: not learnt) and ring indexes
	public static short[] newSkillLevels;
	public static int[] newRingIndexes;

	// =========================
	// Camera
	// =========================
	// the world point at the screen's top left, and where it scrolls to
	public static int camX;
	public static int camY;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeed;
	private static Actor2 followTarget;

	// the actors that walk to their bounds (op 38)
	private static Vector movers = new Vector();
	// the notices, each shown for 40 ticks in turn
	static Vector notices = new Vector();
	private static int noticeTicks;
	private static Random random = new Random();
	private static Player song;
	private static GameCanvas instance;

	// the hero's facing animations, as Player2.setFacing gives them
	private static final int[] FACING = { 8, 10, 14, 12 };

	private boolean running;
	private Thread thread;
	// the way of the key pressed since the last tick (-1 not an arrow, -2 none),
	// and of the arrow held: 0 up, 1 down, 2 left, 3 right
	private int pressed = -2;
	private int held = -1;
	private int area = -1;

	// A new game: the actors, the player on the hero, its sheets and script 0
	public GameCanvas() {
		setFullScreenMode(true);
		instance = this;
		newSkillLevels = new short[] { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		newRingIndexes = new int[] { -1, -1 };
		Actor2.actors = new Actor2[8];
		for(int i = 0; i < 8; i++) {
			Actor2.actors[i] = new Actor2();
			// Only the actor of playerIndex is shown at the start.
			Actor2.actors[i].hidden = i != playerIndex;
		}
		Game.mainActor = Actor2.actors[playerIndex];
		Game.mainActorTwin = Actor2.actors[1];
		for(int i = 0; i < 4; i++) {
			Game.sideActors[i] = Actor2.actors[2 + i];
		}
		Game.bonusActor = Actor2.actors[6];
		Game.effectActor = Actor2.actors[7];
		player = new Player2(Actor2.actors[playerIndex]);
		currentHero = player.hero;
		player.setPosition(120, 160);
		// no script is read yet: no skill script runs
		player.learnSkills();
		new ScriptRunner(this);
		SpriteSheet.loadResources(0, new int[] { 1 << 23, 0 });
		ScriptRunner.init("/sc.hy");
		// The order matters: the camera setup needs player.hero, and refreshDisplay reads
		// followTarget while cameraFollow is on.
		isPaused = doneFlag = false;
		waitMode = 0;
		cameraFollow = true;
		setDefaultScrollSpeed();
		refreshDisplay();
	}

	public final void start() {
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	// Stop the loop and free what the game holds
	public final void stop() {
		running = false;
		try {
			// Waiting for the last tick to end keeps it from using what is freed below.
			if(thread != null) {
				thread.join();
			}
			if(song != null) {
				song.close();
			}
		} catch(Exception e) {
		}
		player.release();
		ScriptRunner.reset();
		SpriteSheet.unloadAll();
		Player2.pendingRewards.removeAllElements();
		movers.removeAllElements();
		notices.removeAllElements();
	}

	public void run() {
		while(running) {
			tick();
			repaint();
			try {
				// About 20 ticks a second at most, since the tick's own time is added.
				Thread.sleep(50);
			} catch(InterruptedException e) {
			}
		}
	}

	// One step of the game
	public final synchronized void tick() {
		// Keys are handled here, inside the synchronized tick on the game thread, never in the key
		// callbacks.
		if(pressed != -2) {
			onKey(pressed);
			pressed = -2;
		}
		if(ScriptRunner.running) {
			ScriptRunner.run();
		} else if(!ScriptRunner.isWaiting() && !isPaused && isWaitOver()) {
			ScriptRunner.resume();
		}
		player.releaseRewards();
		player.updateIdle(System.currentTimeMillis());
		// The hero walks only while the runner waits and no text is up.
		if(ScriptRunner.isWaiting() && !isPaused) {
			walk();
		}
		// Going backwards lets removeElementAt(i) drop a mover without skipping the next one.
		for(int i = movers.size() - 1; i >= 0; i--) {
			Actor2 a = (Actor2) movers.elementAt(i);
			// Both axes use bounds[2] as the speed: from 0,0 to 10,3 at 4 the actor moves 4,3 then
			// 4,0 then 2,0.
			int dx = step(a.x, a.bounds[0], a.bounds[2]);
			int dy = step(a.y, a.bounds[1], a.bounds[2]);
			if(a == player.hero) {
				player.moveX(dx);
				player.moveY(dy);
			} else {
				a.x += dx;
				a.y += dy;
			}
			// step never overshoots, so the actor lands on its bounds exactly; at speed 0 it never
			// moves, never arrives and stays in movers.
			if(a.x == a.bounds[0] && a.y == a.bounds[1]) {
				movers.removeElementAt(i);
			}
		}
		moveCamera(scrollSpeed);
		for(int i = 0; i < Actor2.actors.length; i++) {
			Actor2.actors[i].update();
		}
		// A notice is dropped on the 41st tick it is shown, and the count starts again for the
		// next.
		if(!notices.isEmpty() && ++noticeTicks > 40) {
			notices.removeElementAt(0);
			noticeTicks = 0;
		}
	}

	// A key closes the text box, or ends a wait that a key ends; else an arrow
	// turns the hero, who walks while it is held
	private void onKey(int way) {
		// True when a script is paused partway, neither running nor waiting for an area.
		boolean midScript = !ScriptRunner.running && !ScriptRunner.isWaiting();
		if(isPaused || midScript) {
			// A text box always closes; any other wait ends only in mode 0 or when canSkip is set.
			if(isPaused || waitMode == 0 || canSkip) {
				isPaused = doneFlag = false;
				if(midScript) {
					ScriptRunner.resume();
				}
			}
			// So the key that closed the box does not also walk the hero.
			held = -1;
		} else if(way >= 0) {
			player.setFacing(way);
		}
	}

	// The hero walks the held way, and runs the script of an area it walks into
	private void walk() {
		if(held == 0 || held == 1) {
			player.moveY(held == 0 ? -3 : 3);
		} else if(held >= 0) {
			player.moveX(held == 2 ? -3 : 3);
		}
		Actor2 h = player.hero;
		int found = -1;
		// When areas overlap the last one wins; its script is set only when the hero enters it, so
		// walking out and back in runs it again.
		for(int i = 0; i < ScriptRunner.areaCount; i++) {
			int[] p = ScriptRunner.areaPositions[i];
			int[] s = ScriptRunner.areaSizes[i];
			if(h.x >= p[0] && h.x < p[0] + s[0] && h.y >= p[1]
					&& h.y < p[1] + s[1]) {
				found = i;
			}
		}
		if(found != area) {
			area = found;
			if(found >= 0) {
				ScriptRunner.setScript(ScriptRunner.areaScripts[found]);
			}
		}
	}

	// Whether what a paused script waits for has ended (not a key)
	private static boolean isWaitOver() {
		switch(waitMode) {
		case 1:
			return camX == scrollX && camY == scrollY;
		case 2:
			return movers.isEmpty();
		case 4:
			return Actor2.actors[awaitedActor].played;
		default:
			// Mode 0 ends by a key and mode 3 never ends here.
			return false;
		}
	}

	// The way from one value to another, at most speed long
	private static int step(int from, int to, int speed) {
		int d = to - from;
		// step(0, 10, 4) is 4, step(10, 0, 4) is -4 and step(0, 3, 4) is 3.
		return d > speed ? speed : d < -speed ? -speed : d;
	}

	// Scroll the camera at most speed, to the followed actor when following
	private static void moveCamera(int speed) {
		if(cameraFollow) {
			// Half of the 240 by 320 screen, so the followed actor stays at its centre.
			scrollX = followTarget.x - 120;
			scrollY = followTarget.y - 160;
		}
		camX += step(camX, scrollX, speed);
		camY += step(camY, scrollY, speed);
	}

	protected void keyPressed(int keyCode) {
		int way = -1;
		switch(getGameAction(keyCode)) {
		case UP:
			way = 0;
			break;
		case DOWN:
			way = 1;
			break;
		case LEFT:
			way = 2;
			break;
		case RIGHT:
			way = 3;
		}
		// A key that is not an arrow gives -1: it still closes a text box but turns nobody.
		pressed = held = way;
	}

	protected void keyReleased(int keyCode) {
		// Any key released stops the walk, whichever way was held.
		held = -1;
	}

	protected synchronized void paint(Graphics g) {
		SpriteSheet.resetClip(g);
		g.setColor(0x305030);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);
		for(int i = 0; i < ScriptRunner.labelCount; i++) {
			int x = ScriptRunner.labelPositions[i][0] - camX;
			int y = ScriptRunner.labelPositions[i][1] - camY;
			g.drawRect(x, y, ScriptRunner.labelSizes[i][0],
					ScriptRunner.labelSizes[i][1]);
			g.drawString(ScriptRunner.labelTexts[i], x + 2, y + 2,
					Graphics.TOP | Graphics.LEFT);
		}
		for(int i = 0; i < Actor2.actors.length; i++) {
			Actor2.actors[i].paint(g, camX, camY);
			// An actor's painting may leave a clip, so it is reset before the next one is drawn.
			SpriteSheet.resetClip(g);
		}
		if(!notices.isEmpty()) {
			drawBox(g, (String) notices.elementAt(0), true);
		}
		if(isPaused) {
			// dialogText must be set whenever isPaused is.
			drawBox(g, new String(dialogText), false);
		}
	}

	// Draw a text in a box at the top or the bottom: a line for each '|' part,
	// wrapped to the screen
	private static void drawBox(Graphics g, String text, boolean top) {
		Font f = g.getFont();
		Vector lines = new Vector();
		int start = 0;
		for(int i = 0; i < text.length(); i++) {
			if(text.charAt(i) == '|') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
			} else if(f.substringWidth(text, start, i + 1 - start) > 224) {
				lines.addElement(text.substring(start, i));
				start = i;
			}
		}
		// A text ending in '|' adds no empty line: "获得|经验  +100|" gives the two lines "获得" and "经验
		// +100".
		if(start < text.length()) {
			lines.addElement(text.substring(start));
		}
		// Two lines of a 16-high font make a box 40 high, which starts at y 276 at the bottom.
		int h = lines.size() * f.getHeight() + 8;
		int y = top ? 4 : 316 - h;
		g.setColor(0x202040);
		g.fillRect(4, y, 232, h);
		g.setColor(0xffffff);
		// drawRect covers one pixel more than its width and height, so these sizes match the fill.
		g.drawRect(4, y, 231, h - 1);
		for(int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), 120, y + 4 + i
					* f.getHeight(), Graphics.TOP | Graphics.HCENTER);
		}
	}

	// =========================
	// Calls of the scripts and the player
	// =========================

	// Length of the vector dx, dy
	public static int distance(int dx, int dy) {
		// The root is cut down to an int: 60, 80 gives 100 and 1, 1 gives 1.
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	// Show a notice, its lines parted by '|'
	public static void showNotice(String text) {
		notices.addElement(text);
	}

	// A number message: kind 5 is experience
	public static void addMessage(int kind, int value) {
		showNotice((kind == 5 ? "经验" : "") + "  +" + value);
	}

	// A number from lo to hi, both in
	public static int randomInRange(int lo, int hi) {
		// hi must not be below lo, else nextInt throws; 3 to 5 gives 3, 4 or 5.
		return lo + random.nextInt(hi - lo + 1);
	}

	// Put the player at x, y of a place
	public static void warpPlayer(int place, int x, int y) {
		player.currentLocation = place;
		player.setPosition(x, y);
	}

	// The camera at once where it scrolls to, and the screen drawn again
	public static void refreshDisplay() {
		// A speed far above any scroll distance makes the camera jump in one step.
		moveCamera(65535);
		instance.repaint();
	}

	// Back from a menu to the map (screen 4, as op 37 sets it after a cut-scene)
	public static void closeMenu() {
		setScreen(4);
	}

	public static void markLoaded() {
		loaded = true;
	}

	public static void setScreen(int s) {
		screen = s;
	}

	// The camera follows the hero at the normal speed
	public static void setDefaultScrollSpeed() {
		scrollSpeed = 6;
		followTarget = player.hero;
	}

	// Scroll the camera to x, y at speed (every caller passes false)
	public static void setScrollTarget(int x, int y, int speed, boolean flag) {
		scrollX = x;
		scrollY = y;
		scrollSpeed = speed;
	}

	// The camera follows actor (the hero: isHero) when follow
	public static void setFollowTarget(Actor2 actor, boolean isHero,
			boolean follow) {
		followTarget = actor;
		cameraFollow = follow;
	}

	// The actor walks to its bounds
	public static void addMover(Actor2 actor) {
		movers.addElement(actor);
	}

	// The actor faces dir: 0 up, 1 down, 2 left, 3 right
	public static void setFacingAnimation(Actor2 actor, int dir) {
		// Up 8, down 10, left 14, right 12; any dir past 3 throws.
		actor.setAnimation(FACING[dir], true);
	}

	// Close the text box; all: drop the notices too
	public static void initText(boolean all) {
		isPaused = doneFlag = false;
		if(all) {
			notices.removeAllElements();
		}
	}

	// Play song id, /id.mid, over and over
	public static void playSong(int id) {
		try {
			if(song != null) {
				song.close();
			}
			song = Manager.createPlayer(
					GameCanvas.class.getResourceAsStream("/" + id + ".mid"),
					"audio/midi");
			// -1 loops the song forever; any failure leaves the game silent.
			song.setLoopCount(-1);
			song.start();
		} catch(Exception e) {
		}
	}

	// The hero's animation for the way it faces
	public static void setPlayerAnimation() {
		player.setFacing(player.getFacingDirection());
	}

}
