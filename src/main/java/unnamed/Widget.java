package unnamed;

import javax.microedition.lcdui.Graphics;

/** Something drawn on the Screen canvas, with the drawing helpers that widgets share. */
public abstract class Widget {

  /** Repaints the widget when it is on screen. */
  public void invalidate() {
    if (Screen.widget == this) {
      Screen.canvas.repaint();
    }
  }

  /** Type 1 is a key pressed and 2 a key repeated. */
  public abstract void handleKey(int keyCode, int gameAction, int type);

  public abstract void paint(Graphics g);

  /** A colour of the theme in use. */
  public static int themeColor(byte index) {
    return ItemList.defaultTheme.colors[index];
  }

  public static void applyColor(Graphics g, byte index) {
    g.setColor(themeColor(index));
  }

  /** Moves each channel of the colour by delta, kept in 0..255. */
  public static int adjustColor(int color, int delta) {
    int result = 0;
    for (int shift = 0; shift < 24; shift += 8) {
      int channel = Math.max(0, Math.min(255, ((color >> shift) & 0xFF) + delta));
      result |= channel << shift;
    }
    return result;
  }

  /** Fills the rectangle row by row, from the colour at the top to the one at the bottom. */
  public static void fillGradient(Graphics g, int from, int to, int x, int y, int w, int h) {
    for (int row = 0; row < h; ++row) {
      int color = 0;
      for (int shift = 0; shift < 24; shift += 8) {
        int start = (from >> shift) & 0xFF;
        int end = (to >> shift) & 0xFF;
        color |= (start + (end - start) * row / h) << shift;
      }
      g.setColor(color);
      g.drawLine(x, y + row, x + w - 1, y + row);
    }
  }

  /** Draws the header items' images from the left, then the title after them. */
  public static void drawTitle(Graphics g, ListItem[] items, String title, Object unused, int x, int y, int w, int h) {
    if (items != null) {
      for (int i = 0; i < items.length; ++i) {
        if (items[i] != null && items[i].image != null) {
          g.drawImage(items[i].image, x, y + h / 2, Graphics.LEFT | Graphics.VCENTER);
          x += items[i].image.getWidth() + 2;
        }
      }
    }
    if (title != null) {
      g.drawString(title, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  /** Draws a bar whose thumb shows which of the total items are visible. */
  public static void drawScrollBar(Graphics g, int x, int y, int w, int h, int first, int visible, int total) {
    applyColor(g, (byte) 0);
    g.fillRect(x, y, w, h);
    if (total > visible && total > 0) {
      applyColor(g, (byte) 2);
      g.fillRect(x, y + h * first / total, w, Math.max(h * visible / total, 1));
    }
  }
}
