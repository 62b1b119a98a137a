/**
 * Mutable column and row pair; set rewrites both in place and returns itself, and isSame compares
 * both fields.
 */
public final class Point {

	public int col;
	public int row;

	public Point(int c, int r) {
		col = c;
		row = r;
	}

	public final Point set(int c, int r) {
		col = c;
		row = r;
		return this;
	}

	public final boolean isSame(Point p) {
		if(col == p.col && row == p.row) {
			return true;
		}
		return false;
	}

}
