/*
 * Runs the connection end to end against local sockets. Setting 1 points the session at a
 * TestProxy.Peer, which reads the frames the client sends and can write frames back. Each connect
 * call starts a TestProxy for the chosen version and passes it to Dispatcher.connect through the
 * settings. Tests then compare the decoded frames and the request states with what is expected.
 * tearDown disconnects and puts the settings table back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConnectionTest {

  /**
   * JUnit builds a new instance for each test, so this copy is taken before that test's own puts,
   * and tearDown restores exactly it.
   */
  private final Hashtable saved = (Hashtable) Settings.table.clone();

  private TestProxy.Peer peer;

  @Before
  public void setUp() throws Exception {
    peer = new TestProxy.Peer();
    Settings.table.put("1", "127.0.0.1:" + peer.server.getLocalPort());
    Settings.table.put("11", "user");
    // The password contains a non-ASCII character, and TestProxy is given the same text, so a
    // match needs both sides to encode it the same way.
    Settings.table.put("12", "sécret");
    Settings.table.put("96", "0");
    Settings.table.put("88", "0");
  }

  @After
  public void tearDown() throws Exception {
    Dispatcher.disconnect();
    Settings.table.clear();
    Settings.table.putAll(saved);
  }

  /**
   * The mode goes to setting 76, the proxy host to 8 and the port of a new TestProxy to 9.
   * Dispatcher.connect then reaches setting 1 and sends the three sign-on requests.
   */
  private void connect(int mode, int version) throws Exception {
    Settings.table.put("76", Integer.toString(mode));
    Settings.table.put("8", "127.0.0.1");
    Settings.table.put("9", Integer.toString(new TestProxy(version, "sécret").server.getLocalPort()));
    Dispatcher.connect();
  }

  /**
   * Checks the 42 marker and kind 2 from the frame header before parsing, so a stray frame fails
   * here.
   */
  private static TypedPacket typed(byte[] frame) {
    assertEquals(42, ByteUtil.readByte(frame, 0));
    assertEquals(2, ByteUtil.readByte(frame, 1));
    return TypedPacket.parse(frame);
  }

  /** The sign-on frames arrive whole, in order, their sequences stamped from 2. */
  private void assertSignOn() throws Exception {
    // Each pair is family and subtype: two sendForMode requests, then the status request. Their
    // sequences are 2, 3 and 4.
    int[][] expected = {{2, 4}, {1, 30}, {4, 2}};
    for (int i = 0; i < expected.length; ++i) {
      TypedPacket packet = typed(peer.readFrame());
      assertEquals(expected[i][0], packet.family);
      assertEquals(expected[i][1], packet.subtype);
      assertEquals(2 + i, packet.sequence);
      if (i == 0) {
        // Header 0, 5, byte length, then the five blocks that these settings choose.
        assertEquals(84, packet.data.length);
        assertArrayEquals(new byte[] {0, 5, 0, 80}, new byte[] {packet.data[0], packet.data[1], packet.data[2], packet.data[3]});
        assertArrayEquals(Block.initA.toBytes(), java.util.Arrays.copyOfRange(packet.data, 4, 20));
        assertArrayEquals(Block.closing.toBytes(), java.util.Arrays.copyOfRange(packet.data, 68, 84));
      }
    }
  }

  @Test
  public void connectsThroughSocks5WithUserAndPassword() throws Exception {
    connect(1, 5);
    assertSignOn();
  }

  @Test
  public void connectsThroughSocks4() throws Exception {
    connect(0, 4);
    assertSignOn();
  }

  @Test
  public void fallsBackFromSocks5ToSocks4() throws Exception {
    connect(2, 4);
    assertSignOn();
  }

  @Test
  public void fallsBackWhenSocks5RefusesTheConnectAfterTheCredentials() throws Exception {
    connect(2, 45);
    assertSignOn();
  }

  @Test
  public void socks4ReplyFollowedByTheServersFirstFrameKeepsTheSession() throws Exception {
    // The server speaks first, so its frame comes right behind the proxy's reply.
    final TypedPacket hello = new TypedPacket(1, 3, new byte[0]);
    // The hello frame is written while connect is still running, so it can arrive in the same read
    // as the proxy's reply.
    new Thread() {
      public void run() {
        try {
          peer.write(hello.toBytes());
        } catch (Exception e) {
        }
      }
    }.start();
    connect(0, 4);
    assertSignOn();
    // Gives the dispatcher time to take the hello frame. The text frame that follows proves the
    // session is still alive.
    Thread.sleep(300);
    Request.sendText("hi", true);
    assertEquals(20, typed(peer.readFrame()).subtype);
  }

  private void assertRefused(int version, String password, String error) throws Exception {
    Settings.table.put("12", password);
    try {
      connect(1, version);
      fail("connected");
    } catch (ProxyException e) {
      // The message is code and detail joined by a dot, as the ProxyException constructor builds
      // it.
      assertEquals(error, e.getMessage());
    }
  }

  @Test
  public void refusedCredentialsGive118_3() throws Exception {
    assertRefused(5, "wrong", "118.3");
  }

  @Test
  public void proxyWithoutAnswerGives118_2() throws Exception {
    assertRefused(0, "sécret", "118.2");
  }

  @Test
  public void sendCodeStartsASessionAndSendTextCarriesItsText() throws Exception {
    connect(1, 5);
    assertSignOn();
    // Zero here, and non-zero afterwards, shows that sendCode assigned the session id. Both frames
    // then carry that same id at data offset 4.
    Dispatcher.getInstance().setSessionId(0);
    Request.sendCode((byte) 7);
    Request.sendCode((byte) 9);
    Request.sendText("hi", true);
    TypedPacket first = typed(peer.readFrame());
    TypedPacket second = typed(peer.readFrame());
    assertEquals(19, first.family);
    assertEquals(8, first.subtype);
    assertEquals(9, second.subtype);
    int sessionId = Dispatcher.getInstance().getSessionId();
    assertTrue(sessionId != 0);
    for (int i = 0; i < 2; ++i) {
      byte[] data = (i == 0 ? first : second).data;
      assertEquals(15, data.length);
      assertEquals(sessionId, ByteUtil.readShort(data, 4));
      assertEquals(202, ByteUtil.readShort(data, 10));
      assertEquals(1, ByteUtil.readShort(data, 12));
    }
    // The code byte is the last of the 15 data bytes.
    assertEquals(7, first.data[14]);
    assertEquals(9, second.data[14]);
    TypedPacket text = typed(peer.readFrame());
    assertEquals(4, text.family);
    assertEquals(20, text.subtype);
    assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 'h', 'i', 0, 2}, text.data);
  }

  @Test
  public void replyFromThePeerMarksSettingsDataDone() throws Exception {
    connect(1, 5);
    assertSignOn();
    String[] values = new String[38];
    values[36] = "street";
    SettingsData data = new SettingsData(values);
    Dispatcher.send(data);
    TypedPacket sent = typed(peer.readFrame());
    assertEquals(21, sent.family);
    assertEquals(2, sent.subtype);
    // The word 3130 and field 36, little-endian.
    assertArrayEquals(new byte[] {0x3A, 0x0C, 36, 0, 6, 0, 's', 't', 'r', 'e', 'e', 't'}, sent.data);
    // This sequence is one higher, so SettingsData.accepts rejects it and the request must stay
    // not done.
    TypedPacket other = new TypedPacket(21, 3, new byte[0]);
    other.sequence = sent.sequence + 1;
    peer.write(other.toBytes());
    Thread.sleep(300);
    assertFalse(data.done);
    TypedPacket reply = new TypedPacket(21, 3, new byte[0]);
    reply.sequence = sent.sequence;
    peer.write(reply.toBytes());
    waitUntilDone(data);
  }

  @Test
  public void sessionEndMarksWaitingRequestDone() throws Exception {
    connect(1, 5);
    assertSignOn();
    SettingsData data = new SettingsData(new String[1]);
    Dispatcher.send(data);
    peer.readFrame();
    assertFalse(data.done);
    // Closing the peer stops the session. The dispatcher's loop then marks every waiting request
    // done, because no reply can come any more.
    peer.close();
    waitUntilDone(data);
  }

  private static void waitUntilDone(AbstractRequest request) throws InterruptedException {
    // Polls at most 100 times with 50 ms between polls, about 5 seconds, before the assertion
    // fails.
    for (int i = 0; i < 100 && !request.done; ++i) {
      Thread.sleep(50);
    }
    assertTrue(request.done);
  }
}
