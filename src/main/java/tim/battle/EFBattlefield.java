package tim.battle;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

/** Represents the enemy battlefield/grid.
  * Is the main game grid that gets clicked on. 
  */
public class EFBattlefield extends Battlefield {
	
	/** Make the battlefield and listen for clicks on it. */
	public EFBattlefield(int size, BattleApplet p) {
		super(size,p);
		showFleet = false;
		addMouseListener(new EnemyListener());
	}
	
	/** Attack a particular grid square. Add the exciting boom_img or miss_img as appropriate. */
	public void fireAt(int x, int y, int info) {
		// A hit stores UNKNOWN+ALREADY_SHOT (11) because the enemy's ship type is not known here,
		// and a miss stores 1. A square already shot is left alone by addToSquare.
		if ( info > 1 ) addToSquare(x,y,UNKNOWN+ALREADY_SHOT); // hit
		else addToSquare(x,y,ALREADY_SHOT); // miss
		// Without the extra 10 pixels, part of the old image near the square's edges could stay on
		// screen.
		repaint(new Rectangle(begX+x*sqStep-10,begY+y*sqStep-10,sqStep+20,sqStep+20)); // refresh 10 pixels beyond the square's edges
	}
	
	/** Show the battlefield with the previous hits and misses. */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		// Show hits and misses
		for(int x=0;x<fieldSize;x++) {
			for(int y=0;y<fieldSize;y++) {
				int info = getContents(x,y);
				// An odd value marks a shot square. A value above 1 is a hit (11), and exactly 1
				// is a miss.
				if ( (info & ALREADY_SHOT) > 0 ) {
					if ( info > 1 ) g.drawImage(boom_img,begX+x*sqStep,begY+y*sqStep,sqStep,sqStep,this); // Hit
					else g.drawImage(miss_img,begX+x*sqStep,begY+y*sqStep,sqStep,sqStep,this); // Miss
				}
			}
		}
	}

	/** Show all the other fleet and blink it all out. */
	public void showResults(String msg) {
		// Reset the ships
		fleet.removeAllElements();
		StringTokenizer sTok = new StringTokenizer(msg,";");
		while ( sTok.hasMoreTokens() ) {
			fleet.addElement(new Ship(sTok.nextToken()));
		}

		// Show view ships and flash
		new Thread(new Runnable() {
			public void run() {
				// The blinking goes on until the fleet is emptied, for example by clear().
				while ( fleet.size() > 0 ) {
					showFleet = ! showFleet;
					repaint(new Rectangle(begX,begY,fieldSize*sqStep,fieldSize*sqStep));
					try { Thread.sleep(900); } catch(InterruptedException intE) {}
				}
			}
		}).start();

	}

	/** A mouse listener to the enemy's grid.
	  * Needed a mouse listener for those squares which are shot at the enemy.
	  */
	protected class EnemyListener extends MouseAdapter {

		/** What was pressed (to see if a slide off the playing field for example). */
		private int pressX = -1;
		private int pressY = -1;

		/** Where you shot at. */
		public void mousePressed(MouseEvent me) {
			int mX = me.getX();
			int mY = me.getY();
			if ( mX >= begX && mY >= begY && mX < begX+fieldSize*sqStep && mY < begY+fieldSize*sqStep ) {
				// Integer division turns a pixel into a square. For example, with begX=70 and
				// sqStep=28, mX=130 gives square 2.
				pressX = (mX - begX)/sqStep;
				pressY = (mY - begY)/sqStep;
			} else {
				pressX = -1;
				pressY = -1;
			}
		}

		/** Get where the press happened and where the mouse was released. If in same place then it was a shot at the enemy. */
		public void mouseReleased(MouseEvent me) {
			int mX = me.getX();
			int mY = me.getY();
	
 			// Not even on the grid then ignore it
			if ( ! ( mX >= begX && mY >= begY && mX < begX+fieldSize*sqStep && mY < begY+fieldSize*sqStep ) ) return;
	
			// Pressed on battleground
			int eX = (mX - begX)/sqStep;
			int eY = (mY - begY)/sqStep;

			// Clicked in same place
			if ( eX != pressX || eY != pressY ) return;

			// Fire at the enemy square
			parent.fireAtEnemy(eX,eY);
		}
	}
}
