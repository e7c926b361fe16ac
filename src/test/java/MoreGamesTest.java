/*
 * Picks the more-games item after a short game. It checks that the MIDlet ends, the live list is
 * empty and the last message text ends with the expected request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {
	private static String request = "";

	@Test
	public void moreGamesOpensThePortalFreesEveryObjectAndEndsTheMidlet() throws Exception {
		// The listener keeps the text of the last message shown, which the final assert reads.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				request = text;
			}
		});
		Harness.start();
		Harness.activated();
		Harness.choose(0);
		// Fifty ticks of play fill the live list, so an activeHead of -1 at the end shows every
		// object was freed.
		Harness.step(50);
		synchronized (Harness.canvas) {
			Game.setState(0);
		}
		Harness.choose(3);
		for (int n = 0; n < 100 && Harness.running(); n++) {
			Thread.sleep(50);
		}
		assertFalse(Harness.running());
		assertEquals(-1, Game.activeHead);
		assertTrue(request.endsWith("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel"));
	}
}
