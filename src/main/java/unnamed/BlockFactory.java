package unnamed;

/** Makes the block that a number in the settings names. */
public final class BlockFactory {

  /** Null for 0, else a block made from the number. */
  public static Block create(int number) {
    return number == 0 ? null : new Block(number);
  }
}
