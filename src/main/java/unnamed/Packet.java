package unnamed;

/** A frame to the server: 42, the kind, a 2-byte id, a 2-byte body length and the body. */
public abstract class Packet {

  public abstract byte[] toBytes();
}
