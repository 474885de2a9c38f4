/*
 * Checks ProxyMessage.parse and toBytes on hand-built channel-4 frames. The shape of a parsed
 * message follows from which field types are present. Written frames must match the parsed ones,
 * and malformed frames must be rejected with a given error code.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class ProxyMessageTest {

  /** A channel-4 frame holding the given fields, each a type and its data. */
  private static byte[] frame(Object... fields) {
    // The 200-byte scratch buffer means all fields together must fit in 194 bytes.
    byte[] frame = new byte[200];
    // Fields start after the 6-byte header of marker, channel, 2-byte id and 2-byte body length.
    int pos = 6;
    for (int i = 0; i < fields.length; i += 2) {
      byte[] data = (byte[]) fields[i + 1];
      ByteUtil.writeShort(frame, pos, ((Integer) fields[i]).intValue());
      ByteUtil.writeShort(frame, pos + 2, data.length);
      System.arraycopy(data, 0, frame, pos + 4, data.length);
      pos += 4 + data.length;
    }
    ByteUtil.writeByte(frame, 0, 42);
    ByteUtil.writeByte(frame, 1, 4);
    ByteUtil.writeShort(frame, 2, 77);
    // For a single field "ab", pos ends at 6 + 4 + 2 = 12, so the body length written is 6.
    ByteUtil.writeShort(frame, 4, pos - 6);
    return Arrays.copyOf(frame, pos);
  }

  private static byte[] text(String s) {
    return Utf8Codec.encode(s);
  }

  private static ProxyMessage parse(byte[] frame) throws ProxyException {
    return (ProxyMessage) ProxyMessage.parse(frame, 0, frame.length);
  }

  @Test
  public void parsesEachShape() throws Exception {
    // A frame with no fields parses as type 3.
    ProxyMessage empty = parse(frame());
    assertEquals(3, empty.getType());
    // Field 99 is unknown and skipped, while fields 1, 5 and 6 give type 1.
    ProxyMessage credentials = parse(frame(1, text("ab"), 5, text("c"), 99, text("skipped"), 6, new byte[] {1, 2, 3}));
    assertEquals(1, credentials.getType());
    assertEquals("c", credentials.password);
    assertArrayEquals(new byte[] {1, 2, 3}, credentials.payload);
    ProxyMessage text = parse(frame(11, text("why"), 9, new byte[] {1, 2}));
    assertEquals(2, text.getType());
    // The two bytes {1, 2} of field 9 are read big-endian: 1 × 256 + 2 = 258.
    assertEquals(258, text.getRemoteId());
    assertEquals("why", text.host);
  }

  @Test
  public void writesTheShapesBackAsParsed() throws Exception {
    byte[][] frames = {
      frame(4, text("raison d'être"), 8, new byte[] {0, 42}),
      frame(1, text("Jürgen"), 5, text("größe"), 6, new byte[] {1, 2, 3})
    };
    for (int i = 0; i < frames.length; ++i) {
      byte[] written = parse(frames[i]).toBytes();
      // Bytes 0 to 3 (marker, channel and id) are left out, while the length and every field must
      // match exactly.
      assertArrayEquals(Arrays.copyOfRange(frames[i], 4, frames[i].length), Arrays.copyOfRange(written, 4, written.length));
    }
  }

  private static void assertRejected(byte[] frame, String error) {
    try {
      parse(frame);
      fail("parsed");
    } catch (ProxyException e) {
      assertEquals(error, e.getMessage());
    }
  }

  @Test
  public void rejectsAFieldThatOverrunsAndFieldsOfNoShape() {
    byte[] overrun = frame(1, text("ab"));
    // Offset 8 is the first field's length (6 header bytes + 2 type bytes); claiming 3 bytes where
    // only 2 follow must be rejected.
    ByteUtil.writeShort(overrun, 8, 3);
    assertRejected(overrun, "135.0");
    // Fields 1 and 5 without field 6 fit no shape.
    assertRejected(frame(1, text("ab"), 5, text("c")), "135.2");
  }
}
