// A skill, built by the skill script (op 14)
public final class Skill {

	public String name;
	public String description;
	public int mpCost;
	public int basePower;
	public int kind;

	public final void release() {
		// Only the texts are dropped; the numbers stay as they were.
		name = null;
		description = null;
	}

}
