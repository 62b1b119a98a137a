// A quest of the player's list
public final class MissionEntry {

	public boolean active;
	public int id;
	public String name;
	public String text;
	public int[] itemIds;
	public String[] itemNames;
	public int[] notifyFlags;
	public int[] requiredCounts;
	public int[] collectedCounts;
	public int requirement;
	public int status;

	/**
	 * Drops the strings and arrays but keeps active, id, requirement and status, so those ints can
	 * still be read after release.
	 */
	public final void release() {
		name = null;
		text = null;
		itemIds = null;
		itemNames = null;
		notifyFlags = null;
		requiredCounts = null;
		collectedCounts = null;
	}

}
