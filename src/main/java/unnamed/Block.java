package unnamed;

/**
 * A 16-byte block of the service list that Request.buildServiceList sends. The real values of the
 * named blocks are not part of these sources: each is a distinct placeholder, its number in the
 * last four bytes.
 */
public final class Block {

  public static final Block initA = new Block(-1);
  public static final Block initB = new Block(-2);
  public static final Block extraBlock = new Block(-3);
  public static final Block modeOne = new Block(-4);
  public static final Block modeFour = new Block(-5);
  public static final Block modeFive = new Block(-6);
  public static final Block modeThirteen = new Block(-7);
  public static final Block modeFifteen = new Block(-8);
  public static final Block modeSixteen = new Block(-9);
  public static final Block modeSeventeen = new Block(-10);
  public static final Block modeFortySix = new Block(-11);
  public static final Block defaultA = new Block(-12);
  public static final Block defaultB = new Block(-13);
  public static final Block trailer = new Block(-14);
  public static final Block optionalBlock = new Block(-15);
  public static final Block closing = new Block(-16);
  public static final Block countBlock = new Block(-17);

  private final byte[] bytes = new byte[16];

  Block(int number) {
    ByteUtil.putLong(bytes, 12, number);
  }

  public byte[] toBytes() {
    return bytes;
  }
}
