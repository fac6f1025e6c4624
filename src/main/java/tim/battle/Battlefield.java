package tim.battle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JPanel;

/** Represents the battlefields/grids.
  * Displays the grid.
  */
public abstract class Battlefield extends JPanel {

	/** A square in the grid and what is in it. */
	private int[][] field;

	/** The size. */
	protected int fieldSize;

	/** Showing fleet? */
	protected boolean showFleet = false;

	/** Show the field as all yellow? */
	protected boolean showYellow = false;

	/** Fleet being shown. */
	protected Vector<Ship> fleet;

	/** The main window. */
	protected BattleApplet parent;

	/** What in the grid. */
	public static final int EMPTY_SQUARE = 0;
	/**
	 * Ship codes are even so the low bit can mark a shot square. For example, a shot destroyer
	 * square holds 4+1=5.
	 */
	public static final int SUBMARINE    = 2;
	public static final int DESTROYER  = 4;
	public static final int BATTLESHIP = 6;
	public static final int CARRIER    = 8;
	/**
	 * UNKNOWN is an even code for a hit whose ship type is not known.
	 */
	public static final int UNKNOWN = 10;
	
	/** Add this to something hit to make it sunk! */
	public static final int SHIP_SUNK = 100;

	/** Flag on a square that we already shot here. */
	public static final int ALREADY_SHOT = 1;

	/** Calculated size of square and thickness of wall. */
	protected int sqStep = 1;

	/** Where the top left of the field is. */
	protected int begX=0, begY=0;

	/** What should be returned if asked for something off the edge of the grid! */
	public static final int OUT_OF_BOUNDS = -1;

	/** The shared Images. */
	protected static Image boom_img=null;
	protected static Image miss_img=null;

	/** How long a ship is. */
	public static int getShipLength(int shipType) {
		int len = 0;
		// Sunk codes have SHIP_SUNK added, so 104 maps back to 4, which gives length 3. Any other
		// value gives 0.
		if ( shipType > SHIP_SUNK ) shipType =  shipType - SHIP_SUNK;
		if ( shipType == SUBMARINE ) len = 2;
		if ( shipType == DESTROYER ) len = 3;
		if ( shipType == BATTLESHIP ) len = 4;
		if ( shipType == CARRIER    ) len = 5;
		return len;
	}

	/** Human readable name of a ship. */
	public static String getShipName(int shipType) {
		String name = "";
		if ( shipType > SHIP_SUNK ) shipType = shipType - SHIP_SUNK;
		if ( shipType == SUBMARINE ) name = "Submarine";
		if ( shipType == DESTROYER ) name = "Destroyer";
		if ( shipType == BATTLESHIP ) name = "Battleship";
		if ( shipType == CARRIER    ) name = "Aircraft Carrier";
		return name;
	}

	/** Creates a blank *size* by *size* grid.
	  */
	public Battlefield(int size, BattleApplet p) {
		fieldSize = size;
		parent = p;
		field = new int[fieldSize][fieldSize];
		fleet = new Vector<Ship>();
	}

	/** Gets if a square which part/shot is on, or if out of bounds. */
	public int getContents(int x, int y) {
		try {
			// Any index outside 0..fieldSize-1, negative ones included, gives OUT_OF_BOUNDS
			// instead of throwing.
			return field[x][y];
		} catch ( ArrayIndexOutOfBoundsException arrE ) {
			return OUT_OF_BOUNDS;
		}
	}

	/** Add a value to a square on the board at x,y , unless the square is out of bounds or has already been shot at (odd value). */
	protected void addToSquare(int x, int y, int newVal) {
		try {
			if ( field[x][y] == OUT_OF_BOUNDS ) return;
			// An odd value means the square was already shot at, and it is never changed again.
			if ( field[x][y] % 2 != 0 ) return;
			field[x][y] = field[x][y] + newVal;
		} catch ( ArrayIndexOutOfBoundsException arrE ) {}
	}

	/** Clears the board entirely. */
	public void clear() {
		fleet.removeAllElements();
		for(int i=0; i<fieldSize; i++) {
			for(int j=0; j<fieldSize; j++) {
				field[i][j] = EMPTY_SQUARE;
			}
		}
		// Repaints the area computed by the last paint, since begX, begY and sqStep are only
		// updated there.
		repaint(new Rectangle(begX,begY,fieldSize*sqStep,fieldSize*sqStep));
		showYellow = false;
	}

	/** Do the actual drawing (on repaint()). */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		// Lazy load images
		if (boom_img == null || miss_img == null) {
			// Loaded on first paint and shared by every field, because the fields are static.
			boom_img = BattleApplet.getShotImage(BattleApplet.BANG_ICO);
			miss_img = BattleApplet.getShotImage(BattleApplet.MISS_ICO);
		}

