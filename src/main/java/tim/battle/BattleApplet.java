/*
 * Runs a two-player battleships game, either embedded against a computer opponent or as a
 * standalone window over sockets. It builds a card interface with three screens (intro, fleet
 * setup, battle) and drives the turn protocol through a comms object using short text commands
 * such as r, s0, s1 and fROW,COL. Incoming signals reach receiveSignal, which dispatches them to
 * processCommand or processResponse. Those handlers update both battlefields and the shared status
 * field. Status, together with the flags meFirst, imReady, enemyReady and coinFlipped, decides who
 * may fire. Callers must run initImages before createComponents and createComponents before
 * initComms; main and initFromLauncher keep that order.
 */
package tim.battle;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Implements SignalReceiver so the comms layer can hand back incoming messages, commands and
 * responses through receiveSignal.
 */
public class BattleApplet extends JApplet implements SignalReceiver
{
	/**
	 * Base URL for the instructions file when it can't be read from the class path. It is filled
	 * lazily from getCodeBase unless setCodeBase supplied it first.
	 */
	private URL codebase = null;

	/**
	 * Shared frame, created by main or initFromLauncher and used as the parent of every error
	 * dialog. Because it is static, a second instance would replace it.
	 */
	public static JFrame mainWindow;
	private JTextField  txtMessageOut;
	private JTextField  txtMessageIn;
	private JLabel      armedLight;
	private JButton     cmdGoToWar;
	private JButton     cmdRestart;
	private JRadioButton horizButton;
	/**
	 * One radio button per entry of defaultFleet, in the same order. A button is disabled once its
	 * ship is placed, which getShipType and ShipPlaced both depend on.
	 */
	private JRadioButton[] typeButtons;
	
	/**
	 * imReady is set by Go To War, enemyReady by the enemy's r command, and meFirst by the coin
	 * result. Arming happens only when meFirst and enemyReady are both true.
	 */
	protected boolean imReady   = false;
	protected boolean enemyReady= false;
	protected boolean meFirst   = false;
	/**
	 * Stops flipACoin from flipping twice, whether this side flipped or received an s command;
	 * gameOver clears it for the next round.
	 */
	private boolean coinFlipped = false;
	/**
	 * When true, the game plays the computer and reads instructions as class-path text; main sets
	 * it false for sockets and URL loading.
	 */
	public boolean amAnApplet = true;
	
	protected BSComms comms;  // for sending and receiving commands and results
	
	protected OFBattlefield ourFleet;
	protected EFBattlefield enemyFleet;
	private SetupField setup;
	
	private JPanel cards; // The panel that has card layout
	
	/**
	 * Holds one of the constants below; the firing, command and response handlers compare it to
	 * reject out-of-turn actions.
	 */
	protected int status;     // whose turn it is, are we ready, etc
	
	// Status values
	protected static int INITIALISED		= 0;  // waiting for a connection
	/**
	 * fireAtEnemy tests status < CONNECTED, so the numeric order of these values matters.
	 */
	protected static int CONNECTED		   	= 1;  // connected to another player
	protected static int MY_TURN			= 2;  // waiting for user to fire
	protected static int AWAITING_RESPONSE	= 3;  // some shots are in the air
	protected static int ENEMY_TURN			= 4;  // enemy is shooting at us
	protected static int GAME_OVER			= 5;	// game over man, game over
	protected static int DISCONNECTED		= 6;  // communications lost
	
	/**
	 * Ships the player must deploy, in the order their type buttons appear. Each value indexes
	 * shipImages, so none may exceed Battlefield.CARRIER.
	 */
	protected static int[] defaultFleet = new int[] {Battlefield.SUBMARINE, Battlefield.DESTROYER, Battlefield.BATTLESHIP, Battlefield.CARRIER};
	
	/**
	 * Rows and columns of every grid; isOnGrid accepts 0 to GRID_SIZE-1, so a shot at row 10 is
	 * refused.
	 */
	private static final int GRID_SIZE = 10;
	
	/**
	 * Second index into shipImages: two full-size drawings, and two button icons, where the
	 * glowing one is shown while that type is selected.
	 */
	public static int HORIZONTAL_IMG=0;
	public static int VERTICAL_IMG  =1;
	public static int HORIZONTAL_ICO=2;
	public static int GLOWING_ICO   =3;
	
	/**
	 * Index into shotImages for the hit and miss markers.
	 */
	public static int BANG_ICO =0;
	public static int MISS_ICO =1;
	private static ImageIcon[] shotImages;
	
	private static ImageIcon[][] shipImages;	
	
	// Constructor
	public BattleApplet()
	{
		super();
		// Both battlefields exist before any UI, so the battle card can add them and early signals
		// find them in place.
		ourFleet = new OFBattlefield(GRID_SIZE, this);
		enemyFleet = new EFBattlefield(GRID_SIZE, this);
		status = INITIALISED;
		debugOut("Initialising... " + "1.33");
	}
	
