package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Random;

/**
 * Reads and writes unsigned numbers at offsets of byte arrays, big-endian unless a caller passes
 * false for the byte order, and the small conversions that the packets need.
 */
public final class ByteUtil {

  private static final Random random = new Random();

  public static void writeByte(byte[] data, int pos, int value) {
    data[pos] = (byte) value;
  }

  public static void writeShort(byte[] data, int pos, int value) {
    putNumber(data, pos, value, true);
  }

  public static int readByte(byte[] data, int pos) {
    return data[pos] & 0xFF;
  }

  public static int readShort(byte[] data, int pos) {
    return (readByte(data, pos) << 8) | readByte(data, pos + 1);
  }

  /**
   * The field at pos is a 2-byte type, a 2-byte length and the data. Returns a copy of the data,
   * or null when the field runs past the array.
   */
  public static byte[] readBlock(byte[] data, int pos) {
    if (pos + 4 > data.length) {
      return null;
    }
    int length = readShort(data, pos + 2);
    if (pos + 4 + length > data.length) {
      return null;
    }
    byte[] block = new byte[length];
    System.arraycopy(data, pos + 4, block, 0, length);
    return block;
  }

  /** Writes 2 bytes. */
  public static void putNumber(byte[] data, int pos, int value, boolean bigEndian) {
    data[pos + (bigEndian ? 0 : 1)] = (byte) (value >> 8);
    data[pos + (bigEndian ? 1 : 0)] = (byte) value;
  }

  /** Writes 4 bytes. */
  public static void putNumber(byte[] data, int pos, long value, boolean bigEndian) {
    for (int i = 0; i < 4; ++i) {
      data[pos + (bigEndian ? 3 - i : i)] = (byte) (value >> (8 * i));
    }
  }

  public static void putLong(byte[] data, int pos, long value) {
    putNumber(data, pos, value, true);
  }

  public static void writeField(ByteArrayOutputStream stream, int value, boolean bigEndian) {
    byte[] word = new byte[2];
    putNumber(word, 0, value, bigEndian);
    stream.write(word, 0, 2);
  }

  /** Writes the type, the length and the UTF-8 bytes of the text. */
  public static void writeText(int type, ByteArrayOutputStream stream, String text, boolean bigEndian) {
    byte[] bytes = Utf8Codec.encode(text);
    writeField(stream, type, bigEndian);
    writeField(stream, bytes.length, bigEndian);
    stream.write(bytes, 0, bytes.length);
  }

  public static String toDecimal(int value) {
    return Integer.toString(value);
  }

  /** A random non-zero 16-bit id. */
  public static int newId() {
    return random.nextInt(0xFFFF) + 1;
  }

  public static int randomInt() {
    return random.nextInt();
  }

  /** True for a dotted IPv4 address such as 127.0.0.1. */
  public static boolean isNumericAddress(String host) {
    int parts = 0;
    int digits = 0;
    int value = 0;
    for (int i = 0; i <= host.length(); ++i) {
      char c = i < host.length() ? host.charAt(i) : '.';
      if (c == '.') {
        if (digits == 0 || value > 255) {
          return false;
        }
        ++parts;
        digits = 0;
        value = 0;
      } else if (c >= '0' && c <= '9' && digits < 3) {
        value = value * 10 + (c - '0');
        ++digits;
      } else {
        return false;
      }
    }
    return parts == 4;
  }

  /** The 4 bytes of a dotted IPv4 address; a leading slash, as the platform gives it, is skipped. */
  public static byte[] ipToBytes(String address) {
    byte[] bytes = new byte[4];
    int part = 0;
    for (int i = address.startsWith("/") ? 1 : 0; i < address.length() && part < 4; ++i) {
      char c = address.charAt(i);
      if (c == '.') {
        ++part;
      } else {
        bytes[part] = (byte) ((bytes[part] & 0xFF) * 10 + (c - '0'));
      }
    }
    return bytes;
  }
}