		int w = getWidth();
		int h = getHeight();

		int r = 0;
		// For example, a 420x300 panel gives r=280. With 10 squares that is sqStep=28,
		// gridWidth=280, begX=70 and begY=10.
		if ( w > h ) r = h - 20; // 20 is extra size for margins.
		else r = w - 20;

		// Max space for blocks
		sqStep = r / fieldSize;
		int gridWidth = sqStep * fieldSize;

		begX = (w-gridWidth)/2;
		begY = (h-gridWidth)/2;

		// Fill the area (Yellow while flashing)
		if ( showYellow ) g.setColor(new Color(210,189,16));
		else g.setColor(new Color(27,143,203));
		g.fillRect(begX,begY,gridWidth,gridWidth);

		g.setColor(Color.black);
		// Draw x lines
		for(int i=0;i<=fieldSize;i++) {
			g.drawLine(begX,begY+i*sqStep,begX+gridWidth,begY+i*sqStep);
		}
		// Draw y lines
		for(int i=0;i<=fieldSize;i++) {
			g.drawLine(begX+i*sqStep,begY,begX+i*sqStep,begY+gridWidth);
		}

		// Show fleet only if needed
		if ( showFleet ) {
			Ship s = null;
			int imgType = BattleApplet.HORIZONTAL_IMG;
			int fSize = fleet.size();
			for(int i=0;i<fSize;i++) {
				s = fleet.elementAt(i);
				int t = s.getType();
				int w2 = sqStep;
				int h2 = sqStep;
				if ( s.getHoriz() ) {
					w2 = w2 * getShipLength(t);
					imgType = BattleApplet.HORIZONTAL_IMG;
				} else {
					h2 = h2 * getShipLength(t);
					imgType = BattleApplet.VERTICAL_IMG;
				}
				g.drawImage(BattleApplet.getShipImage(t,imgType),begX+s.getX()*sqStep,begY+s.getY()*sqStep,w2,h2,this);
			}
		}
	}

	/** Adds a ship to the field at location x,y. Returns if successful (may be another ship there). */
	public boolean placeShip(int shipType, int x, int y, boolean horiz) {
		int length = getShipLength(shipType);
		// Any type getShipLength does not know gives length 0 and is refused.
		if ( length <= 0 ) return false; // unknown ship type

		// Check enough room on the field
		if ( x < 0 || x >= fieldSize || y < 0 || y >= fieldSize ) return false;
		// For example, a horizontal carrier at x=6 on a 10 grid needs 6+5=11 > 10 squares and is
		// refused.
		if ( horiz && ( x+length > fieldSize ) ) return false;
		if ( ! horiz && ( y+length > fieldSize ) ) return false;

		// Check nothing in the way
		int xx = x;
		int yy = y;
		for(int i=0;i<length;i++) {
			// Every square is checked before any is written, so a refused placement leaves the
			// field unchanged.
			if ( getContents(xx,yy) != EMPTY_SQUARE ) return false;
			if ( horiz ) xx++; else yy++;
		}

		// Add the ship
		xx = x; yy = y;
		for(int i=0;i<length;i++) {
			addToSquare(xx,yy,shipType);
			if ( horiz ) xx++; else yy++;
		}

		// Store the ship
		fleet.addElement(new Ship(shipType,horiz,x,y));
		return true;
	}

	/** Get the size of the grid. */
	public int getFieldSize() { return fieldSize; }

	/** Set the size of the grid. */
	public void setSize(int size) {
		Dimension d = new Dimension(size,size);
		setMinimumSize(d);
		setPreferredSize(d);
	}

	/** Get the fleet of this board. */
	public Vector<Ship> getFleet() { return fleet; }

	/** Returns all the ships concatenated. */
	public String getAllShips() {
		StringBuffer toShow = new StringBuffer();
		int fSize = fleet.size();
		for(int i=0;i<fSize;i++) {
			// Each ship is followed by ';'. EFBattlefield.showResults splits on that character to
			// rebuild Ship objects.
			toShow.append((fleet.elementAt(i)).toString()).append(';');
		}
		return toShow.toString();
	}

	/** Flashes the board all yellow five times. */
	public void flash() {
		new Thread(new Runnable() {
			public void run() {
				// Ten toggles at 900 ms each give five yellow phases over about nine seconds.
				for(int n=0;n<10;n++) {
					showYellow = ! showYellow;
					repaint(new Rectangle(begX,begY,fieldSize*sqStep,fieldSize*sqStep));
					try { Thread.sleep(900); } catch(InterruptedException intE) {}
				}
				showYellow = false;
				repaint(new Rectangle(begX,begY,fieldSize*sqStep,fieldSize*sqStep));
			}
		}).start();
	}
}
