/*
 * Plays the activation notice against a BillingStandIn on port 8080 for three status codes in
 * turn. After each answer it checks the notice's state and result text. The finally block stops it
 * and sets its status back to 115, so later tests again get the unpaid answer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActivationCodesTest {
	@Test
	public void freeReactivationBusyServiceAndUnknownCodes() throws Exception {
		Harness.start();
		Harness.step(1);
		BillingStandIn standIn = new BillingStandIn(8080);
		try {
			BillingStandIn.setStatus("9001");
			ActivationTest.confirmAndWait(Harness.LEFT_SOFT);
			assertEquals(4, GameOrder.state);
			assertTrue(ActivationTest.resultText().indexOf("系统繁忙,请您稍后再试状态码：9001") >= 0);
			// The left soft key dismisses the result before the next request.
			Harness.press(Harness.LEFT_SOFT);

			BillingStandIn.setStatus("77");
			ActivationTest.confirmAndWait(Harness.LEFT_SOFT);
			assertEquals(4, GameOrder.state);
			assertTrue(ActivationTest.resultText().indexOf("错误号:77") >= 0);
			Harness.press(Harness.LEFT_SOFT);

			BillingStandIn.setStatus("1301");
			ActivationTest.confirmAndWait(Harness.LEFT_SOFT);
			// Only this code is expected to activate (state 3) instead of showing a result (state
			// 4).
			assertEquals(3, GameOrder.state);
			assertTrue(GameOrder.activated);
		} finally {
			standIn.stop();
			BillingStandIn.setStatus("115");
		}
	}
}
