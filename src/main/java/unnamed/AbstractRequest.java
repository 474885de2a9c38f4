package unnamed;

/**
 * Something sent to the server. One that needs a reply waits in the Dispatcher, which hands it the
 * received packets until it is done.
 */
public abstract class AbstractRequest {

  /** Read by those who wait for the request. */
  public volatile boolean done;

  protected AbstractRequest(boolean done) {
    this.done = done;
  }

  public abstract void execute();

  /** True when the packet belongs to this request. */
  public abstract boolean accepts(Packet packet);

  /** True when the first packet accepted ends the request. */
  public abstract boolean isSingle();

  public abstract boolean needsReply();
}
