package tim.battle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/** Handles communication between the computers. */
public class BSSocketComms extends BSComms implements Runnable {

	private boolean connected = false;
	private boolean closed  = false;
	private boolean listening = false;

	/** Socket for new clients */
	private ServerSocket listeningSocket = null;
	/** New client socket. */
	private Socket connectionSocket = null;
	/** The out stream to send to the remote host. */
	private PrintWriter out = null;
	/** Data buffer that might be coming in. */
	private BufferedReader in = null;

	/** Store the receiver of incoming signals. */
	public BSSocketComms(SignalReceiver rcvr) { super(rcvr); }

	/** New game as server, listen for clients. This will start it listening but then go into a new thread and then return. Then the new thread can end on its own when the entire process ends. */
	public boolean startServer() {

		// listening is only reset by closeDown, so a second startServer fails until then.
		if ( connected || listening ) return false; // Already got a connection
	
		closed = false;
	
		try {
			// Port 4444 must match the port startClient connects to.
			listeningSocket = new ServerSocket(4444);
			listening = true;
		} catch (IOException e) {
			return false;
		}

		// Wait for client connection
		new Thread(new Runnable() {
			public void run() {

				try {
					// Blocks until a client connects. Closing listeningSocket in closeDown ends
					// the wait with an IOException.
					connectionSocket=listeningSocket.accept();
					// we got a socket connection so might have got 2 at once and closed down
					if ( closed ) {
						System.out.println("Got connection but already closed");
						return;
					}

					// No - so we need to listen in a separate thread
					if ( ! connected ) {
						out = new PrintWriter(connectionSocket.getOutputStream(), true);
						in = new BufferedReader(new InputStreamReader(connectionSocket.getInputStream()));
						startListening();
					}

				} catch (IOException e) {
					System.err.println("Failed to accept the connection from the client");
				}
			}
		}).start();

		// Started the listening thread OK
		return true;
	}

	/** New game as client, connect to the remote server */
	public boolean startClient(String serverName) {

		if ( connected ) return false; // Already got a connection

		try {
			connectionSocket = new Socket(serverName,4444);
			out = new PrintWriter(connectionSocket.getOutputStream(),true);
			in = new BufferedReader(new InputStreamReader(connectionSocket.getInputStream()));
		} catch (UnknownHostException e) {
			System.err.println("Don't know about host: "+serverName);
			return false;
		} catch (IOException e) {
			System.err.println("Couldn't get I/O for the connection to: "+serverName);
			return false;
		}
		startListening();

		// We exist, so send a 'c'
		receiver.receiveSignal(new Signal(Signal.COMMAND,"c"));
		sendCommand("c");

		return true;
	}

	/** Creates the thread to do the actual listening stuff. */
	private void startListening() {
		// Must be set before the thread starts, since run loops only while connected is true.
		connected = true;
		new Thread(this).start();
	}

	/** Create an object which acts like a remote host. */
	public void createEnemyComputer() {
		enemy = new EnemyComputer(false);
	}

	/** Sends a chat type message. */
	public void sendMessage(String msg) {
		if ( connected ) out.println("msg:"+msg);
	}

	/** Sends a command type message. */
	public void sendCommand(String cmd) {
		if ( connected ) out.println("cmd:"+cmd);
	}

	/** Sends a response type message. */
	public void sendResponse(String rsp) {
		if ( connected ) out.println("rsp:"+rsp);
	}

	/** The work done in the thread. */
	public void run() {

		String prevLine = "";
		String prevCommand = "";
		while ( connected ) {
		
			int msgType = -2;
			if ( in != null ) {
				String line = "";
				try {
					line = in.readLine();
				} catch (IOException ioE) {
					line = "IOERROR";
					msgType = Signal.IOERROR;
				}
				// Find out if it is null - even when returning from a readLine call
				if ( line == null ) {
					line = "IOERROR";
					msgType = Signal.IOERROR;
				}
			
				// Create the signal
				String t = "";
				// The first four characters are the type prefix. For example, "cmd:fire" gives
				// type 1 and "fire". A line of three or fewer characters is passed whole with type
				// -2.
				if ( line.length() > 3 ) {
					t = line.substring(0,4);
					line = line.substring(4);
				}
				if ( t.equals("msg:") ) msgType = Signal.MESSAGE;
				if ( t.equals("cmd:") ) msgType = Signal.COMMAND;
				if ( t.equals("rsp:") ) msgType = Signal.RESPONSE;
				receiver.receiveSignal(new Signal(msgType,line));
				// A "bye" command ends the link, and closeDown sends its own "bye" back first. A chat
				// "bye" is only shown: the command that follows it lets the receiver disconnect too.
				if ( msgType == Signal.COMMAND && line.equals("bye") ) closeDown();
			}
			// Poll regularly and process a message whenever it comes (not rigidly one directional).
			try { Thread.sleep(700); } catch (InterruptedException intE) {}
		}
	}
	
	/** Kill the comms. */
	public void closeDown() {

		// Do nothing if neither the link nor the server started up!
		if ( ! connected && ! listening ) return;

		// Say we're disconnected, and closed
		sendCommand("bye");
		// Cleared only after the "bye" above, because the send methods do nothing once this is
		// false.
		connected = false;
		// Lets a pending accept thread drop a connection that arrives after shutdown.
		closed = true;
	
		try {
			if ( out != null ) out.close();
			if ( in != null ) in.close();
			if ( connectionSocket != null ) connectionSocket.close();
			// Closing the server socket also releases the port, so startServer can bind it again.
			if ( listeningSocket != null ) listeningSocket.close();
		} catch (IOException e) {
			// can't do much, don't really care.
		}
		out = null;
		in = null;
		connectionSocket = null;
		listeningSocket = null;

		listening = false;
	}
}
