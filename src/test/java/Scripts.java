import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Test helper: writes a script file in the form of /sc.hy and has the game read it
final class Scripts {

	// Each script a list of lines {opcode, operand...}: an Integer operand is a
	// number, a String a text; a condition line (-1) holds int[] {left type, left,
	// operator, right type, right} operands, then its jump
	static byte[] file(Object[][]... scripts) throws IOException {
		ByteArrayOutputStream bodies = new ByteArrayOutputStream();
		DataOutputStream b = new DataOutputStream(bodies);
		int[] starts = new int[scripts.length];
		for(int k = 0; k < scripts.length; k++) {
			starts[k] = b.size();
			b.writeShort(scripts[k].length);
			for(Object[] line : scripts[k]) {
				// The opcode is boxed, so equals(-1) compares with an Integer -1.
				boolean condition = line[0].equals(-1);
				// A condition line's last operand is its jump, written after the conditions and
				// not counted.
				int count = line.length - (condition ? 2 : 1);
				b.writeShort((Integer) line[0]);
				b.writeByte(count);
				for(int i = 1; i <= count; i++) {
					if(condition) {
						int[] c = (int[]) line[i];
						b.writeByte(c[0]);
						b.writeShort(c[1]);
						b.writeByte(c[2]);
						b.writeByte(c[3]);
						b.writeShort(c[4]);
					} else if(line[i] instanceof String) {
						// Tag 13 marks a text, stored as its length then UTF-16 chars; tag 12 a
						// short number.
						b.writeByte(13);
						b.writeShort(((String) line[i]).length());
						b.writeChars((String) line[i]);
					} else {
						b.writeByte(12);
						b.writeShort((Integer) line[i]);
					}
				}
				if(condition) {
					b.writeShort((Integer) line[line.length - 1]);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream(out);
		// The header: a length of 20, then 20 zero bytes.
		f.writeShort(20);
		f.write(new byte[20]);
		f.writeShort(scripts.length);
		for(int k = 0; k < scripts.length; k++) {
			// Each offset counts from just past itself: with two scripts the first is 4 plus its
			// start and the second its start alone.
			f.writeInt(4 * (scripts.length - k - 1) + starts[k]);
		}
		bodies.writeTo(f);
		return out.toByteArray();
	}

	// The game reads the file as its script file and starts its script 0
	static void load(Object[][]... scripts) throws IOException {
		ScriptRunner.scriptData = new ByteArrayInputStream(file(scripts));
		// The script file is read first, then script 0 is started.
		ScriptRunner.loadScript(0, false);
		ScriptRunner.setScript(0);
	}

}
