package unnamed;

import java.io.UnsupportedEncodingException;

/** Converts text to and from UTF-8 bytes. */
public final class Utf8Codec {

  /**
   * Any exception other than the one caught here reaches the caller unchanged.
   */
  public static byte[] encode(String text) {
    try {
      return text.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      // An unsupported charset is turned into an unchecked RuntimeException that carries the
      // original message, so neither method declares a checked exception.
      throw new RuntimeException(e.toString());
    }
  }

  public static String decode(byte[] data) {
    try {
      return new String(data, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e.toString());
    }
  }
}
