package tim.battle;

import java.applet.Applet;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/** Launches the game in its own window instead of directly within the HTML page.
  * It does the calls to the applet but this class is actually the listener.
  */
public class BattleShipsLauncher extends Applet implements WindowListener {

	/** The real applet that does the game. */
	BattleApplet bs = null;
	
	/** Nothing */
	public void init() { }
	
	/** Nothing */
	public void start() { }
	
	/** Create and launch the game. */
	public void launch() {
		// Only one game at a time. A second launch brings the existing window forward instead.
		if ( bs != null ) { bs.toFront(); return; }
		bs = new BattleApplet();
		bs.setCodeBase(getCodeBase());
		bs.initFromLauncher();
		// Closing the window clears bs, so the next launch builds a fresh game.
		BattleApplet.mainWindow.addWindowListener(this);
	}
	
	/** Hide the window and forget the game. */
	public void windowClosing(WindowEvent e) { BattleApplet.mainWindow.setVisible(false); bs=null; }
	/** Nothing */
	public void windowActivated(WindowEvent e) {}
	/** Nothing */
	public void windowDeactivated(WindowEvent e) {}
	/** Nothing */
	public void windowIconified(WindowEvent e) {}
	/** Nothing */
	public void windowDeiconified(WindowEvent e) {}
	/** Nothing */
	public void windowOpened(WindowEvent e) {}
	/** Clear bs when the window is closed. */
	public void windowClosed(WindowEvent e) { bs=null; }
}
