package tim.battle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Handles communication between the computers through message passing in an applet.
  */
public class BSAppletComms extends BSComms {

	/** The other computer that will send us messages. */
	BSAppletComms opponent = null;
	/** true if opponent is not null (the two applets are properly linked). */
	boolean connected = false;
	/** Passes our signals on one at a time, in the order they were sent. */
	private final ExecutorService passer = Executors.newSingleThreadExecutor();

	/** Store the receiver of incoming signals. */
	public BSAppletComms(SignalReceiver receiver) { super(receiver); }

	/** Server mode is not available in applet mode. */
	public boolean startServer() { return false; }

	/** Creates an enemy computer and links its comms with this one.
	  * We say we've connected.
	  */
	public void createEnemyComputer() {
		// Passing true to EnemyComputer is the only difference from the socket version, which
		// passes false.
		enemy = new EnemyComputer(true);
		// We talk to the other and it talks to us
		opponent = enemy.getComms();
		// Links both ways, so the enemy's sends reach this object and ours reach it.
		opponent.setOpponent(this);
		// So both sides are ready now so send a 'c'
		connected = true;
		receiver.receiveSignal(new Signal(Signal.COMMAND,"c"));
		sendCommand("c");
	}

	/** Called when this object is passed to another to let it know about the first */
	public void setOpponent(BSAppletComms other) {
		opponent = other;
		connected = true;
	}

	/** New game but against another human.
	  * Does nothing in applet mode so seem like client setup failed.
	  */
	public boolean startClient(String serverName) { return false; }

	/** Sends a chat type message. */
	public void sendMessage(String msg) { }

	/** Sends a command type message. */
	public void sendCommand(String cmd) {
		// The passer's thread delivers the signal, so the caller never waits out the 100 ms delay, and
		// a response is handled before the command sent after it.
		if ( connected ) passer.execute(new MessagePasser(new Signal(Signal.COMMAND,cmd)));
	}

	/** Sends a response type message. */
	public void sendResponse(String rsp) {
		if ( connected ) passer.execute(new MessagePasser(new Signal(Signal.RESPONSE,rsp)));
	}

	/** Called by the other thread so we can pass its signal on to the BS applet */
	public void receiveSignal(Signal sig) {
		receiver.receiveSignal(sig);
	}

	/** Says goodbye to the opponent and disconnects. */
	public void closeDown() {
		// Must run before connected is cleared, because sendCommand sends nothing once it is
		// false.
		sendCommand("bye");
		connected = false;
		opponent = null;
	}

	/** Helper for sending a signal to the opponent */
	private class MessagePasser implements Runnable {

		Signal signal = null;
		/** The opponent when the signal was sent, so a closeDown after it still lets it through. */
		BSAppletComms target = opponent;

		/** One signal to be sent */
		public MessagePasser(Signal sig) { signal = sig; }

		/** Give the signal to the other program but only after a short delay */
		public void run() {
			if ( signal == null ) return;
			if ( target == null ) return;
			try { Thread.sleep(100); } catch (InterruptedException intE) {}
			target.receiveSignal(signal);
		}
	}
}
