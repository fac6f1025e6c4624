package tim.battle;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4, 5 and 6: two copies of the program on one machine, their chat, and "bye". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HumanTest {

	static final String LINKED = "We have established communications with the enemy, Captain.";

	/** The first copy listens; the second finds port 4444 taken and connects to it. */
	static BattleApplet first, second;

	@BeforeClass
	public static void start() throws Exception {
		first = Ui.start();
		second = Ui.start();
	}

	@Test
	public void job4_theSecondCopyConnectsToTheFirst() throws Exception {
		Ui.waitFor("the first copy's link", () -> Ui.status(first).equals(LINKED));
		Ui.waitFor("the second copy's link", () -> Ui.status(second).equals(LINKED));
		// The second copy flipped the coin; the first accepts the result it sent.
		Ui.waitFor("the coin flip", () -> first.status == BattleApplet.ENEMY_TURN || first.meFirst);
		assertEquals(first.meFirst, second.status == BattleApplet.ENEMY_TURN);
		assertEquals(second.meFirst, first.status == BattleApplet.ENEMY_TURN);
	}

	@Test
	public void job5_chatShowsOnTheOtherSide() throws Exception {
		Ui.send(second, "Ahoy there");
		Ui.waitFor("the message", () -> Ui.status(first).equals("Incoming message, Captain:... Ahoy there"));
	}

	@Test
	public void job6_byeDisconnectsBothSides() throws Exception {
		Ui.send(first, "bye");
		Ui.waitFor("the second copy to disconnect", () -> second.status == BattleApplet.DISCONNECTED);
		assertEquals(BattleApplet.DISCONNECTED, first.status);
		Ui.waitFor("the status line", () -> Ui.status(second).equals("disconnected."));
		assertEquals("disconnected.", Ui.status(first));
		new ServerSocket(4444).close();
	}
}
