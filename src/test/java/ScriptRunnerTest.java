/*
 * Checks that one tick runs a three-script program through its condition, jump, call, return and
 * end lines, and leaves the runner waiting.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptRunnerTest extends RunningGame {

	@Test
	public void conditionsJumpCallsReturnAndEndStops() throws Exception {
		Scripts.load(new Object[][] { { 2, 3, 5 },
				{ -1, new int[] { 10, 3, 13, 12, 4 }, 1 }, { 2, 4, 1 },
				{ -1, new int[] { 10, 3, 12, 12, 4 }, 1 }, { 2, 5, 1 },
				{ -2, 1 }, { -5, 2 }, { 49, 2 }, { 2, 7, 1 }, { -4 }, { 2, 8, 1 } },
				new Object[][] { { 2, 6, 1 }, { -3 }, { 2, 9, 1 } },
				new Object[][] { { 2, 10, 1 }, { -3 } });
		canvas.tick();
		byte[] v = ScriptRunner.variables;
		// Variables 4, 6, 7 and 10 are set while 5, 8 and 9 stay unset, which shows the lines that
		// ran and the ones that were skipped.
		assertEquals(1, v[4]);
		assertEquals(0, v[5]);
		assertEquals(1, v[6]);
		assertEquals(1, v[7]);
		assertEquals(0, v[8]);
		assertEquals(0, v[9]);
		assertEquals(1, v[10]);
		assertTrue(ScriptRunner.isWaiting());
	}

}
