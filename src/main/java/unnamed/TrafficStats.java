package unnamed;

/** Running totals of the bytes sent and received. */
public final class TrafficStats {

  private static long sent;

  private static long received;

  public static synchronized void addSent(int bytes) {
    sent += bytes;
  }

  public static synchronized void addReceived(int bytes) {
    received += bytes;
  }
}
