package tim.battle;

// Definition of something that gets informed when a signal arrives.
public interface SignalReceiver {
  // Handle an incoming signal.
  public void receiveSignal(Signal sig);
}