	public void initImages()
	{
		// Each array is sized from its largest index constant, so adding an image kind or ship
		// type means raising the bound too.
		shotImages = new ImageIcon[MISS_ICO+1];
		shotImages[BANG_ICO] = loadImage("boom.gif");
		shotImages[MISS_ICO] = loadImage("miss.gif");

		shipImages = new ImageIcon[Battlefield.CARRIER+1][GLOWING_ICO+1];
		shipImages[Battlefield.SUBMARINE][HORIZONTAL_IMG] = loadImage("sub.gif");
		shipImages[Battlefield.SUBMARINE][VERTICAL_IMG] = loadImage("subv.gif");
		shipImages[Battlefield.SUBMARINE][HORIZONTAL_ICO] = loadImage("subi.gif");
		shipImages[Battlefield.SUBMARINE][GLOWING_ICO] = loadImage("subg.gif");

		shipImages[Battlefield.DESTROYER][HORIZONTAL_IMG] = loadImage("destroyer.gif");
		shipImages[Battlefield.DESTROYER][VERTICAL_IMG] = loadImage("destroyerv.gif");
		shipImages[Battlefield.DESTROYER][HORIZONTAL_ICO] = loadImage("destroyeri.gif");
		shipImages[Battlefield.DESTROYER][GLOWING_ICO] = loadImage("destroyerg.gif");

		shipImages[Battlefield.BATTLESHIP][HORIZONTAL_IMG] = loadImage("battleship.gif");
		shipImages[Battlefield.BATTLESHIP][VERTICAL_IMG] = loadImage("battleshipv.gif");
		shipImages[Battlefield.BATTLESHIP][HORIZONTAL_ICO] = loadImage("battleshipi.gif");
		shipImages[Battlefield.BATTLESHIP][GLOWING_ICO] = loadImage("battleshipg.gif");

		shipImages[Battlefield.CARRIER][HORIZONTAL_IMG] = loadImage("carrier.gif");
		shipImages[Battlefield.CARRIER][VERTICAL_IMG] = loadImage("carrierv.gif");
		shipImages[Battlefield.CARRIER][HORIZONTAL_ICO] = loadImage("carrieri.gif");
		shipImages[Battlefield.CARRIER][GLOWING_ICO] = loadImage("carrierg.gif");
	}
	
	private ImageIcon loadImage(String filename)
	{
		// getResource resolves the name relative to this class's package, so the GIFs must sit
		// beside the class. ImageIcon waits for the Toolkit image to finish loading.
		Image img = Toolkit.getDefaultToolkit().getImage(getClass().getResource(filename));
		return new ImageIcon(img);
	}
	
	// May return just an URL, or a string from a resource file
	private Object loadResource(String filename)
	{
		// In embedded mode the file is read from the class path and returned as text; only when no
		// stream is found does it fall back to a URL under the codebase. Standalone mode returns
		// the class-path URL, which is null if the file is absent.
		URL url = null;
		InputStream f = null;
		
		if (amAnApplet)
		{
				try
			{
					f = getClass().getResourceAsStream(filename);
					if (f != null)
					{
						// readAllBytes needs Java 9 or later. The bytes are decoded with the
						// platform default charset.
						byte[] buffer = f.readAllBytes();
						f.close();
						return new String(buffer);
					}
				}
				catch (IOException e)
				{
					System.err.println("Exception trying to get resource "+filename+" : "+e.getMessage());
				}

				// f is non-null here only when reading threw, and then null is returned. The
				// codebase URL is tried only when the resource was absent.
				if (f == null)
				{
					// getCodeBase is asked only when no codebase was set beforehand through
					// setCodeBase.
					if (codebase == null) codebase = this.getCodeBase();

					// build the URL relative to the codebase
					try
					{
						url = new URL(codebase, "tim/Battle/"+filename);
					}
					catch (MalformedURLException e)
					{
						System.err.println("Failed to make the URL for tim/Battle/"+filename);
					}
			}
		}
		else // not applet = application
		{
			url = getClass().getResource(filename);
		}

		return url;
	}
	
	// Sets the codebase used to locate the instructions file
	public void setCodeBase(URL codebase)
	{
		this.codebase = codebase;
	}
	
	protected void initComms()
	// Before we can run the game we must connect
	{		
		// Embedded mode skips the network: it marks itself connected and flips the coin at once.
		// Standalone mode tries to act as server first and, if that fails, connects as a client to
		// localhost instead.
		if (amAnApplet)
		{ // Play against the computer
				comms = new BSAppletComms(this);
				comms.createEnemyComputer();		
				status = CONNECTED;
				flipACoin();
		}
		else
  		{
			comms = new BSSocketComms(this);
			// When the server starts, status stays INITIALISED until a c command arrives.
			if (!comms.startServer())
			{ // If we didn't start the server,
					// try to start a client instead
					startClient("localhost");
				}  		
  		}
	}
	
	public void destroy()
	{
		// initComms must have run first, since comms is dereferenced here.
		comms.closeDown();	
	}
	
