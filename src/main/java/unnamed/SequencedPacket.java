package unnamed;

/**
 * A packet that carries a sequence, stamped by SocksSession.send (2, 3, ... a connection); a reply
 * carries the sequence of the request that it answers.
 */
public abstract class SequencedPacket extends Packet {

  public int sequence;
}
