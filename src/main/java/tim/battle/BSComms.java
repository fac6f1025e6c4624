package tim.battle;

/** Handles communication between the computers.
  * Will be either a socket or messaging or emulated etc. depending on what is needed.
  */
public abstract class BSComms {

	/** The receiver of incoming signals. */
	protected SignalReceiver receiver;

	/** The computer opponent. */
	protected EnemyComputer enemy = null;

	/** Setup physical communication parameters (just store the receiver). */
	public BSComms(SignalReceiver rcvr) { receiver = rcvr; }

	/** Start a server, return is success of failure. */
	public abstract boolean startServer();

	/** Start client, return is success or failure. */
	public abstract boolean startClient(String s); 

	/** Start an enemy program so this gets its messages too. */
	public abstract void createEnemyComputer();

	/** Sends a chat type message. */
	public abstract void sendMessage(String msg);

	/** Sends a command type message. */
	public abstract void sendCommand(String cmd);

	/** Sends a response type message. */
	public abstract void sendResponse(String rsp);

	/** Disconnect from the remote host. */
	public abstract void closeDown();

}