	/**
	 * Fills the text field, light, button and card fields that the handlers use. Because
	 * reportStatus and those handlers need these fields, they can only run after this returns.
	 */
	public Container createComponents()
	{
		JPanel panel = new JPanel();

		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));	
		panel.setLayout(new BorderLayout());
	
		JPanel northPanel = new JPanel();
		northPanel.setLayout(new BorderLayout());
	  {
		  	JPanel messagePanel = new JPanel();
		
		  	txtMessageOut = new JTextField(12);
		  	messagePanel.add(txtMessageOut);
		  	JButton sendBtn = new JButton("Send");
		  	sendBtn.addActionListener(new ActionListener(){
		  		public void actionPerformed(ActionEvent e)
		  		{
		  			// get text message, and send to enemy
		  			String msg = txtMessageOut.getText();
		  			// The box can be used before connecting. Text is sent only while connected,
		  			// but bye still triggers disconnect and the box is cleared in every state.
		  			if (status == INITIALISED)
					{ // No connection yet, so let the user know
						JOptionPane.showMessageDialog(mainWindow, "Sorry Captain, we haven't established communications yet", "Cannot send", JOptionPane.ERROR_MESSAGE);
					}
		  			else if (status == DISCONNECTED)
					{ // If we've been disconnected, the user needs feedback on their message not being sent
						JOptionPane.showMessageDialog(mainWindow, "Sorry Captain, we've lost communications with the enemy", "Cannot send", JOptionPane.ERROR_MESSAGE);
					}
		  			else
					{ // send message
		  				comms.sendMessage(msg);
		  			}
					
		  			// Checked after sending, so a bye typed while already disconnected reaches
		  			// disconnect, which then only rewrites the status text.
		  			if (msg.equals("bye"))
					{ // End the session
		  				// But this does not close down the applet or application
		  				disconnect();  				
		  			}
		  			// clear the message box, ready for the next one
		  			txtMessageOut.setText("");
		  		}
		  	});
		  	messagePanel.add(sendBtn);
		
		  	// add arming light
		  	ImageIcon offLightImg = loadImage("armed_off.gif");
		  	ImageIcon onLightImg  = loadImage("armed_on.gif");
		  	// The label always carries the lit icon and disabling it shows the unlit one, so
		  	// setArmed only needs to toggle enabled.
		  	armedLight = new JLabel(onLightImg);
		  	armedLight.setDisabledIcon(offLightImg);
		  	armedLight.setEnabled(false);
			messagePanel.add(armedLight);

		  	northPanel.add(messagePanel, BorderLayout.NORTH);
		
		  	// add status textbox (once we've worked out what's going on)
		  	txtMessageIn = new JTextField(30);
		  	txtMessageIn.setEditable(false);
		  	txtMessageIn.setBackground(Color.black);
		  	txtMessageIn.setForeground(Color.green);
		  	northPanel.add(txtMessageIn, BorderLayout.CENTER);
		  }
		
		panel.add(northPanel, BorderLayout.NORTH);
	
		cards = new JPanel(); // create it now, so top-level buttons can refer to it
	  {
		  	// Cards show in the order they are added: INTRO, SETUP, BATTLE. The Prepare Fleet and
		  	// Go To War buttons step with next, so this order must be kept.
		  	cards.setLayout(new CardLayout());
		  	cards.setEnabled(false);

		  	// add introduction screen
		  	JPanel introscr = new JPanel();
		  	introscr.setLayout(new BorderLayout());
		
		  	JLabel heading = new JLabel("from the Activity Workshop", loadImage("bs_title.gif"), JLabel.CENTER);
		  	heading.setPreferredSize(new Dimension(238, 59));
			introscr.add(heading, BorderLayout.NORTH);

			// add button to proceed to next screen
		  	JButton prepbtn = new JButton("Prepare Fleet");
		  	prepbtn.addActionListener(new ActionListener(){
		  		public void actionPerformed(ActionEvent ev)
		  		{
		  			CardLayout cl = (CardLayout)(cards.getLayout());
		  		    cl.next(cards);
		  		    // Focus goes back to the chat box after each card change.
		  		    txtMessageOut.requestFocus();
		  		}
		  	});
		  	JPanel btnPanel = new JPanel();
		  	btnPanel.setLayout(new BoxLayout(btnPanel, BoxLayout.X_AXIS));
		  	btnPanel.add(Box.createHorizontalGlue());
			btnPanel.add(prepbtn);
			introscr.add(btnPanel, BorderLayout.SOUTH);

			// Now load and display the instructions...
			Object instr = loadResource("instruct_index.html");

			JEditorPane instrVwr = new JEditorPane();
			instrVwr.setContentType("text/html");
			
			// loadResource may return a URL or the file's text. A URL that fails to load falls
			// through to the built-in HTML below, while text is shown directly.
			if (instr != null && (instr instanceof URL))
			{
				try
				{
					instrVwr.setPage((URL)instr);
				}
				catch (IOException e)
				{
					instr = null;
				}
			}
			if (instr == null)
				instr = "<center><h1>BattleShips</h1></center><small>from the Activity Workshop</small><p>Could not load instructions file</p>";
			
			if (instr instanceof String) instrVwr.setText(instr.toString());
			instrVwr.setEditable(false);
			JScrollPane scroller = new JScrollPane(instrVwr);
			scroller.setSize(500,400);
			introscr.add(scroller, BorderLayout.CENTER);

		  	// add it to the container
		  	cards.add(introscr, "INTRO");

		  	///////
		  	// Setup screen for deploying the fleet
		  	JPanel setup = new JPanel();
		  	setup.setLayout(new BorderLayout());

		  	///////
		  	// Now we can create and add a deployment panel
		  	this.setup = new SetupField(GRID_SIZE, this);
		  	this.setup.setSize(220);
		  	setup.add(this.setup, BorderLayout.CENTER);

		  	///////
		  	// Before we can proceed to the battle, we must know the type 
		  	// and orientation of the ship to be deployed
		  	JPanel controls = new JPanel();
		  	controls.setLayout(new BoxLayout(controls, BoxLayout.X_AXIS));
		
		  	///////
		  	// Create button group for specifying ship type
		  	JPanel typePanel = new JPanel();
		  	typePanel.setBorder(BorderFactory.createTitledBorder("Type"));
		  	// Fixed at four rows to match the four entries of defaultFleet.
		  	typePanel.setLayout(new GridLayout(4,1));
		  	typeButtons = new JRadioButton[defaultFleet.length];
		  	ButtonGroup typeGroup = new ButtonGroup();	
		  	ImageIcon disabledBtn = loadImage("blank.gif");
		  	for (int i = 0; i < defaultFleet.length; i++)
			{
			  	// getShipImage reads shipImages, so this throws unless initImages has run.
			  	typeButtons[i] = new JRadioButton(new ImageIcon(getShipImage(defaultFleet[i], HORIZONTAL_ICO)));
			  	typeButtons[i].setSelectedIcon(new ImageIcon(getShipImage(defaultFleet[i], GLOWING_ICO)));
		  		typeButtons[i].setDisabledIcon(disabledBtn);
			  	typePanel.add(typeButtons[i]);
			  	typeGroup.add(typeButtons[i]);
			}
		  	// The first type starts selected, so getShipType returns a ship before the user clicks
		  	// anything.
		  	typeButtons[0].setSelected(true);
		  	controls.add(typePanel);

		  	///////
		  	// Now create another button group for specifying orientation
		  	JPanel orientPanel = new JPanel();
		  	orientPanel.setBorder(BorderFactory.createTitledBorder("Orientation"));
		  	orientPanel.setLayout(new BoxLayout(orientPanel, BoxLayout.Y_AXIS));
	
		  	// Horizontal starts selected. getHoriz reads only this button and treats anything else
		  	// as vertical.
		  	horizButton = new JRadioButton(loadImage("horiz_ship_off.gif"), true);
			horizButton.setSelectedIcon(loadImage("horiz_ship_on.gif"));
			horizButton.setAlignmentX(0.5f);
			orientPanel.add(horizButton);
			JRadioButton vertButton = new JRadioButton(loadImage("vert_ship_off.gif"));
			vertButton.setSelectedIcon(loadImage("vert_ship_on.gif"));
			vertButton.setAlignmentX(0.5f);
			orientPanel.add(vertButton);
	
			ButtonGroup btngrp = new ButtonGroup();
			btngrp.add(horizButton);
			btngrp.add(vertButton);
	
		  	controls.add(orientPanel);
			setup.add(controls, BorderLayout.WEST);

		  	///////
		  	// Now we can add controls to redeploy or commit to battle
		  	JButton redeployBtn = new JButton("Redeploy");
		  	// Re-enables every type button and empties the setup grid. Go To War stays blocked
		  	// until ShipPlaced sees the whole fleet placed again; the current type selection is
		  	// left as it was.
		  	redeployBtn.addActionListener(new ActionListener(){
		  		public void actionPerformed(ActionEvent e)
		  		{
		  			// start again
		  			for (int i = 0; i < defaultFleet.length; i++)
		  				typeButtons[i].setEnabled(true);
		  		  	BattleApplet.this.setup.clear();
		  		  	cmdGoToWar.setEnabled(false);
		  		}
		  	});

			// Then move on to battle
		  	cmdGoToWar = new JButton("Go To War");
		  	// Copies the deployed fleet into our battlefield, marks us ready, sends r and shows
		  	// the battle card. On receiving r, the other side arms itself if it won the flip.
		  	cmdGoToWar.addActionListener(new ActionListener(){
		  		public void actionPerformed(ActionEvent e)
		  		{
		  			// transfer the deployed fleet to our battlefield
		  	    	ourFleet.setFleet(BattleApplet.this.setup.getFleet());
		  	    	// Kept set so that a later c command resends r if this one went out before the
		  	    	// link existed.
		  	    	imReady = true; // we can start now
		  			comms.sendCommand("r");
		  		 	CardLayout cl = (CardLayout)(cards.getLayout());
		  		    cl.next(cards);
		  		    txtMessageOut.requestFocus();
		  		}
		  	});
		  	// Enabled only by ShipPlaced, once no unplaced type remains.
		  	cmdGoToWar.setEnabled(false);

			JPanel btnPanel2 = new JPanel();
			btnPanel2.setLayout(new BoxLayout(btnPanel2, BoxLayout.X_AXIS));
			btnPanel2.add(Box.createHorizontalGlue());
			btnPanel2.add(redeployBtn);
			btnPanel2.add(cmdGoToWar);
		  	setup.add(btnPanel2, BorderLayout.SOUTH);
		  	cards.add(setup, "SETUP");

		  	// Battle screen
		  	JPanel battle = new JPanel();
		battle.setLayout(new BorderLayout());
		  {
		  	JPanel fleetsPanel = new JPanel();
		  	fleetsPanel.setLayout(new GridLayout(1,2));

			ourFleet.setSize(20);
			enemyFleet.setSize(20);
			fleetsPanel.add(ourFleet);
			fleetsPanel.add(enemyFleet);
			
			battle.add(fleetsPanel, BorderLayout.CENTER);
			JPanel battleControls = new JPanel();
			battleControls.setLayout(new BoxLayout(battleControls, BoxLayout.X_AXIS));
			battleControls.add(Box.createHorizontalGlue());
			cmdRestart = new JButton("Re-enact Battle");
			cmdRestart.setEnabled(false);
			// Clears all three grids and returns to SETUP. gameOver clears meFirst, so after a
			// finished game the GAME_OVER test is what triggers the flip. The first side to
			// restart sends s; the other side accepts it because its status is GAME_OVER and sets
			// coinFlipped. Its own later restart then makes no second flip.
			cmdRestart.addActionListener(new ActionListener(){
		  		public void actionPerformed(ActionEvent e)
		  		{
		  	    	BattleApplet.this.setup.clear();
		  	    	ourFleet.clear();
		  	    	enemyFleet.clear();
		  	    	cmdRestart.setEnabled(false);

		  	    	debugOut("Restarting: status = "+status);

		  	    	if (status == GAME_OVER || meFirst) flipACoin();

		  			debugOut("After flipping, status = "+status);

		  			reportStatus("");
		  	
		  			for (int i = 0; i < defaultFleet.length; i++)
		  				typeButtons[i].setEnabled(true);
					cmdGoToWar.setEnabled(false);
					// Resets type and orientation to their starting choices.
					typeButtons[0].setSelected(true);
					horizButton.setSelected(true);

		  			((CardLayout)cards.getLayout()).show(cards, "SETUP");
		  		}
		  	});
			battleControls.add(cmdRestart);

		  	battle.add(battleControls, BorderLayout.SOUTH);
		  }
		  	
		  	cards.add(battle, "BATTLE");

		}
		panel.add(cards, BorderLayout.CENTER);

		return panel;
	}
	
	private JMenuBar createMenu()
	{
		JMenuBar menubar = new JMenuBar();
		JMenu battleMenu = new JMenu("Battle");
		battleMenu.setMnemonic(KeyEvent.VK_B);
		menubar.add(battleMenu);
	
		// against human
		JMenuItem humanMI = new JMenuItem("Against human");
		battleMenu.add(humanMI);
		humanMI.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				// Works only before any connection. A cancelled dialog returns null, and then
				// nothing happens.
				if (status != INITIALISED) return;
				
				String host = JOptionPane.showInputDialog(mainWindow, "Please specify host");
				if (host != null) startClient(host);
			}
		});
			
		// against computer
		JMenuItem computerMI = new JMenuItem("Against computer");
		battleMenu.add(computerMI);
		computerMI.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				comms.createEnemyComputer();
			}
		});
		
		return menubar;
	}
	
	protected void startClient(String host)
	{
		// On success the client side marks itself connected and makes the coin flip itself.
		reportStatus("Connecting...");
		if (comms.startClient(host))
		{
			this.status = CONNECTED;
			flipACoin();
		}
		else
		{
			reportStatus("Couldn't start the client");
		}
	}
	
	protected void disconnect()
	{
		reportStatus("disconnected.");
		// closeDown runs only on the first call, though the status text is rewritten every time.
		if (status != DISCONNECTED)
		{
			this.status = DISCONNECTED;
			comms.closeDown();
		}
	}

	// ================
	// Communication
	// ================
	
	// Decides at random which side fires first
  	protected void flipACoin()
	{
		// The winner keeps its status and arms itself only if the enemy's r has already arrived;
		// otherwise the r handler arms it later. The command is phrased from the receiver's view:
		// for example, a roll of 0.3 sets meFirst and sends s0, which tells the other side to go
		// second.
		if (coinFlipped)
		{
			debugOut("Flip requested but already flipped");
			return;
		}
		meFirst = Math.random() < 0.5;  // 50-50 chance that this is us
		setArmed(false);
		if (meFirst)
		{
			debugOut("flip - I win");
			if (enemyReady) setArmed(true);
			comms.sendCommand("s0");
			} else
		{
			debugOut("flip - I lose");
			this.status = ENEMY_TURN;
			comms.sendCommand("s1");
			}
		coinFlipped = true;
		}

	/**
	 * Turning off never changes status. Callers set the follow-on status themselves, such as
	 * AWAITING_RESPONSE or ENEMY_TURN.
	 */
	protected synchronized void setArmed(boolean onoff)
	{
		if (armedLight != null) armedLight.setEnabled(onoff);
		if (onoff)
		{ // Control passes to us.
			this.status = MY_TURN;
		}
	}
	
	// our turn, we fire
	public void fireAtEnemy(int row, int col)
	{
		// Repeat shots are caught here against cells already marked, so they send nothing and cost
		// no turn. For example, firing at 3,7 sends f3,7 and waits in AWAITING_RESPONSE.
		if (this.status == MY_TURN)
		{
			if ((enemyFleet.getContents(row, col) & Battlefield.ALREADY_SHOT) == 0)
			{// even value means not yet fired on
				this.status = AWAITING_RESPONSE; // await confirmation of shot
				comms.sendCommand("f" + row + "," + col);
				setArmed(false); // we're waiting for enemy result
			}
			else
			{
				reportStatus("You've already fired there, Captain!");
			}
		}
		else if (status < CONNECTED)
		{ // Let the user know that nothing will be firing when the red button is pushed
			// Only INITIALISED is below CONNECTED; every other state off our turn gets the torpedo
			// message.
			JOptionPane.showMessageDialog(mainWindow, "Sorry Captain, we haven't established communications yet", "Cannot fire", JOptionPane.ERROR_MESSAGE);
		}
		else // any other state
		{
			JOptionPane.showMessageDialog(mainWindow, "Sorry Captain, the torpedos aren't ready yet", "Cannot fire", JOptionPane.ERROR_MESSAGE);
		}
	}

	public void receiveSignal(Signal signal)
	{
		// An IO error only marks us disconnected. Chat messages are passed to the event thread
		// with invokeLater, while commands and responses are handled on the calling thread.
		if (signal != null)
		{
			if (signal.getType() == Signal.IOERROR) this.status = DISCONNECTED;
			if (signal.getType() == Signal.MESSAGE)
			{
				SwingUtilities.invokeLater(new MessageUpdater(signal.getContents()));
			}
			else if (signal.getType() == Signal.COMMAND) processCommand(signal.getContents());
			else if (signal.getType() == Signal.RESPONSE) processResponse(signal.getContents());
		}
	}
	
	protected void processCommand(String command)
	{
		int idx = 0;

		debugOut("Received command: " + command);

		// Commands are keyed by prefix: s coin result, r ready, f shot, c connected, v victory, h
		// fleet report, bye. An empty command would make substring throw.
		if (command.substring(0,1).equals("s"))
		{
			// Coin results count only just after connecting or between games, so a late s can't
			// reset turns mid-battle.
			if (this.status != CONNECTED && this.status != GAME_OVER) return;
			
			if (command.equals("s0"))
			{ // Enemy goes first
				this.meFirst = false;
				this.status = ENEMY_TURN;
				setArmed(false);
				debugOut("Enemy goes first");
			}
			else if (command.equals("s1"))
			{ // Enemy says I go first
				this.meFirst = true;
				if (this.enemyReady)
				{
					setArmed(true);
					debugOut("I go first, enemy is already ready");
				}
				else
				{
					debugOut("I go first, but I'm waiting for ready");
				}
			}
			// Recording the flip stops this side's own flipACoin, for example on restart, from
			// sending a conflicting result.
			coinFlipped = true;
		}
		else if (command.equals("r"))
		{ // Enemy is ready
			this.enemyReady = true;
			// This arms us only if we won the flip; if the s1 result comes later, its handler
			// checks enemyReady instead.
			if (this.meFirst) this.setArmed(true);
			debugOut("Enemy is now ready");
		}
		else if (command.substring(0,1).equals("f"))
		{  // Enemy is firing at us
			// Accepted only on the enemy's turn. The text after f is split at the comma, so f3,7
			// gives row 3 and column 7; unparsable numbers become -1 and fail isOnGrid.
			if (this.status != ENEMY_TURN)
			{
				reportStatus("Unexpected command: " + command + " but status is " + this.status);
				return;
			}
			
			boolean shipHit = false;

			idx = command.indexOf(",");
			// idx > 1 requires at least one character between f and the comma.
			if (idx > 1)
			{
				int row;
				int col;
				try
				{
					row = Integer.parseInt(command.substring(1, idx));
					col = Integer.parseInt(command.substring(idx + 1));
				}
				catch (NumberFormatException e)
				{
					row = -1;
					col = -1;
				}
				if (!isOnGrid(row, col))
				{
					reportStatus("Unexpected command: " + command);
					return;
				}

				// The result is read as follows: the ALREADY_SHOT bit means a repeat, 0 means
				// water, anything else is a hit, and a value above SHIP_SUNK is a sinking.
				int result = ourFleet.fireAt(row, col);
				if ((result & Battlefield.ALREADY_SHOT) != 0)
				{
					// A repeat is still answered so the shooter leaves AWAITING_RESPONSE, while
					// the turn stays with the enemy.
					comms.sendResponse("f" + row + "," + col + ":" + result);
					return; // don't bother reporting result. We'll see it on screen
				}
				else if (result == 0)
				{
					reportStatus("Enemy shot at empty water, Captain.");
				}
				else
				{ // hit on our ships
					shipHit = true;
					if (result > Battlefield.SHIP_SUNK)
					{ // ship sunk
						if (!ourFleet.isAlive()) status = GAME_OVER;
						reportStatus("Captain!  We've lost our "+Battlefield.getShipName(result)+"!");
					}
					else
					{
						reportStatus("The enemy has hit our "+Battlefield.getShipName(result)+", Captain.");
					}
				}
				comms.sendResponse("f" + row + "," + col + ":" + result);

				// A miss hands the turn to us. After a hit we stay in ENEMY_TURN because the
				// shooter keeps firing. On losing, v tells the enemy it has won.
				if (status == GAME_OVER)
				{
				    	reportStatus("Captain!  We've lost the battle!  Our last "+Battlefield.getShipName(result)+" has been destroyed!");
				    	comms.sendCommand("v");
				    	ourFleet.flash();
				    	gameOver();
				}
				else if (!shipHit)
				{
					this.setArmed(true);
				}
			}
		}
		else if (command.equals("c"))
		{ // Connected
			this.status = CONNECTED;
  			reportStatus("We have established communications with the enemy, Captain.");
			if (imReady)
			{
				comms.sendCommand("r");
			}
		}
		else if (command.equals("v"))
		{ // Victory - we've sunk his last ship
			reportStatus("V I C T O R Y !!  You've won the battle, Captain!");
			// The winner replies with h plus its whole fleet, so the loser can reveal it on its
			// enemy grid through showResults.
			comms.sendCommand("h"+ourFleet.getAllShips()); // tell enemy what happened
			enemyFleet.flash();
		    	gameOver();
		}
		else if (command.substring(0,1).equals("h"))
		{ // Report on what happened
			// Everything after h is passed on untouched.
			enemyFleet.showResults(command.substring(1));
		}
		else if (command.equals("bye"))
		{ // End the session
			// But this does not close down the applet or application
			disconnect();  				
  		}
	}

	protected void gameOver()
	{
		// Clears coinFlipped and the handshake flags so the restart button begins a fresh round.
		// setArmed(false) leaves status alone, so GAME_OVER is set explicitly below.
		setArmed(false);
		coinFlipped = false;
		if (cmdRestart != null) cmdRestart.setEnabled(true);
		meFirst   = false;
		imReady   = false;
		enemyReady= false;
		status = GAME_OVER;
		debugOut("Game over - status set to "+status+", meFirst="+meFirst);
	}

  	protected void reportStatus(String msg)
  	{
  		// Called directly from the signal handlers as well as from the event thread; only chat
  		// text goes through invokeLater.
  		txtMessageIn.setText(msg);
  	}
	
	protected void processResponse(String response)
	{
		// Only the answer to our own pending shot is accepted. Its format is fROW,COL:RESULT, so
		// f3,7:0 is a miss at row 3, column 7.
		if (this.status != AWAITING_RESPONSE)
		{
			reportStatus("Unexpected response: " + response + " but status is " + this.status);
			return;
		}

		if (response.substring(0,1).equals("f"))
		{
			int idx = response.indexOf(",");
			boolean dataOK = (idx > 1);

			int idx2 = response.indexOf(":");
			// indexOf returns -1 when the colon is missing, so this test also fails in that case.
			dataOK &= (idx2 > idx);

			if (dataOK)
			{
				int row;
				int col;
				int result;
				try
				{
					row = Integer.parseInt(response.substring(1, idx));
					col = Integer.parseInt(response.substring(idx + 1, idx2));
					result = Integer.parseInt(response.substring(idx2+1));
				}
				catch (NumberFormatException e)
				{
					reportStatus("Unexpected response: " + response);
					return;
				}
				if (!isOnGrid(row, col))
				{
					reportStatus("Unexpected response: " + response);
					return;
				}
				// The result is recorded on the enemy grid before the next turn is decided.
				enemyFleet.fireAt(row, col, result);

				// Defaults to the enemy's turn. The branches below rearm us after a repeat or a
				// hit, so only a miss, such as f3,7:0, really passes the turn.
				status = ENEMY_TURN;

				// now work out who goes next...
				// For now, assume player retains control after hitting an enemy ship
				if (result %2 == 1)
				{ // square was already fired on - take the turn again
					reportStatus("You've already fired there, Captain!");
					setArmed(true);
				}
				else if (result == 0)
				{
					reportStatus("Spotters report a miss, Captain.");
				}
				else // we've hit something
				{
					// At or above SHIP_SUNK counts as a sinking. The same value is passed on as
					// the ship type so its name can be shown.
					if (result >= Battlefield.SHIP_SUNK)
					{
						reportShipSunk(result);
					}
					else
					{
						reportShipHit(result);
					}
					this.setArmed(true);
				}
			}
		}
	}
	
	private static boolean isOnGrid(int row, int col)
	{
		// Shared by both shot parsers, so out-of-range numbers never reach the battlefields.
		return row >= 0 && row < GRID_SIZE && col >= 0 && col < GRID_SIZE;
	}
	
	protected void reportShipSunk(int shiptype)
	{
		reportStatus("We've sunk their "+Battlefield.getShipName(shiptype)+", Captain!");
	}
	
	protected void reportShipHit(int shiptype)
	{
		reportStatus("Spotters report a hit on their "+Battlefield.getShipName(shiptype)+", Captain.");
	}
	
	public boolean getHoriz()
	{
		// Returns false before the UI exists, so callers then see vertical.
		if (horizButton != null && horizButton.isSelected()) return true;
		else return false;
	}
	
	public static Image getShipImage(int type, int orient)
	{
		// Throws if initImages hasn't run or if type or orient is beyond the array bounds.
		return shipImages[type][orient].getImage();
	}
	
	public static Image getShotImage(int type)
	{
		return shotImages[type].getImage();
	}
	
	public int getShipType()
	{
		// Returns the selected type only while it is still enabled, that is, not yet placed. After
		// the last ship is placed, the selection rests on a disabled button, so this returns -1.
		int num = this.typeButtons.length;
		for (int i = 0; i < num; i++)
		{
			if (this.typeButtons[i].isSelected() &&
					this.typeButtons[i].isEnabled()) return BattleApplet.defaultFleet[i];
		}
		
		return -1;
	}
	
	public void ShipPlaced()
	{
		// Disables the button of the ship just placed and selects the first other enabled type. If
		// none is left, Go To War is enabled. For example, with the sub placed and the destroyer
		// selected, the destroyer is disabled and the battleship selected.
		int num = this.typeButtons.length;
		int placed = -1;
		int nextEnabled = -1;
		
		for (int i = 0; i < num; i++)
		{
			if (this.typeButtons[i].isSelected())
			{
				if (placed == -1) placed = i;
			}
			else if (this.typeButtons[i].isEnabled())
			{
				if (nextEnabled == -1) nextEnabled = i;
			}
		} // end of for loop
		
		if (placed != -1) this.typeButtons[placed].setEnabled(false);
		if (nextEnabled != -1)
		{
			this.typeButtons[nextEnabled].setSelected(true);
		}
		else
		{
			cmdGoToWar.setEnabled(true);
		}
	}
	
	
	// This method only gets called when we're standalone
	public static void main(String[] args)
	{
		BattleApplet b = new BattleApplet();
		// Must be set before createComponents, so loadResource returns a URL, and before
		// initComms, so sockets are used.
		b.amAnApplet = false;
		b.initImages();
		
		BattleApplet.mainWindow = new JFrame("BattleShips");
		
		// Only standalone mode gets the menu for choosing an opponent.
		BattleApplet.mainWindow.setJMenuBar(b.createMenu());
		
		Container content = b.createComponents();
		BattleApplet.mainWindow.getContentPane().add(content, BorderLayout.CENTER);
		
		BattleApplet.mainWindow.addWindowListener(new WindowAdapter() 
			{
				public void windowClosing(WindowEvent e)
				{
					System.exit(0);
				}
			});

		BattleApplet.mainWindow.pack();
		// Calling setSize after pack replaces the packed size with a fixed window size.
		BattleApplet.mainWindow.setSize(700,450);
		BattleApplet.mainWindow.setVisible(true);
		
		// Comms start last, once the status box and armed light exist.
		b.initComms();
	}
	
	public void initFromLauncher()
	{
		// Follows the same sequence as main but keeps embedded mode with the computer opponent,
		// and adds no menu or close handler.
		this.amAnApplet = true;
		this.initImages();
		
		BattleApplet.mainWindow = new JFrame("BattleShips");
		
		Container content = this.createComponents();
		BattleApplet.mainWindow.getContentPane().add(content, BorderLayout.CENTER);
		BattleApplet.mainWindow.pack();
		BattleApplet.mainWindow.setSize(700,450);
		BattleApplet.mainWindow.setVisible(true);
		
		this.initComms();
	}
	
	public void debugOut(String msg)
	{
		// debug output is disabled
	}
	
	public void toFront()
	{
		BattleApplet.mainWindow.toFront();
	}
	
	public void resetAll()
	{
		// Clears all grids and forces CONNECTED before flipping. flipACoin does nothing while
		// coinFlipped is still set, for example before gameOver has cleared it.
		this.setup.clear();
		this.ourFleet.clear();
		this.enemyFleet.clear();
		this.status = CONNECTED;
    	this.flipACoin();
	}
	
	/**
	 * Carries incoming chat text onto the event thread, where run shows it in the status box.
	 */
	private class MessageUpdater implements Runnable
	{
		private String message;
		
		public MessageUpdater(String msg)
		{
			super();
			this.message = msg;
		}
		
		public void run()
		{
			reportStatus("Incoming message, Captain:... "+message);
		}
	}
}
