package tim.battle;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

/** The rules the messages between the two sides rest on, and the computer's follow-up shots. */
public class ProtocolTest {

	/** What the other side receives. */
	List<String> received = new CopyOnWriteArrayList<String>();
	BSAppletComms otherSide = new BSAppletComms(signal -> received.add(signal.getContents()));
	BattleApplet game;

	/** A game with its screens built as main builds them, linked to otherSide. */
	@Before
	public void build() {
		game = new BattleApplet();
		game.amAnApplet = false;
		game.initImages();
		game.createComponents();
		game.comms = link(new BSAppletComms(game));
	}

	BSAppletComms link(BSAppletComms comms) {
		comms.setOpponent(otherSide);
		otherSide.setOpponent(comms);
		return comms;
	}

	@Test
	public void processCommandRefusesOffGridAndGarbledShots() throws Exception {
		game.status = BattleApplet.ENEMY_TURN;
		for (String shot : new String[] {"f10,3", "f3,-1", "fx,2", "f1,"}) {
			game.processCommand(shot);
			assertEquals("Unexpected command: " + shot, Ui.status(game));
			assertEquals(BattleApplet.ENEMY_TURN, game.status);
		}
		game.status = BattleApplet.MY_TURN;
		game.processCommand("f1,1");
		assertEquals("Unexpected command: f1,1 but status is 2", Ui.status(game));
		assertEquals(0, game.ourFleet.getContents(1, 1));
		Thread.sleep(300);
		assertTrue(received.isEmpty());
	}

	@Test
	public void aCoinFlipCountsOnlyBetweenGames() {
		game.status = BattleApplet.MY_TURN;
		game.processCommand("s0");
		assertEquals(BattleApplet.MY_TURN, game.status);
		game.gameOver();
		game.processCommand("s0");
		assertEquals(BattleApplet.ENEMY_TURN, game.status);
		assertFalse(game.meFirst);
	}

	@Test
	public void processResponseNeedsAShotInTheAir() {
		game.status = BattleApplet.MY_TURN;
		game.processResponse("f1,1:4");
		assertEquals("Unexpected response: f1,1:4 but status is 2", Ui.status(game));
		assertEquals(0, game.enemyFleet.getContents(1, 1));
		assertEquals(BattleApplet.MY_TURN, game.status);
	}

	@Test
	public void theComputerFollowsAHitWithAShotNextToIt() throws Exception {
		EnemyComputer computer = new EnemyComputer(true);
		link(computer.getComms());
		// We flip and lose: the computer places its fleet again and fires first once we are ready.
		otherSide.sendCommand("s1");
		Ui.waitFor("the computer's ready", () -> received.contains("r"));
		otherSide.sendCommand("r");
		Ui.waitFor("the computer's shot", () -> received.size() == 2);
		String[] first = received.get(1).substring(1).split(",");
		otherSide.sendResponse(received.get(1) + ":" + Battlefield.DESTROYER);
		Ui.waitFor("the computer's next shot", () -> received.size() == 3);
		String[] next = received.get(2).substring(1).split(",");
		int dx = Integer.parseInt(next[0]) - Integer.parseInt(first[0]);
		int dy = Integer.parseInt(next[1]) - Integer.parseInt(first[1]);
		assertEquals(1, Math.abs(dx) + Math.abs(dy));
	}

	@Test
	public void theComputerHearsOfTheLinkAndOfItsEnd() throws Exception {
		BSAppletComms comms = new BSAppletComms(signal -> {});
		comms.createEnemyComputer();
		EnemyComputer computer = comms.enemy;
		// Its own comms set it connected; our "c" must say so again.
		computer.status = BattleApplet.INITIALISED;
		Ui.waitFor("the computer to hear of the link", () -> computer.status == BattleApplet.CONNECTED);
		comms.closeDown();
		Ui.waitFor("the computer to hear bye", () -> computer.status == BattleApplet.DISCONNECTED);
	}

	@Test
	public void closeDownBeforeAnyClientFreesThePort() throws Exception {
		BSSocketComms comms = new BSSocketComms(signal -> {});
		assertTrue(comms.startServer());
		// As in the program, the server is waiting for a client by the time it is closed.
		Thread.sleep(500);
		comms.closeDown();
		Ui.waitFor("the server to start again", () -> comms.startServer());
	}
}
