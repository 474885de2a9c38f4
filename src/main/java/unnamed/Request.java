/*
 * Builds binary packets and wraps each in a request that, when executed, hands its packet to
 * Dispatcher and waits for nothing back. The static builders read configuration through Settings:
 * a list of 16-byte blocks chosen by flags and a mode value, an authentication packet patched into
 * a static template, a status packet, a session-bound request carrying one code byte, and a
 * length-prefixed UTF-8 text. buildAuth and buildStatus change their static arrays in place and
 * pass those same arrays to TypedPacket. The send helpers build a packet and dispatch it
 * immediately.
 */
package unnamed;

import java.util.Vector;

public final class Request extends AbstractRequest {

  /**
   * Sent unchanged by execute; null when sendForMode gets a mode other than 0 or 1.
   */
  private Packet request;

  private static byte[] authTemplate = new byte[]{0, 6, 0, 4, 17, 0, 0, 0, 0, 12, 0, 37, -64, -88, 0, 1, 0, 0, -34, -83, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 80, 0, 0, 0, 3, -1, -1, -1, -2, 0, 1, 0, 0, -1, -1, -1, -2, 0, 0};
  private static byte[] statusTemplate = new byte[]{0, 0, 0, 0, 0, 11, 31, 64, 3, -25, 3, -25, 0, 0, 0, 0};
  private static final byte[] prefix = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1};

  public Request(Packet request) {
    super(false);
    this.request = request;
  }

  /**
   * Mode 0 sends the block list and mode 1 the auth packet, whose id is the client id ORed with
   * bit 28. Any other mode leaves packet null and still dispatches a Request wrapping it.
   */
  public static void sendForMode(int mode) throws ProxyException {
    TypedPacket packet = null;
    switch (mode) {
    case 0:
      packet = buildServiceList();
      break;
    case 1:
      packet = buildAuth(0x10000000 | Dispatcher.getClientId());
    }

    Dispatcher.send(new Request(packet));
  }

  public static void sendCode(byte code) throws ProxyException {
    Dispatcher.send(new Request(buildRequest(code)));
  }

  public final void execute() {
    Dispatcher.send(this.request);
  }

  /**
   * Claims no incoming packet and expects no reply, so nothing is routed back to this request.
   */
  public final boolean accepts(Packet packet) {
    return false;
  }

  public final boolean isSingle() {
    return true;
  }

  public final boolean needsReply() {
    return false;
  }

  public static TypedPacket buildServiceList() {
    Vector blocks = new Vector();
    blocks.addElement(Block.initA);
    blocks.addElement(Block.initB);
    // Blocks are appended in a fixed order: both init blocks, the optional extra block, the mode
    // blocks, the trailer, the optional blocks, the closing block, and a count block when setting
    // 88 is positive.
    if (Settings.getFlag(156)) {
      blocks.addElement(Block.extraBlock);
    }

    // Modes 0 and 14 add no block here; any mode not listed adds both default blocks.
    switch (Settings.getInt(96)) {
    case 0:
    case 14:
      break;
    case 1:
      blocks.addElement(Block.modeOne);
      break;
    case 4:
      blocks.addElement(Block.modeFour);
      break;
    case 5:
      blocks.addElement(Block.modeFive);
      break;
    case 13:
      blocks.addElement(Block.modeThirteen);
      break;
    case 15:
      blocks.addElement(Block.modeFifteen);
      break;
    case 16:
      blocks.addElement(Block.modeSixteen);
      break;
    case 17:
      blocks.addElement(Block.modeSeventeen);
      break;
    case 46:
      blocks.addElement(Block.modeFortySix);
      break;
    default:
      blocks.addElement(Block.defaultA);
      blocks.addElement(Block.defaultB);
    }

    blocks.addElement(Block.trailer);
    if (!Settings.getFlag(133)) {
      blocks.addElement(Block.optionalBlock);
    }

    Block optionalBlock = BlockFactory.create(Settings.getInt(92));
    if (optionalBlock != null) {
      blocks.addElement(optionalBlock);
    }

    blocks.addElement(Block.closing);
    if (Settings.getInt(88) > 0) {
      blocks.addElement(Block.countBlock);
    }

    // 4-byte header (tag 5, byte length) followed by 16 bytes per block
    int count = blocks.size();
    byte[] data = new byte[(count << 4) + 4];
    data[0] = 0;
    data[1] = 5;
    // The byte length is split big-endian. With 5 blocks the length is 80, so data is 84 bytes,
    // data[2] is 0 and data[3] is 80. Sixteen or more blocks carry into data[2].
    data[2] = (byte) ((count << 4) / 256);
    data[3] = (byte) ((count << 4) % 256);

    for (int i = 0; i < count; ++i) {
      // Copies exactly 16 bytes from each block's toBytes, to offset 4 + 16 × i just after the
      // header.
      System.arraycopy(((Block) blocks.elementAt(i)).toBytes(), 0, data, (i << 4) + 4, 16);
    }

    return new TypedPacket(2, 4, data);
  }

  public static TypedPacket buildAuth(long id) {
    long word1 = -2L;
    long word2 = 65536L;
    long word3 = -2L;
    int size = 8;
    // Modes not listed keep the defaults above, including size 8.
    switch (Settings.getInt(96)) {
    case 0:
      word1 = -908058390L;
      word2 = -253173019L;
      word3 = -219484639L;
      size = 9;
      break;
    case 1:
      word1 = -1L;
      word2 = 1291845696L;
      word3 = 0L;
      size = 9;
      break;
    case 4:
      word1 = 134219008L;
      word2 = 14L;
      word3 = 15L;
      size = 11;
      break;
    case 5:
      word1 = 9010L;
      word2 = 14L;
      word3 = 15L;
      size = 11;
      break;
    case 13:
      word1 = -908058390L;
      word2 = -253173019L;
      word3 = -219484639L;
      size = 9;
      break;
    case 14:
      word1 = 1000922031L;
      word2 = 1005278067L;
      word3 = 1005277794L;
      size = 2;
      break;
    case 15:
      word1 = 0L;
      word2 = 0L;
      word3 = 0L;
      size = 11;
      break;
    case 16:
      word1 = 0L;
      word2 = 0L;
      word3 = 0L;
      size = 11;
      break;
    case 17:
      word1 = 1000922031L;
      word2 = 1005278067L;
      word3 = 1005277794L;
      size = 2;
      break;
    case 46:
      word1 = 0L;
      word2 = 0L;
      word3 = 0L;
      size = 9;
    }

    // Patches the shared static template at offsets 21, 35, 39 and 43, then writes the id at
    // offset 4. Each call overwrites the values written by the previous call.
    ByteUtil.putNumber(authTemplate, 21, size, true);
    ByteUtil.putNumber(authTemplate, 35, word1, true);
    ByteUtil.putNumber(authTemplate, 39, word2, true);
    ByteUtil.putNumber(authTemplate, 43, word3, true);
    ByteUtil.putLong(authTemplate, 4, id);
    return new TypedPacket(1, 30, authTemplate);
  }

  public static TypedPacket buildStatus() {
    // Byte 5 becomes 3 when setting 88 is zero and 11 otherwise; the same setting decides whether
    // buildServiceList adds the count block.
    statusTemplate[5] = Settings.getInt(88) == 0 ? (byte) 3 : (byte) 11;
    return new TypedPacket(4, 2, statusTemplate);
  }

  public static TypedPacket buildRequest(byte code) {
    int sessionId = Dispatcher.getInstance().getSessionId();
    int type = 9;
    // no session yet: create one and use the initial request type
    if (sessionId == 0) {
      sessionId = ByteUtil.newId();
      type = 8;
      // Storing the new id means only the first call of a session uses type 8; later calls see a
      // non-zero id and use type 9.
      Dispatcher.getInstance().setSessionId(sessionId);
    }

    // Offsets advance by two up to 12, and the code byte takes index 14, the last of the 15 bytes.
    byte[] data = new byte[15];
    ByteUtil.writeShort(data, 0, 0);
    ByteUtil.writeShort(data, 2, 0);
    ByteUtil.writeShort(data, 4, sessionId);
    ByteUtil.writeShort(data, 6, 4);
    ByteUtil.writeShort(data, 8, 5);
    ByteUtil.writeShort(data, 10, 202);
    ByteUtil.writeShort(data, 12, 1);
    ByteUtil.writeByte(data, 14, code);
    return new TypedPacket(19, type, data);
  }

  public static void sendText(String text, boolean wantReply) throws ProxyException {
    byte[] encoded = Utf8Codec.encode(text);
    // The layout is the 10-byte prefix, one length byte, the UTF-8 bytes and two trailing bytes.
    // For a 2-byte text the total is 10 + 1 + 2 + 2 = 15.
    int total = prefix.length + 1 + encoded.length + 2;
    byte[] out = new byte[total];
    System.arraycopy(prefix, 0, out, 0, prefix.length);
    int pos = prefix.length;
    ByteUtil.writeByte(out, pos, encoded.length);
    ++pos;
    System.arraycopy(encoded, 0, out, pos, encoded.length);
    // The trailing field starts right after the text, at 11 + length, and holds 2 when a reply is
    // wanted, else 0.
    ByteUtil.writeShort(out, pos + encoded.length, wantReply ? 2 : 0);
    TypedPacket packet = new TypedPacket(4, 20, out);
    Dispatcher.send(new Request(packet));
  }
}
