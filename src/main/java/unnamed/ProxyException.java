package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import jimm.Jimm;

/**
 * An error of the connection, told by a code and a detail: 118 proxy refused (1 connect refused,
 * 2 no or wrong answer, 3 credentials refused), 120 input/output (0 opening, 1 reading, 3 writing
 * or closed), 121 no such connection, 122 bad address or port, 123 not connected, 124 frame
 * without 42, 135 bad channel-4 message (0 a field overruns, 2 no shape fits).
 */
public final class ProxyException extends Exception {

  public final int code;

  public final int detail;

  public ProxyException(int code, int detail) {
    super(code + "." + detail);
    this.code = code;
    this.detail = detail;
  }

  /** Shows the error; the screen shown before comes back when the alert is dismissed. */
  public static void handle(ProxyException e) {
    Jimm.show(new Alert(Strings.get("error"), Strings.get("error") + " " + e.getMessage(), null, AlertType.ERROR));
  }
}
