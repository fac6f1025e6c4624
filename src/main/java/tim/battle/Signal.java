package tim.battle;

// Handy little class to hold a communications signal - basically some strings
// tagged with a type.
public class Signal {
  private int signalType;
  private String signalContents;
  
  // Some handy little constants for the receiver to use.
  public static final int IOERROR = -1;
  public static final int MESSAGE = 0;
  public static final int COMMAND = 1;
  public static final int RESPONSE = 2;
  
  public Signal(int type, String contents) {
    // The type is not checked against the constants. A null contents throws NullPointerException.
    signalType = type;
    signalContents = new String(contents);
  }
  
  public int getType() { return signalType; }
  public String getContents() { return signalContents; }
}
