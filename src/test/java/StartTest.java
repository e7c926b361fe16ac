/*
 * Starts the MIDlet through Harness, runs one step, expects GameOrder.state 1 while running, then
 * checks that pressing the right soft key stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheNoticeAndItsRightSoftKeyEndsTheMidlet() throws Exception {
		Harness.start();
		// The state is asserted only after this single step has run.
		Harness.step(1);
		assertEquals(1, GameOrder.state);
		assertTrue(Harness.running());
		Harness.press(Harness.RIGHT_SOFT);
		assertFalse(Harness.running());
	}
}
