package unnamed;

import java.util.Vector;

/** A connection to the server whose thread queues the whole frames that it receives. */
public abstract class PacketWorker implements Runnable {

  protected volatile boolean stopped = true;

  /** Received frames, each a byte[] with its header. */
  protected Vector queue = new Vector();

  protected Thread thread;

  public abstract void connect(String address);

  public abstract void disconnect();

  public abstract void send(Packet packet);
}
