/*
 * Plays level 1 after the activation check and tests the basics: start values per difficulty,
 * moving and bombing, scoring, the first pickup message, the boss, and death leading to game over
 * and back to the menu. Each test starts from the menu with invincibility off, so no test depends
 * on another's state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
	@BeforeClass
	public static void startBehindTheActivation() throws Exception {
		Harness.start();
		Harness.activated();
	}

	@Before
	public void backToTheMenu() {
		synchronized (Harness.canvas) {
			Game.invincible = false;
			Game.setState(0);
		}
	}

	@Test
	public void normalStartsLevelOneWithItsHealth() {
		Harness.choose(1);
		assertEquals(10, Game.gameState);
		assertEquals(1, Game.level);
		assertEquals(1, Game.difficulty);
		// Rows 0 to 2 of the text table hold the starting health per difficulty, so normal (1)
		// reads row 1.
		assertEquals(Integer.parseInt(Game.texts[1]), Sprite.player.health);
		assertEquals(3, Sprite.bombs);
	}

	@Test
	public void holdingUpMovesThePlayerUpAndBombSpendsABomb() {
		Harness.choose(0);
		int y = Sprite.player.posY;
		// KEY_NUM2 (50) maps to bit 1 << 6 (50 - 44). Held for five ticks, it moves the player up,
		// so posY falls.
		Harness.canvas.keyPressed(Canvas.KEY_NUM2);
		Harness.step(5);
		Harness.canvas.keyReleased(Canvas.KEY_NUM2);
		assertTrue(Sprite.player.posY < y);
		// KEY_NUM5 (53) maps to bit 1 << 9, the bomb key; it takes one of the three bombs from
		// newGame.
		Harness.press(Canvas.KEY_NUM5);
		assertEquals(2, Sprite.bombs);
	}

	@Test
	public void aBombKillScoresEachEnemyOnce() {
		Harness.choose(0);
		java.util.Vector enemies = new java.util.Vector();
		while (enemies.isEmpty()) {
			Harness.step(1);
			for (int idx = Game.activeHead; idx >= 0; idx = Game.nextActive[idx]) {
				Sprite sprite = Game.spritePool[idx];
				// Kinds 1 to 11 with health left are taken as enemies. Column 6 of enemyTable row
				// kind - 1 holds each one's score.
				if (sprite.kind >= 1 && sprite.kind <= 11 && sprite.health > 0) {
					enemies.addElement(sprite);
				}
			}
		}
		int score = Sprite.totalScore;
		Harness.press(Canvas.KEY_NUM5);
		int gained = 0;
		for (int n = 0; n < enemies.size(); n++) {
			Sprite enemy = (Sprite) enemies.elementAt(n);
			// Each enemy whose health has fallen to zero or below is counted once, so the score
			// must rise by exactly their sum. A double count would break the equality.
			if (enemy.health <= 0) {
				gained += Sprite.enemyTable[enemy.kind - 1][6];
			}
		}
		assertTrue(gained > 0);
		assertEquals(score + gained, Sprite.totalScore);
	}

	@Test
	public void shotsKillAnEnemyAndTheScoreRises() {
		Harness.choose(0);
		for (int n = 0; n < 600 && Sprite.totalScore == 0; n++) {
			Harness.chase(Harness.ENEMIES);
		}
		assertTrue(Sprite.totalScore > 0);
	}

	@Test
	public void firstPickupOnEasyShowsItsMessageAndConfirmReturnsToPlay() {
		Harness.choose(0);
		for (int n = 0; n < 1000 && Game.gameState == 10; n++) {
			// Steering toward kind 24 or 12 on easy is expected to take a pickup, which switches
			// to the message state 51. Confirm there returns to 10.
			Harness.chase(new int[] { 24, 12 });
		}
		assertEquals(51, Game.gameState);
		Harness.press(Harness.LEFT_SOFT);
		assertEquals(10, Game.gameState);
	}

	@Test
	public void levelOneReachesItsBossWhoseDeathClearsTheLevel() {
		Harness.choose(1);
		Game.invincible = true;
		boolean bossMet = false;
		for (int n = 0; n < 6000 && Game.gameState == 10; n++) {
			Harness.chase(Harness.ENEMIES);
			// Reaching the boss is taken as the moment scrollLocked turns false.
			bossMet |= !Game.scrollLocked;
		}
		assertTrue(bossMet);
		assertEquals(32, Game.gameState);
	}

	@Test
	public void deathEndsTheGameAndConfirmReturnsToTheMenu() {
		Harness.choose(2);
		for (int n = 0; n < 3000 && Game.gameState != 37; n++) {
			// On hard, without invincibility, steering toward kind 22 for up to 3000 ticks is
			// expected to end the game (37).
			Harness.chase(new int[] { 22 });
		}
		assertEquals(37, Game.gameState);
		assertFalse(Sprite.player.health > 0);
		Harness.press(Harness.LEFT_SOFT);
		assertEquals(0, Game.gameState);
	}
}
