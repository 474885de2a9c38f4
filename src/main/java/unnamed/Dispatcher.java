package unnamed;

import java.util.Vector;

/**
 * Holds the one session to the server. Its own thread reads the frames that the session queues
 * and hands each packet to the requests that wait for a reply.
 */
public final class Dispatcher implements Runnable {

  private static final Dispatcher instance = new Dispatcher();

  private static final SocksSession session = new SocksSession();

  /** Requests that need a reply and are not done yet. */
  private static final Vector waiting = new Vector();

  private static Thread thread;

  private static boolean woken;

  private static int frameId;

  private int sessionId;

  public static Dispatcher getInstance() {
    return instance;
  }

  public int getSessionId() {
    return sessionId;
  }

  public void setSessionId(int sessionId) {
    this.sessionId = sessionId;
  }

  public static int getClientId() {
    return Settings.getInt(2);
  }

  public static synchronized int nextId() {
    frameId = (frameId + 1) & 0xFFFF;
    return frameId;
  }

  /** Connects to the server at setting 1 and sends the sign-on requests. */
  public static void connect() throws ProxyException {
    session.connect(Settings.getString(1));
    Request.sendForMode(0);
    Request.sendForMode(1);
    send(new Request(Request.buildStatus()));
  }

  /** Sends the empty channel-4 message when a session runs, then closes the session. */
  public static void disconnect() {
    if (!session.stopped) {
      send(new ProxyMessage());
    }
    session.disconnect();
  }

  /** Fails with 123 when no session is connected. */
  public static void send(Packet packet) {
    session.send(packet);
  }

  /**
   * A request that needs a reply waits here from before it is executed, so that a quick reply is
   * not lost; any other is done once executed.
   */
  public static void send(AbstractRequest request) throws ProxyException {
    if (request.needsReply()) {
      waiting.addElement(request);
    }
    request.execute();
    if (!request.needsReply()) {
      request.done = true;
    }
  }

  public static void report(ProxyException e) {
    ProxyException.handle(e);
  }

  /** Has the dispatcher's thread take the frames that the session queued. */
  public static void wake() {
    synchronized (instance) {
      if (thread == null) {
        thread = new Thread(instance);
        thread.start();
      }
      woken = true;
      instance.notify();
    }
  }

  public void run() {
    while (true) {
      synchronized (this) {
        while (!woken) {
          try {
            wait();
          } catch (InterruptedException e) {
            return;
          }
        }
        woken = false;
      }
      byte[] frame;
      while ((frame = takeFrame()) != null) {
        try {
          int kind = ByteUtil.readByte(frame, 1);
          if (kind == 4) {
            deliver(ProxyMessage.parse(frame, 0, frame.length));
          } else if (kind == 2) {
            deliver(TypedPacket.parse(frame));
          }
        } catch (ProxyException e) {
          report(e);
        }
      }
      // When the session has stopped, no reply comes any more: the waiters see the end.
      if (session.stopped) {
        for (int i = waiting.size() - 1; i >= 0; --i) {
          ((AbstractRequest) waiting.elementAt(i)).done = true;
          waiting.removeElementAt(i);
        }
      }
    }
  }

  private static byte[] takeFrame() {
    synchronized (session.queue) {
      if (session.queue.isEmpty()) {
        return null;
      }
      byte[] frame = (byte[]) session.queue.elementAt(0);
      session.queue.removeElementAt(0);
      return frame;
    }
  }

  private static void deliver(Packet packet) {
    for (int i = waiting.size() - 1; i >= 0; --i) {
      AbstractRequest request = (AbstractRequest) waiting.elementAt(i);
      if (request.accepts(packet) && request.isSingle()) {
        request.done = true;
        waiting.removeElementAt(i);
      }
    }
  }
}
