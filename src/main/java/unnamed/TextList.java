/*
 * Gives ItemList a fixed array of strings as its items, one line of text each. Every item is one
 * font height tall and is painted in the theme's item-text colour.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A list of text lines. */
public final class TextList extends ItemList {

  private final String[] lines;

  public TextList(String title, String[] lines) {
    super(title);
    this.lines = lines;
  }

  protected int getItemCount() {
    return lines.length;
  }

  protected int getItemHeight(int item) {
    return getFontHeight();
  }

  protected void paintItem(Graphics g, int itemNumber, int x1, int y1, int x2, int y2) {
    g.setFont(fontFor(Font.STYLE_PLAIN));
    Widget.applyColor(g, (byte) 1);
    g.drawString(lines[itemNumber], x1, y1, Graphics.TOP | Graphics.LEFT);
  }
}
