package tim.battle;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 8, launched from a web page against the computer, then job 7 re-enacts the game it won. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherTest {

	static BattleShipsLauncher launcher;
	static BattleApplet game;

	/** The page's part: the browser's stub with a code base, then init, start and launch. */
	@BeforeClass
	public static void launch() throws Exception {
		URL codeBase = new URL("file:/battleships/");
		launcher = new BattleShipsLauncher();
		launcher.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		launcher.init();
		launcher.start();
		launcher.launch();
		game = launcher.bs;
	}

	@Test
	public void launchPlaysTheComputerInItsOwnWindow() throws Exception {
		JFrame window = BattleApplet.mainWindow;
		assertTrue(window.isShowing());
		assertNull(window.getJMenuBar());
		assertTrue(game.comms instanceof BSAppletComms);
		Ui.deploy(game);

		// The computer's "r" follows the fleet it placed on our coin flip. Then we sink that fleet:
		// each hit keeps the turn.
		EnemyComputer computer = game.comms.enemy;
		Ui.waitFor("the computer to be ready", () -> game.enemyReady);
		for (Ship ship : computer.ourFleet.getFleet()) {
			for (int i = 0; i < Battlefield.getShipLength(ship.getType()); i++) {
				int x = ship.getX() + (ship.getHoriz() ? i : 0);
				int y = ship.getY() + (ship.getHoriz() ? 0 : i);
				Ui.waitFor("our turn", () -> game.status == BattleApplet.MY_TURN);
				Ui.click(game.enemyFleet, x, y);
				Ui.waitFor("the hit", () -> game.enemyFleet.getContents(x, y) == Battlefield.UNKNOWN + 1);
			}
		}
		Ui.waitFor("victory", () -> game.status == BattleApplet.GAME_OVER);
		assertEquals("V I C T O R Y !!  You've won the battle, Captain!", Ui.status(game));
		// The loser, the computer, is shown the winner's fleet.
		Ui.waitFor("our fleet on the computer's enemy grid", () -> computer.enemyFleet.getAllShips().equals(game.ourFleet.getAllShips()));

		launcher.launch();
		assertSame(game, launcher.bs);
		assertSame(window, BattleApplet.mainWindow);

		Ui.edt(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
		assertFalse(window.isVisible());
		launcher.launch();
		assertNotSame(game, launcher.bs);
		assertTrue(BattleApplet.mainWindow.isShowing());
	}

	@Test
	public void reenactAfterThatGameStartsAgainOnTheSameLink() throws Exception {
		EnemyComputer computer = game.comms.enemy;
		BSComms link = game.comms;
		String oldShips = computer.ourFleet.getAllShips();

		Ui.click(Ui.button(Ui.window(game), "Re-enact Battle"));
		assertEquals("", game.ourFleet.getAllShips());
		for (int x = 0; x < 10; x++) for (int y = 0; y < 10; y++) assertEquals(0, game.enemyFleet.getContents(x, y));
		SetupField setup = Ui.find(Ui.window(game), SetupField.class).get(0);
		assertTrue(setup.getParent().isVisible());
		assertSame(link, game.comms);

		// The computer takes the new flip, places a new fleet and says it is ready.
		Ui.waitFor("the computer to be ready again", () -> game.enemyReady);
		assertEquals(game.meFirst ? BattleApplet.MY_TURN : BattleApplet.ENEMY_TURN, game.status);
		assertEquals(!game.meFirst, computer.meFirst);
		assertEquals(4, computer.ourFleet.getFleet().size());
		assertNotEquals(oldShips, computer.ourFleet.getAllShips());
	}
}
