// A fighter's stats, shared by the player (Player2) and what it fights
public class Chain {

	public int mode;
	public int level;
	public int knowledge;
	public int ability;
	public int power;
	public int hp;
	public int mp;
	public int maxHp;
	public int maxMp;
	public int range;
	public int speed;
	public int critChance;
	public int kind;
	public int[] slots = new int[3];

}
