package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas that shows a widget, behind static methods: it paints the widget shown and hands
 * it the keys, type 1 for pressed and 2 for repeated.
 */
public final class Screen {

  static Widget widget;

  static final Canvas canvas = new Canvas() {
    protected void paint(Graphics g) {
      if (widget != null) {
        widget.paint(g);
      }
    }

    protected void keyPressed(int keyCode) {
      widget.handleKey(keyCode, getGameAction(keyCode), 1);
    }

    protected void keyRepeated(int keyCode) {
      widget.handleKey(keyCode, getGameAction(keyCode), 2);
    }
  };

  /** Puts the widget on the canvas and returns the canvas to be shown. */
  public static Canvas show(Widget shown) {
    widget = shown;
    canvas.setFullScreenMode(hasHeader());
    canvas.repaint();
    return canvas;
  }

  /** True when running full-screen (setting 3): then widgets paint their own header. */
  public static boolean hasHeader() {
    return Settings.getFlag(3);
  }

  public static void setTitle(String title) {
    canvas.setTitle(title);
  }

  public static int getWidth() {
    return canvas.getWidth();
  }

  public static int getHeight() {
    return canvas.getHeight();
  }
}
