/*
 * Drives the Jimm MIDlet headlessly in the MicroEmulator and checks the main list, its keys, the
 * settings form and connecting through a SOCKS test proxy. The emulator starts once per class.
 * Each test starts with the first entry selected. Afterwards each test disconnects, closes any
 * sockets it opened, restores the settings table from a copy taken before it ran, and waits for
 * the main list to return. The MIDlet reacts on its own threads, so every key press or command
 * action is followed by polling with await until the screen or selection changes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import jimm.Jimm;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class MidletTest {

  private static DisplayAccess access;

  private static ItemList main;

  /**
   * JUnit builds a new instance for each test, so this copy is taken before that test changes any
   * setting, and restore puts it back.
   */
  private final Hashtable saved = (Hashtable) Settings.table.clone();

  private TestProxy.Peer peer;

  private TestProxy proxy;

  @BeforeClass
  public static void startMidlet() {
    // When the MIDlet already has a display in this JVM, it is reused rather than started again.
    if (Jimm.display == null) {
      org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "jimm.Jimm"});
    }
    await("main list shown", () -> Jimm.display != null && Jimm.display.getCurrent() == Screen.canvas);
    access = MIDletBridge.getMIDletAccess().getDisplayAccess();
    main = (ItemList) Screen.widget;
  }

  @Before
  public void selectFirstEntry() {
    main.setSelectedIndex(0);
  }

  @After
  public void restore() throws Exception {
    Dispatcher.disconnect();
    if (proxy != null) {
      proxy.server.close();
    }
    if (peer != null) {
      peer.server.close();
      // If no connection was ever accepted, the peer's socket is still null and closing it throws,
      // which is ignored here.
      try {
        peer.close();
      } catch (Exception e) {
      }
    }
    Settings.table.clear();
    Settings.table.putAll(saved);
    Jimm.show(main);
    await("main list shown again", () -> current() == Screen.canvas && Screen.widget == main);
  }

  private static Displayable current() {
    return Jimm.display.getCurrent();
  }

  /**
   * Polls every 20 ms and fails the test after 10 s.
   */
  private static void await(String what, BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        fail("timed out waiting for: " + what);
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /**
   * Game actions such as FIRE are mapped to this canvas's key code, while plain key codes such as
   * KEY_NUM7 are passed unchanged.
   */
  private static void press(int gameActionOrKey, boolean gameAction) {
    access.keyPressed(gameAction ? Screen.canvas.getKeyCode(gameActionOrKey) : gameActionOrKey);
  }

  private static void pressAndAwaitSelection(int code, boolean gameAction, int expected) {
    press(code, gameAction);
    await("selection " + expected, () -> main.getSelectedIndex() == expected);
  }

  private static SettingsForm openForm() {
    // KEY_NUM7 jumps to entry 1 of the two-entry main list, the settings entry, which FIRE then
    // opens.
    pressAndAwaitSelection(Canvas.KEY_NUM7, false, 1);
    press(Canvas.FIRE, true);
    await("settings form shown", () -> current() instanceof SettingsForm);
    return (SettingsForm) current();
  }

  /**
   * Reads a private field of the form through reflection, since the tests cannot reach it
   * directly.
   */
  private static Object field(SettingsForm form, String name) throws Exception {
    Field field = SettingsForm.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(form);
  }

  private static Alert awaitAlert() {
    await("alert shown", () -> current() instanceof Alert);
    return (Alert) current();
  }

  private static int headerHeight(ItemList list) {
    // Paints into an offscreen image of screen size; the returned header height is 0 when the
    // title is shown by the canvas instead.
    return list.paintHeader(Image.createImage(Screen.getWidth(), Screen.getHeight()).getGraphics());
  }

  @Test
  public void mainListFullScreenPaintsItsOwnHeader() {
    // With setting "3" true the canvas goes full screen and the list must paint its own header.
    Settings.table.put("3", "true");
    Jimm.show(main);
    await("full-screen canvas", access::isFullScreenMode);
    assertEquals("main", main.getTitle());
    assertEquals(2, main.getItemCount());
    assertTrue(headerHeight(main) > 0);
  }

  @Test
  public void withoutFullScreenTheTitleGoesToTheCanvas() {
    Settings.table.put("3", "false");
    try {
      TextList list = new TextList(Strings.get("main"), new String[] {Strings.get("connect"), Strings.get("settings")});
      Jimm.show(list);
      await("plain canvas with the list", () -> Screen.widget == list && !access.isFullScreenMode());
      assertEquals("main", Screen.canvas.getTitle());
      assertEquals(0, headerHeight(list));
    } finally {
      // Clears the canvas title so that it does not leak into later tests.
      Screen.setTitle(null);
    }
  }

  @Test
  public void keysMoveAndJumpTheSelection() {
    // Selection moves one step per arrow, and digit keys jump straight to an entry: 7 to index 1,
    // 1 to index 0.
    pressAndAwaitSelection(Canvas.DOWN, true, 1);
    pressAndAwaitSelection(Canvas.UP, true, 0);
    pressAndAwaitSelection(Canvas.KEY_NUM7, false, 1);
    pressAndAwaitSelection(Canvas.KEY_NUM1, false, 0);
  }

  @Test
  public void settingsEntryOpensTheFormAndItsReturnCommandShowsTheList() throws Exception {
    SettingsForm form = openForm();
    Command back = (Command) field(form, "backCommand");
    assertEquals(Command.CANCEL, back.getCommandType());
    access.commandAction(back, form);
    await("main list back", () -> current() == Screen.canvas && Screen.widget == main);
  }

  @Test
  public void saveWithoutSessionStoresTheFieldsAndReportsNotConnected() throws Exception {
    SettingsForm form = openForm();
    form.nameField.setString("Ann");
    form.addressField.setString("Main St 1");
    form.cityField.setString("Town");
    form.portField.setString("8080");
    form.codeField.setString("12345");
    form.passwordField.setString("pw");
    // Choice index 1 is stored as "2" in the values checked below.
    form.modeChoice.setSelectedIndex(1, true);
    access.commandAction((Command) field(form, "saveCommand"), form);
    String[] values = (String[]) field(form, "values");
    assertArrayEquals(new String[] {"Ann", "8080", "pw", "2", "12345", "Main St 1", "Town"},
        new String[] {values[1], values[3], values[4], values[11], values[13], values[36], values[37]});
    Alert alert = awaitAlert();
    // The not-connected alert text must contain 123.
    assertTrue(alert.getString(), alert.getString().contains("123"));
    access.commandAction(Alert.DISMISS_COMMAND, alert);
    await("form behind the alert", () -> current() == form);
  }

  @Test
  public void connectThroughProxyThenSaveSendsSettingsData() throws Exception {
    // The peer plays the server, and the proxy speaks SOCKS5 with user name and password,
    // accepting only "secret".
    peer = new TestProxy.Peer();
    proxy = new TestProxy(5, "secret");
    Settings.table.put("1", "127.0.0.1:" + peer.server.getLocalPort());
    Settings.table.put("8", "127.0.0.1");
    Settings.table.put("9", Integer.toString(proxy.server.getLocalPort()));
    Settings.table.put("11", "user");
    Settings.table.put("12", "secret");
    // Setting "76" is set to "1", as in the unreachable-proxy test, so connecting goes through the
    // proxy at the host and port in settings "8" and "9".
    Settings.table.put("76", "1");
    // FIRE on entry 0 connects; the server must then receive frames of families 2, 1 and 4 in that
    // order.
    press(Canvas.FIRE, true);
    int[] families = {2, 1, 4};
    for (int family : families) {
      assertEquals(family, TypedPacket.parse(peer.readFrame()).family);
    }
    SettingsForm form = openForm();
    access.commandAction((Command) field(form, "saveCommand"), form);
    byte[] frame = peer.readFrame();
    // Byte 1 of a frame is its channel; saving must send a channel-2 packet of family 21, subtype
    // 2.
    assertEquals(2, ByteUtil.readByte(frame, 1));
    TypedPacket sent = TypedPacket.parse(frame);
    assertEquals(21, sent.family);
    assertEquals(2, sent.subtype);
    await("wait screen", () -> current() instanceof Form && Strings.get("U1").equals(((Form) current()).getTitle()));
    // A subtype-3 reply carrying the request's sequence number ends the wait screen and returns to
    // the form.
    TypedPacket reply = new TypedPacket(21, 3, new byte[0]);
    reply.sequence = sent.sequence;
    peer.write(reply.toBytes());
    await("form after the reply", () -> current() == form);
  }

  @Test
  public void connectWithUnreachableProxyShowsItsErrorCode() throws Exception {
    // Binding and closing a socket yields a local port on which nothing listens.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    Settings.table.put("8", "127.0.0.1");
    Settings.table.put("9", Integer.toString(closed.getLocalPort()));
    Settings.table.put("76", "1");
    press(Canvas.FIRE, true);
    Alert alert = awaitAlert();
    assertEquals(Strings.get("error") + " 120.0", alert.getString());
  }
}
