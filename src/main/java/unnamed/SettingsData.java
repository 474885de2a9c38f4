package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Sends the entries of a settings array as a 21/2 packet: the word 3130, then each entry that is
 * set as a text field whose type is its index, little-endian as SettingsForm writes its own. Done
 * when the reply that carries its sequence arrives.
 */
public final class SettingsData extends AbstractRequest {

  private final TypedPacket packet;

  public SettingsData(String[] values) {
    super(false);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    ByteUtil.writeField(stream, 3130, false);
    for (int i = 0; i < values.length; ++i) {
      if (values[i] != null) {
        ByteUtil.writeText(i, stream, values[i], false);
      }
    }
    this.packet = new TypedPacket(21, 2, stream.toByteArray());
  }

  public void execute() {
    Dispatcher.send(packet);
  }

  public boolean accepts(Packet reply) {
    return reply instanceof TypedPacket && ((TypedPacket) reply).sequence == packet.sequence;
  }

  public boolean isSingle() {
    return true;
  }

  public boolean needsReply() {
    return true;
  }
}
