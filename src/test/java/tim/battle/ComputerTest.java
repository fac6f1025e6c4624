/*
 * Plays one program against the computer: the shared game is deployed once, the first test picks
 * Against computer from the menu and trades shots along the top row, and the second, run after it
 * by name order, relies on 0,0 having been fired at already.
 */
package tim.battle;

import static org.junit.Assert.*;

import javax.swing.JFrame;
import javax.swing.JMenuItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 and 9: play the computer over a socket from the listening program, and the firing guard. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComputerTest {

	static BattleApplet game;

	@BeforeClass
	public static void start() throws Exception {
		game = Ui.start();
		Ui.deploy(game);
	}

	@AfterClass
	public static void stop() {
		game.disconnect();
	}

	/**
	 * Bit 0 of a square's contents is set once it has been fired at.
	 */
	static boolean anyShot(Battlefield f) {
		for (int x = 0; x < 10; x++) for (int y = 0; y < 10; y++) if ((f.getContents(x, y) & 1) != 0) return true;
		return false;
	}

	@Test
	public void job3_playsTheComputer() throws Exception {
		JMenuItem computer = ((JFrame) Ui.window(game)).getJMenuBar().getMenu(0).getItem(1);
		Ui.edt(() -> computer.doClick());
		Ui.waitFor("the link", () -> Ui.status(game).equals("We have established communications with the enemy, Captain."));
		Ui.waitFor("the coin flip", () -> game.status == BattleApplet.MY_TURN || game.status == BattleApplet.ENEMY_TURN);

		// Fire along the top row whenever it is our turn, until the computer's shot lands on our grid.
		int fired = 0;
		// fired is both the number of shots so far and the column of the next one.
		while (fired == 0 || !anyShot(game.ourFleet)) {
			Ui.waitFor("our turn", () -> game.status == BattleApplet.MY_TURN);
			Ui.click(game.enemyFleet, fired, 0);
			// A final copy of the column for the lambda below.
			int x = fired++;
			Ui.waitFor("the answer to our shot", () -> (game.enemyFleet.getContents(x, 0) & 1) != 0);
			assertTrue(Ui.status(game).startsWith("Spotters report") || Ui.status(game).startsWith("We've sunk"));
		}
	}

	@Test
	public void job9_aSecondShotAtASquareSendsNothing() throws Exception {
		Ui.waitFor("our turn", () -> game.status == BattleApplet.MY_TURN);
		Ui.click(game.enemyFleet, 0, 0);
		assertEquals("You've already fired there, Captain!", Ui.status(game));
		// Gives any shot sent in error time to be answered before the turn and status are checked
		// again.
		Thread.sleep(1500);
		assertEquals(BattleApplet.MY_TURN, game.status);
		assertEquals("You've already fired there, Captain!", Ui.status(game));
	}
}
