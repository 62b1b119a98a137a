import javax.microedition.lcdui.Graphics;

// An actor of the map (the hero, its twin, the scripts' actors), animated from its sheet
public final class Actor2 extends Actor {

	// every actor of the map; the hero is actors[GameCanvas.playerIndex]
	public static Actor2[] actors;

	public int state;
	public Player2 owner;
	public boolean hidden;
	public int mode;
	// where a script walks it: target x, target y, speed, wait
	public int[] bounds = new int[4];
	public boolean needsUpdate;
	public boolean moving;

	// the animation: the sheet's entry list anim, at tick
	public int anim;
	private boolean loop;
	private int tick;
	// the animation has run through once
	public boolean played;

	public final void setAnimation(int anim, boolean loop) {
		this.anim = anim;
		this.loop = loop;
		tick = 0;
		played = false;
	}

	// Advance the animation one tick; one that does not loop stays on its last frame
	public final void update() {
		if(sheet != null && ++tick >= sheet.getTotalWidth(anim)) {
			played = true;
			tick = loop ? 0 : tick - 1;
		}
	}

	// The sheet's frame at the animation's tick
	public final int getFrame() {
		int i = 0;
		for(int t = tick; (t -= sheet.getEntryWidth(anim, i)) >= 0; i++) {
		}
		return sheet.getEntryLow(anim, i);
	}

	// Draw the current frame where the camera puts it
	public final void paint(Graphics g, int camX, int camY) {
		if(!hidden && sheet != null) {
			sheet.drawSprite(g, x - camX, y - camY, false, false, getFrame(),
					false);
		}
	}

}
