package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * The settings, read once from the resource /settings.txt in the jar: one index=value a line. An
 * index not set reads as "", 0 and false. Besides the indexes that the connection reads, 1 holds
 * the server's host:port, 2 the client id and 3 whether the screen runs full-screen.
 */
public final class Settings {

  /** Keyed by the index in decimal; the tests set their values here. */
  static final Hashtable table = new Hashtable();

  static {
    try {
      InputStream in = Settings.class.getResourceAsStream("/settings.txt");
      StringBuffer text = new StringBuffer();
      int c;
      while ((c = in.read()) != -1) {
        text.append((char) c);
      }
      in.close();
      String lines = text.append('\n').toString();
      for (int start = 0, end; (end = lines.indexOf('\n', start)) >= 0; start = end + 1) {
        String line = lines.substring(start, end);
        int equals = line.indexOf('=');
        if (equals > 0) {
          table.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
        }
      }
    } catch (Exception e) {
    }
  }

  public static String getString(int index) {
    String value = (String) table.get(Integer.toString(index));
    return value == null ? "" : value;
  }

  public static int getInt(int index) {
    String value = getString(index);
    return value.length() == 0 ? 0 : Integer.parseInt(value);
  }

  public static boolean getFlag(int index) {
    return "true".equals(getString(index));
  }
}
