// An item of the bag or a ring, built by the item script (op 9)
public final class Item {

	public int category;
	public int itemId;
	public int count;
	public String name;
	public String text;
	private int[] types;
	private int[] values;

	// group is the category, index the id; each (type, value) pair is an effect
	public final void setup(byte group, byte index, String name, String text,
			int packed, int[] types, int[] values, short extra) {
		category = group;
		itemId = index;
		this.name = name;
		this.text = text;
		this.types = types;
		this.values = values;
	}

	public final void addCount(int n) {
		count += n;
	}

	public final int getEffectCount() {
		return types.length;
	}

	public final int getEffectType(int i) {
		return types[i];
	}

	public final int getEffectValue(int i) {
		return values[i];
	}

	public final void release() {
		name = null;
		text = null;
		types = null;
		values = null;
	}

}
