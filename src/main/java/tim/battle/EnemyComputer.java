package tim.battle;

// A computer opponent that places its fleet at random and fires on its own
// thread whenever it's its turn.
public class EnemyComputer extends BattleApplet implements SignalReceiver, Runnable {
  /**
   * Recorded just before each shot so that reportShipHit can take the hit square from it.
   */
  private int lastShotX;
  private int lastShotY;
  /**
   * -1 means no ship is being followed, so run fires at random. Only lastHitX is tested for this.
   */
  private int lastHitX = -1;
  private int lastHitY = -1;
  /**
   * Search direction: 0 right, 1 left, 2 down, 3 up. Values of 4 or more end the search.
   */
  private int currDirn = -1;
  /**
   * When true the search tries the row (0, 1) before the column (2, 3).
   */
  private boolean hFirst = true;

  public EnemyComputer(boolean anApplet) {
    super();
    amAnApplet = anApplet;
    // Comms must exist before sendReadyCommand. The fleet is placed before "r" is sent, and the
    // firing thread starts last.
    initComms();
    placeRandomShips();
    sendReadyCommand();
    startListening();
  }
  

  protected void initComms() {
    if (amAnApplet) {
      comms = new BSAppletComms(this);
      status = CONNECTED;
    } else {
      comms = new BSSocketComms(this);
      startClient("localhost");
    }
  }
  
  public BSAppletComms getComms() {
    // Returns null unless this runs as an applet.
    return (amAnApplet ? ((BSAppletComms)comms) : null);
  }

  // Place ships randomly on field.
  private void placeRandomShips() {
    int fieldSize = ourFleet.getFieldSize();
    try {Thread.sleep(1000);} catch (InterruptedException e) {}
    for (int i = 0; i < defaultFleet.length; i++) {
      int shipType = defaultFleet[i];
      boolean placed = false;
      // Retries random positions until placeShip accepts one. This never ends if no position is
      // ever accepted.
      while (placed == false) {
        int fieldx = (int)(Math.random() * fieldSize);
        int fieldy = (int)(Math.random() * fieldSize);
        boolean horiz = (Math.random() < 0.5);
        placed = ourFleet.placeShip(shipType, fieldx, fieldy, horiz);
      }
    }
    reportStatus("Fleet placed: " + ourFleet.getAllShips());
  }
  
  private void sendReadyCommand() {
    comms.sendCommand("r");
  }
  
  // The enemy computer listens in the regular operation of the BattleApplet
  // class, but then they need to fire.
  // This starts a thread for the EnemyComputer to fire shots.
  private void startListening() {
    new Thread(this).start();
  }
  
  // Start again with a new game (should only be called when connected but not
  // playing).
  private void restart() {
    ourFleet.clear();
    enemyFleet.clear();
    lastHitX = -1;
    lastHitY = -1;
    currDirn = -1;
    imReady = false;
    enemyReady = false;
    
    placeRandomShips();
    sendReadyCommand();
  }
  
  // Override to add responses to restart.
  protected void processCommand(String command) {
    // Commands must be non-empty, because substring(0,1) throws on an empty string. On "s" the new
    // fleet is placed and "r" is sent before the base class handles the command.
    if (command.substring(0,1).equals("s"))
      restart();
    super.processCommand(command);
  }
  
  // Don't care about the status here (for now).
  protected void reportStatus(String status) {}
  
