package tim.battle;

import java.util.StringTokenizer;

// A ship.
public class Ship {
  private int shipType;
  private int numAlive;
  private boolean isHoriz;
  private int x;
  private int y;
  
  // Constructor.
  public Ship(int type, boolean horiz, int xsq, int ysq) {
    shipType = type;
    numAlive = Battlefield.getShipLength(shipType);
    isHoriz = horiz;
    x = xsq;
    y = ysq;
  }
  
  // Alternative constructor, as taken from toString().
  // Must initialise all to something!!
  public Ship(String shipDesc) {
    // On any parse failure the ship is left with numAlive 0, so isAlive is false. Fields parsed
    // before the failure keep their values.
    y = -1; x = -1; shipType = -1; isHoriz = true; numAlive = 0;
    // Define the tokenizer and extract all the numbers and stuff...
    StringTokenizer t = new StringTokenizer(shipDesc);
    try {
      shipType = Integer.parseInt(t.nextToken());
      x = Integer.parseInt(t.nextToken());
      y = Integer.parseInt(t.nextToken());
      // Any token other than "H" means vertical.
      isHoriz = (t.nextToken()).equals("H");
      numAlive = Battlefield.getShipLength(shipType);
    } catch (Exception ex) {
      // Can't throw anything.
    }
  }
  
  // Simple properties that people might want to access.
  public int getType() { return shipType; }
  public boolean getHoriz() { return isHoriz; }
  public boolean isAlive() {
    return numAlive > 0;
  }
  public void hit() {
    // Never drops below zero, so extra hits have no effect.
    if (numAlive > 0)
      --numAlive;
  }
  
  // Get the x and y positions of the "start" square.
  public int getX() {return x;}
  public int getY() {return y;}

  /**
  * The main reason for creating this method was to make life easier
  * for classes wanting to iterate through the battlefield and find if any
  * of its ships were on a square.
  * @param xsq The x value of the square to check.
  * @param ysq The y value of the square to check.
  * @return True if this ship is covering this square; False if not.
  */
  public boolean isCovering(int xsq, int ysq) {
    int len = Battlefield.getShipLength(shipType);
    if (isHoriz) {
      // Covers len squares from the start square. For example, a horizontal ship at (2,5) of
      // length 3 covers x 2 to 4 on row 5.
      if ((xsq >= getX()) &&
          (xsq < getX() + len) &&
          (ysq == getY()))
        return true;
      else
        return false;
    } else {
      if ((ysq >= getY()) &&
          (ysq < getY() + len) &&
          (xsq == getX()))
        return true;
      else
        return false;
    }
  }

  // Convert this ship to a string.
  public String toString() {
    // Produces "type x y H|V", the format the String constructor parses.
    return (getType() + " " + getX() + " " + getY() + " " +
        (getHoriz() ? "H" : "V"));
  }
}
