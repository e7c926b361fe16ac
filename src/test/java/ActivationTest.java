/*
 * Walks the activation notice from a first start through no network, an unpaid answer and a paid
 * one. It then checks the stored record and that a second start goes straight to the menu.
 * ActivationCodesTest also uses confirmAndWait and resultText.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ActivationTest {
	static void confirmAndWait(int keyCode) throws Exception {
		Harness.press(keyCode);
		// Polls every 20 ms while the state stays 2, at most 250 times (about five seconds), so a
		// request that never returns ends the wait instead of hanging the test.
		for (int n = 0; n < 250 && GameOrder.state == 2; n++) {
			Thread.sleep(20);
		}
	}

	static String resultText() throws Exception {
		// resultLines is private, so it is read by reflection. The lines are joined with no
		// separator, so a phrase split over two lines still matches indexOf.
		Field field = GameOrder.class.getDeclaredField("resultLines");
		field.setAccessible(true);
		String[] lines = (String[]) field.get(null);
		StringBuffer text = new StringBuffer();
		for (int n = 0; n < lines.length; n++) {
			text.append(lines[n]);
		}
		return text.toString();
	}

	@Test
	public void noNetworkThenUnpaidThenPaidActivationAndASecondStart() throws Exception {
		Harness.start();
		Harness.step(1);
		// No BillingStandIn is open yet, so the request cannot connect and the notice shows its
		// network-setup text.
		confirmAndWait(Harness.LEFT_SOFT);
		assertEquals(4, GameOrder.state);
		assertTrue(resultText().indexOf("正确地配置了手机的上网方式") >= 0);
		Harness.press(Harness.LEFT_SOFT);
		assertEquals(1, GameOrder.state);

		BillingStandIn standIn = new BillingStandIn(8080);
		try {
			confirmAndWait(Harness.canvas.getKeyCode(Canvas.FIRE));
			assertEquals(4, GameOrder.state);
			assertEquals("115", GameOrder.statusCode);
			assertTrue(resultText().indexOf("您还没有订购本") >= 0);
			Harness.press(Harness.LEFT_SOFT);
			assertEquals(1, GameOrder.state);

			// 1300 is the paid answer here, as 1301 is in ActivationCodesTest.
			BillingStandIn.setStatus("1300");
			confirmAndWait(Harness.LEFT_SOFT);
			assertEquals(3, GameOrder.state);
		} finally {
			standIn.stop();
			BillingStandIn.setStatus("115");
		}
		RecordStore store = RecordStore.openRecordStore("buyGame", false);
		// The paid answer is expected to leave record 1 of "buyGame" holding the byte 1.
		assertEquals(1, store.getRecord(1)[0]);
		store.closeRecordStore();
		Harness.press(Harness.LEFT_SOFT);
		assertEquals(6, GameOrder.state);
		Harness.step(1);
		assertEquals(0, Game.gameState);

		// 退出游戏, then a second start (its memory store written as the first run left it)
		// skips the notice
		Harness.choose(4);
		Thread.sleep(200);
		Harness.start();
		Harness.activated();
		assertEquals(6, GameOrder.state);
		assertEquals(0, Game.gameState);
	}
}