  // Fire at the enemy whenever it's our turn, until disconnected.
  public void run() {
    int fieldx;
    int fieldy;
    int contents;
    reportStatus("EC run thread started");
    // Status is polled every two seconds, so a change is noticed only after the current sleep.
    while (status != DISCONNECTED) {
      if (status == MY_TURN) {
        reportStatus("my turn...");
        if (lastHitX == -1) {
          // Fire randomly.
          reportStatus("Firing at random");
          int count = 0;
          // Only squares holding 0 are fired at. If none are left on the field, this loop never
          // ends.
          do {
            count++;
            // Coordinates here assume a 10x10 field. For the first 39 tries x+y is even. For
            // example, y=3 gives x in 1, 3, 5, 7 or 9.
            fieldy = (int)(Math.random() * 10);
            // Checkerboard pattern for the first tries, then any square.
            if (count < 40)
              fieldx = ((int)(Math.random() * 5) * 2) + (fieldy % 2);
            else
              fieldx = (int)(Math.random() * 10);
            contents = enemyFleet.getContents(fieldx, fieldy);
          } while (contents != Battlefield.EMPTY_SQUARE);
        } else {
          fieldx = lastHitX;
          fieldy = lastHitY;
          // Go right from the last hit until no more hits are found,
          // or a miss is found.
          if (currDirn == 0) {
            reportStatus("Going right from " + lastHitX + ", " + lastHitY);
            // Steps past squares above 1 (recorded hits) and stops at the first square that is off
            // the field (-1), a miss (1) or untouched (0). Only an untouched square is fired at.
            // Otherwise the next direction is tried.
            do {
              fieldx++;
              contents = enemyFleet.getContents(fieldx, fieldy);
            } while ((contents != Battlefield.OUT_OF_BOUNDS) &&
                (contents > 1));
            // Blocked: go left.
            if (contents != Battlefield.EMPTY_SQUARE) {
              currDirn++;
            }
          }
          // These are chained ifs, not else-ifs, so a blocked direction falls through to the next
          // one and a shot is still taken in the same turn.
          if (currDirn == 1) {
            reportStatus("Going left from " + lastHitX + ", " + lastHitY);
            fieldx = lastHitX;
            fieldy = lastHitY;
            do {
              fieldx--;
              contents = enemyFleet.getContents(fieldx, fieldy);
            } while ((contents != Battlefield.OUT_OF_BOUNDS) &&
                (contents > 1));
            // Blocked: go down if horizontal was tried first.
            if (contents != Battlefield.EMPTY_SQUARE) {
              if (hFirst)
                currDirn++;
              // Otherwise both axes have been tried, so give up.
              else
                lastHitX = -1;
            }
          }
          // Go down from the last thing we found.
          if (currDirn == 2) {
            reportStatus("Going down from " + lastHitX + ", " + lastHitY);
            fieldx = lastHitX;
            fieldy = lastHitY;
            do {
              fieldy++;
              contents = enemyFleet.getContents(fieldx, fieldy);
            } while ((contents != Battlefield.OUT_OF_BOUNDS) &&
                (contents > 1));
            // Carry on up.
            if (contents != Battlefield.EMPTY_SQUARE) {
              currDirn++;
            }
          }
          // Work upwards from the last hit.
          if (currDirn == 3) {
            reportStatus("Going up from " + lastHitX + ", " + lastHitY);
            fieldx = lastHitX;
            fieldy = lastHitY;
            do {
              fieldy--;
              contents = enemyFleet.getContents(fieldx, fieldy);
            } while ((contents != Battlefield.OUT_OF_BOUNDS) &&
                (contents > 1));
            // Blocked: give up if horizontal was already tried.
            if (contents != Battlefield.EMPTY_SQUARE) {
              if (hFirst)
                currDirn++;
              // Otherwise try horizontal next.
              else
                currDirn = 0;
            }
          }
          // Clean up.
          if (currDirn >= 4)
            lastHitX = -1;
        }
        lastShotX = fieldx;
        lastShotY = fieldy;
        // Fire...
        fireAtEnemy(fieldx, fieldy);
      }
      // Pause between checks so the loop does not spin while it waits for its turn.
      try {
        Thread.sleep(2000);
      } catch (InterruptedException e) {}
    }
    reportStatus("EC run thread ended");
  }

  // A ship has sunk, so stop following its string of hits.
  protected void reportShipSunk(int shipType) {
    // Only lastHitX is reset. run and reportShipHit test only that field.
    lastHitX = -1;
  }
  
  // Remember the first hit so we can hit the next few squares.
  protected void reportShipHit(int shipType) {
    // Only the first hit of a run sets the anchor. Later hits along the line leave it in place,
    // and the walk skips over them because their contents are above 1.
    if (lastHitX == -1) {
      lastHitX = lastShotX;
      lastHitY = lastShotY;
      hFirst = (Math.random() < 0.5);
      if (hFirst)
        currDirn = 0;
      else
        currDirn = 2;
    }
  }

  // Quit.
  protected void disconnect() {
    reportStatus("EC disconnected.");
    // The guard means closeDown runs at most once, however often this is called.
    if (status != DISCONNECTED) {
      status = DISCONNECTED;
      comms.closeDown();
    }
  }
  
  // Debug output is ignored.
  public void debugOut(String out) {}
}
