package unnamed;

/**
 * A kind-2 frame whose body is the family (2 bytes), the subtype (2), flags (2, zero), the
 * sequence (4) and the data.
 */
public final class TypedPacket extends SequencedPacket {

  public final int family;

  public final int subtype;

  public final byte[] data;

  public TypedPacket(int family, int subtype, byte[] data) {
    this.family = family;
    this.subtype = subtype;
    this.data = data;
  }

  public byte[] toBytes() {
    byte[] frame = new byte[16 + data.length];
    ByteUtil.writeByte(frame, 0, 42);
    ByteUtil.writeByte(frame, 1, 2);
    ByteUtil.writeShort(frame, 2, Dispatcher.nextId());
    ByteUtil.writeShort(frame, 4, frame.length - 6);
    ByteUtil.writeShort(frame, 6, family);
    ByteUtil.writeShort(frame, 8, subtype);
    ByteUtil.putLong(frame, 12, sequence);
    System.arraycopy(data, 0, frame, 16, data.length);
    return frame;
  }

  /** Reads a received kind-2 frame back. */
  public static TypedPacket parse(byte[] frame) {
    byte[] data = new byte[frame.length - 16];
    System.arraycopy(frame, 16, data, 0, data.length);
    TypedPacket packet = new TypedPacket(ByteUtil.readShort(frame, 6), ByteUtil.readShort(frame, 8), data);
    packet.sequence = (ByteUtil.readShort(frame, 12) << 16) | ByteUtil.readShort(frame, 14);
    return packet;
  }
}
