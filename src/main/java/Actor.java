// A thing in the world at a position: an enemy, a spell, a target
public class Actor {

	public static int attackElement;
	public static int rewardValue;

	public int x;
	public int y;
	public SpriteSheet sheet;

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	// Drop what it holds
	public void release() {
		sheet = null;
	}

}
