package tim.battle;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

// Extension to Battlefield that maintains a fleet of objects and tracks
// hits vs misses.
public class OFBattlefield extends Battlefield {
  /**
   * Simple constructor: set a few parameters.
   * @param numsquares The length of each side of the grid.
   * @param parent The parent object, so that you can communicate upwards.
   */
  public OFBattlefield(int numsquares, BattleApplet parent) {
    super(numsquares, parent);
    showFleet = true;
  }
  
  /**
   * Fire a shot at this grid at the specified location. If this was
   * previously a miss or a hit, the call is ignored.
   * @param xsq Column reference of the square to check.
   * @param ysq Row reference of the square to check.
   * @return -1 if the square is off the field. For a repeat shot, the
   * square's current contents. Otherwise the square's contents before the
   * shot, plus 100 if a ship was sunk.
   */
  public int fireAt(int xsq, int ysq) {
    // Contents encoding: odd means shot at, and values above 1 mean a ship is there. For example,
    // 2 becomes 3 once it is hit.
    int existingContents = getContents(xsq, ysq);
    // Is this off the field?
    if (existingContents == OUT_OF_BOUNDS)
      return existingContents;
    // Is this a repeat shot?
    if ((existingContents % 2) == 1)
      return existingContents;
    // Mark this square as shot at.
    addToSquare(xsq, ysq, ALREADY_SHOT);
    // OK. Any ships on the square? Did any sink?
    if (existingContents != EMPTY_SQUARE) {
      // Every ship covering the square is hit. Each one that sinks adds 100, so a sunk ship on
      // contents 2 returns 102.
      int count = fleet.size();
      for (int p = 0; p < count; p++) {
        Ship atPos = fleet.elementAt(p);
        if (atPos.isCovering(xsq, ysq)) {
          atPos.hit();
          if (atPos.isAlive() == false)
            existingContents += SHIP_SUNK;
        }
      }
    }
    // For applet's visual feedback.
    repaint(new Rectangle(begX + (sqStep * xsq) - 10, begY +
        (sqStep * ysq) - 10, sqStep + 20, sqStep + 20));
    return existingContents;
  }

  // Check whether any ship in the fleet is still alive.
  public boolean isAlive() {
    // An empty fleet counts as not alive.
    int count = fleet.size();
    for (int i = 0; i < count; i++) {
      if (fleet.elementAt(i).isAlive())
        return true;
    }
    return false;
  }
  
  // This function sets the ships on this field equivalent to a previous
  // field or a new file (i.e. not for the placing of new ships through
  // the GUI).
  public void setFleet(Vector<Ship> newFleet) {
    boolean ok = true;
    fleet.removeAllElements();
    try {
      for (int i = 0; (i < newFleet.size()) && ok; i++) {
        Ship nextShip = newFleet.elementAt(i);
        // The result of placeShip is ignored. ok turns false only when a ClassCastException is
        // thrown.
        placeShip(nextShip.getType(), nextShip.getX(), nextShip.getY(),
                  nextShip.getHoriz());
      }
    } catch (ClassCastException e) {
      // Something in the vector wasn't a ship.
      ok = false;
    }
    // On failure, wipe the entire fleet.
    if (ok == false) {
      fleet.removeAllElements();
    }
  }
  
  /**
   * Display this field in a presentable format. Place hits and misses on the
   * relevant squares.
   * @param g The graphics context on which to draw all the stuff.
   */
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    int totalContents = 0;
    // Draw in hits and misses.
    for (int i = 0; i < fieldSize; i++) {
      for (int j = 0; j < fieldSize; j++) {
        totalContents = getContents(i, j);
        if ((totalContents & ALREADY_SHOT) > 0) {
          // Shot squares: 1 is drawn as a miss, and odd values above 1 are drawn as a hit.
          if (totalContents > 1) {
            g.drawImage(boom_img, begX + (i * sqStep),
                       begY + (j * sqStep), sqStep, sqStep, this);
          } else {
            g.drawImage(miss_img, begX + (i * sqStep),
                       begY + (j * sqStep), sqStep, sqStep, this);
          }
        }
      }
    }
  }
}
