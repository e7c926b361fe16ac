import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class DropperAndOrbTest {
	@BeforeClass
	public static void startBehindTheActivation() throws Exception {
		Harness.start();
		Harness.activated();
		// Invincibility keeps the player alive through the long waits and retries.
		Game.invincible = true;
	}

	@Test
	public void theLastKilledDropOfABombDropperLeavesABombWhateverThePoolHeld() throws Exception {
		boolean taken = false;
		// A pickup left high on the screen scrolls away before it reaches the player; then the
		// level is played again.
		for (int attempt = 0; attempt < 10 && !taken; attempt++) {
			Harness.newGame(1);
			synchronized (Harness.canvas) {
				// Without missiles and the helper ship every shot the player fires is a mode 0 one,
				// so the objects freed while the drops die hold mode 0 too.
				Sprite.extraWeapons[0] = -1;
				Sprite.extraWeapons[4] = -1;
				Game.startLevel(1);
			}
			// Level 1's dropper (ordinal 1, a bomb) lets out four drops, 20 ticks apart.
			while (Harness.find(32) == null) {
				Harness.step(1);
			}
			// Drops leave at ticks 0, 20, 40 and 60, so 85 ticks has all four out.
			Harness.step(85);
			// The bomb kills every drop; they die on the next tick, the last leaving its pickup.
			Harness.press(Canvas.KEY_NUM5);
			assertEquals(2, Sprite.bombs);
			synchronized (Harness.canvas) {
				for (int i = 0; i < Game.spritePool.length; i++) {
					// Every free object gets mode 0, so whichever one the pickup takes starts in
					// mode 0.
					if (Game.spritePool[i].slot < 0) {
						Harness.set(Game.spritePool[i], "mode", 0);
					}
				}
			}
			// The chase runs while a kind 24 object is live. The n == 0 case gives it one tick to
			// appear.
			for (int n = 0; n < 300 && !taken && (n == 0 || Harness.find(24) != null); n++) {
				Harness.chase(new int[] { 24 });
				// Taking a pickup starts its collect effect, action 4.
				taken = Harness.find(24) != null && Harness.find(24).action == 4;
			}
		}
		assertTrue(taken);
		// One bomb was spent and the pickup gave one back.
		assertEquals(3, Sprite.bombs);
	}

	@Test
	public void anOrbTakesALaunchingShellWithTheEffectOfItsOwnType() throws Exception {
		Harness.newGame(1);
		Sprite effect = null;
		// Each try puts a fresh shell on the orb for one tick and removes it afterwards, so shells
		// do not pile up.
		for (int n = 0; n < 40 && effect == null; n++) {
			synchronized (Harness.canvas) {
				Sprite orb = Harness.find(26);
				// The orb's typeId is whatever its pool object held; type 0 launches on action 0.
				Harness.set(orb, "typeId", 0);
				// Type 2, the shell, flies in mode 3 and launches on action 4.
				Sprite shell = Sprite.spawn(22, 4, orb.posX, orb.posY, false);
				Harness.set(shell, "typeId", 2);
				Harness.set(shell, "mode", 3);
				Harness.step(1);
				for (int idx = Game.activeHead; idx >= 0; idx = Game.nextActive[idx]) {
					Sprite other = Game.spritePool[idx];
					// The effect is the kind 20 object at exactly the orb's position.
					if (other.kind == 20 && other.posX == orb.posX && other.posY == orb.posY) {
						effect = other;
					}
				}
				Game.removeSprite(shell.slot);
			}
		}
		assertNotNull(effect);
		assertEquals(2, effect.action);
	}
}
