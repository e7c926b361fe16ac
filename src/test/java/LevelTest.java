/*
 * Plays levels 2 to 6 through Game.startLevel with the player invincible, steering with
 * Harness.chase. Each level must bring its boss and end in the level-clear state 32. The last test
 * walks confirm from level clear to the next level, then from the last clear to the menu. Each
 * test first starts a normal game from the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {
	@BeforeClass
	public static void startBehindTheActivation() throws Exception {
		Harness.start();
		Harness.activated();
	}

	@Before
	public void newGameOnNormal() {
		Harness.newGame(1);
	}

	/**
	 * Starts a level through the game's own level start and plays it, invincible, until it ends:
	 * the trigger must bring its boss, and the boss's death must clear the level.
	 */
	private static void clears(int level, int boss) {
		synchronized (Harness.canvas) {
			Game.startLevel(level);
			Game.invincible = true;
		}
		boolean bossMet = false;
		// The loop stops after 6000 ticks or as soon as the state leaves 10, so the asserts then
		// show whether it ended in a clear.
		for (int n = 0; n < 6000 && Game.gameState == 10; n++) {
			Harness.chase(Harness.ENEMIES);
			// The boss counts as met only if an object of its kind is live on a tick when
			// scrollLocked is false.
			for (int idx = Game.activeHead; idx >= 0 && !Game.scrollLocked; idx = Game.nextActive[idx]) {
				bossMet |= Game.spritePool[idx].kind == boss;
			}
		}
		assertTrue(bossMet);
		assertEquals(32, Game.gameState);
	}

	@Test
	public void levelTwoEndsWithTheChargingBoss() {
		clears(2, 14);
	}

	@Test
	public void levelThreeEndsWithTheMinionLauncher() {
		clears(3, 15);
	}

	@Test
	public void levelFourEndsWithTheArmedBoss() {
		clears(4, 16);
	}

	@Test
	public void levelFiveEndsWithTheWaypointShooter() {
		clears(5, 17);
	}

	@Test
	public void levelSixEndsWithTheBeamTurret() {
		clears(6, 18);
	}

	@Test
	public void confirmOnLevelClearStartsTheNextLevelKeepingScoreAndAfterTheLastReturnsToTheMenu() {
		synchronized (Harness.canvas) {
			// Odd values show that the next level keeps them: startLevel resets neither score nor
			// bombs, only newGame does.
			Sprite.totalScore = 1234;
			Sprite.bombs = 1;
			Game.setState(32);
		}
		Harness.press(Harness.LEFT_SOFT);
		assertEquals(10, Game.gameState);
		assertEquals(2, Game.level);
		assertEquals(1234, Sprite.totalScore);
		assertEquals(1, Sprite.bombs);
		synchronized (Harness.canvas) {
			// Level 6 equals LEVELS, so confirm on its clear goes to the menu (0) instead of
			// starting level 7.
			Game.startLevel(6);
			Game.setState(32);
		}
		Harness.press(Harness.LEFT_SOFT);
		assertEquals(0, Game.gameState);
	}
}
