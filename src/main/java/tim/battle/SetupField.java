package tim.battle;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

// Special case of Battlefield using MouseListener.
public class SetupField extends Battlefield {
  private int lastX = -1;
  private int lastY = -1;

  /**
   * Simple constructor: set a few parameters and attach the mouse listener.
   * @param numsquares The length of each side of the grid.
   * @param parent The parent object, so that you can communicate upwards.
   */
  public SetupField(int numsquares, BattleApplet parent) {
    super(numsquares, parent);
    showFleet = true;
    
    SetupListener thisListener = new SetupListener();
    addMouseListener(thisListener);
    addMouseMotionListener(thisListener);
  }
  
  // Capture mouse clicks and communicate the ship placement, if necessary.
  public class SetupListener extends MouseInputAdapter {
    private int pressX = -1;
    private int pressY = -1;

    // Handle a mouse movement, and make sure our markers are different.
    public void mouseMoved(MouseEvent e) {
      // Just fix the last x,y.
      handleMove(e.getX(),e.getY());
    }
    public void mouseDragged(MouseEvent e) {
      // Just fix the last x,y.
      handleMove(e.getX(),e.getY());
    }
    public void mousePressed(MouseEvent e) {
      // A click counts only if the pointer is on the same square at press and at release, so
      // dragging to another square cancels it.
      pressX = lastX;
      pressY = lastY;
    }
    public void mouseReleased(MouseEvent e) {
      if ((pressX == lastX) && (pressY == lastY))
        handleClick();
    }
  }
  
  // Handle a click on the board.
  private void handleClick() {
    // If it's still outside the limits, don't do anything.
    if ((lastX < 0) || (lastY < 0))
      return;
    int shipToPlace = parent.getShipType();
    if (shipToPlace < 0)
      return;
    // Try to place the new ship.
    boolean shipOk = placeShip(shipToPlace, lastX, lastY, parent.getHoriz());
    // Redraws five squares right and down from the clicked square, plus a 10-pixel margin.
    repaint(new Rectangle(begX + (sqStep * lastX) - 10, begY +
        (sqStep * lastY) - 10, sqStep * 5 + 20, sqStep * 5 + 20));
    if (shipOk) {
      // Acknowledge that this ship has been placed.
      lastY = -1;
      lastX = -1;
      parent.ShipPlaced();
    }
  }
  
  // Find our good friend (x,y), forcing it to stay on the field. Also
  // repaint if necessary.
  private void handleMove(int xcorner, int ycorner) {
    int oldx = lastX;
    int oldy = lastY;
    // Set it first to wrong values so it's easy to tell we're off the board.
    lastY = -1;
    lastX = -1;
    // Check values of x, y.
    if ((xcorner > begX) && (ycorner > begY) &&
        (xcorner < begX + (fieldSize * sqStep)) &&
        (ycorner < begY + (fieldSize * sqStep))) {
      // Calculate location to place ship.
      lastX = (xcorner - begX) / sqStep;
      lastY = (ycorner - begY) / sqStep;
    }
    // It might still be off the edge (in which case the ship won't fit).
    int offset = getShipLength(parent.getShipType());
    // Keeps the whole ship on the field. For example, with fieldSize 10 and a horizontal ship of
    // length 3, column 9 becomes 7. An off-field -1 normally stays -1.
    if (parent.getHoriz()) {
      if (lastX + offset > fieldSize)
        lastX = fieldSize - offset;
    } else {
      if (lastY + offset > fieldSize)
        lastY = fieldSize - offset;
    }
    // We have lastX,Y and oldx,y - paint over all these fields.
    int pntx = lastX;
    int pnty = lastY;
    int pntw = oldx;
    int pnth = oldy;
    // The dirty rectangle spans the old and new squares plus five more. For example, old x 2 and
    // new x 4 give a width of 7 squares.
    if (oldx < lastX) {
      pntx = oldx;
      pntw = lastX;
    }
    if (oldy < lastY) {
      pnty = oldy;
      pnth = lastY;
    }
    pntw+=5;
    pnth+=5;
    // Only repaint if necessary.
    if ((lastX != oldx) || (lastY != oldy))
      repaint(new Rectangle(begX + (sqStep * pntx) - 10,
                          begY + (sqStep * pnty) - 10,
                          sqStep * (pntw - pntx) + 20,
                          sqStep * (pnth - pnty) + 20));
  }

  /**
   * Display this field in a presentable format, with the outline of the
   * ship about to be placed.
   * @param g The graphics context on which to draw all the stuff.
   */
  public void paintComponent(Graphics g) {
    super.paintComponent(g);

    // Draw the placement cursor.
    if ((lastX >= 0) && (lastY >= 0)) {
      int shipLen = getShipLength(parent.getShipType());
      boolean horz = parent.getHoriz();
      // Draw the fullsize rect.
      if (shipLen > 0) {
        g.setColor(Color.red);
        int lenX = sqStep;
        int lenY = sqStep;
        if (horz) {
          lenX *= shipLen;
        } else {
          lenY *= shipLen;
        }
        g.drawRect((begX + (lastX * sqStep)),
                   (begY + (lastY * sqStep)),
                   lenX, lenY);
      }
    }
  }
}
