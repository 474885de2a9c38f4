package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A utility user interface class for displaying a scrollable list of items. The
 * list may support selecting a single item.  */
public abstract class ItemList extends Widget {

	protected abstract int getItemCount();

	public final Font fontFor(int style) {
		switch (style) {
		case Font.STYLE_BOLD:
			return boldFont;
		case Font.STYLE_ITALIC:
			return italicFont;
		case Font.STYLE_PLAIN:
			return normalFont;
		default:
			// Any other style combination gets a new font from the platform on each call, not a
			// cached one.
			return Font.getFont(Font.FACE_SYSTEM, style, fontSize);
		}
	}

	private int availableHeight() {
		return getViewHeight() - getHeaderHeight();
	}

	public final void setFontSize(int x) {

		if (fontSize == x) {
			return;
		}

		fontSize = x;
		createFonts();
		// Item heights may depend on the font, so the top index is re-clamped before repainting.
		clampFirstVisible();
		invalidate();
	}

	public final void setItems(ListItem[] items) {
		this.items = items;
		invalidate();
	}

	public final void setListener(ListListener listener) {
		this.listener = listener;
	}

	private void createFonts() {
		normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
		italicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, fontSize);
	}

	public final int getFontSize() {
		return fontSize;
	}

	public final int getVisibleItemCount() {

		int count = getItemCount();
		if (count == 0) {
			return 0;
		}

		int y = 0;

		/* Clamp the top to a valid index */
		int top = Math.max(firstVisible, 0);
		top = Math.min(top, count - 1);

		final int max = availableHeight();

		int numVisible = 0;

		/* Count the items that fit from the top downward. If the end of the list
		 * is reached, count the items that fit from the bottom upward instead. */
		for (int i = top; i < count - 1; ++i) {
			y += getItemHeight(i);
			if (y > max) {
				return numVisible;
			}
			++numVisible;
		}

		// Bottom-up count: how many trailing items fit into the available height. For example,
		// heights of 10 and an available height of 25 give 2.
		numVisible = 0;
		y = max;
		for (int i = count - 1; i >= 0; --i) {
			y -= getItemHeight(i);
			if (y < 0) {
				return numVisible;
			}
			++numVisible;
		}

		return numVisible;
	}

	protected abstract int getItemHeight(int item);

	private void clampFirstVisible() {

		int count = getItemCount();
		if (count == 0) {
			firstVisible = 0;
			selectedIndex = 0;
			return;
		}

		// On an empty list selectedIndex is already reset above, so count - 1 is never negative
		// here.
		selectedIndex = Math.max(Math.min(selectedIndex, count - 1), 0);

		if (selectedIndex > firstVisible) {

			int cnt = availableHeight();

			// Walk upward from the selected item until the available space
			// runs out
			int x = selectedIndex;
			while (x >= firstVisible) {
				if ((cnt -= getItemHeight(x--)) <= 0) {
					x += 2;
					break;
				}
			}

			// Only scrolls down; moving the top up is handled by the else branch.
			firstVisible = Math.max(x, firstVisible);

		} else {
			firstVisible = selectedIndex;
		}
	}

	protected final boolean isVisible(int index) {
		return (index >= firstVisible) &&
			   (index < firstVisible + getVisibleItemCount());
	}

	/** Called when the selected item changes. */
	protected void onSelectionChanged() {
	}

	public final void setSelectedIndex(int x) {

		int old = selectedIndex;

		// On an empty list min gives -1 and max lifts it to 0, so the index is never negative.
		selectedIndex = Math.max(Math.min(x, getItemCount() - 1), 0);

		// Runs even when the index is unchanged, so the view is re-clamped after the item count or
		// the heights change.
		clampFirstVisible();

		if (old != selectedIndex) {
			invalidate();
			onSelectionChanged();
			if (listener != null) {
				listener.selectionChanged(this);
			}
		}
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/** Changes the selected index by delta. Notifies the listener if the
	 * selection changes.
	 */
	public void moveSelection(int delta) {
		setSelectedIndex(selectedIndex + delta);
	}

	/** Called when the selected item is activated. */
	protected void onFire() {
	}

	public void handleKey(int keyCode, int gameAction, int type) {

		if ((listener != null) && listener.handleKey(this, keyCode, gameAction, type)) {
			return;
		}

		if (type == 1 || type == 2) {
			switch (gameAction) {
				case Canvas.DOWN:
					moveSelection(1);
					break;
				case Canvas.UP:
					moveSelection(-1);
					break;
				case Canvas.FIRE:

					// Notify subclass
					onFire();

					// Notify the listener
					if (listener != null) {
						listener.itemFired(this);
					}
	
					break;
	
				default:
					break;
			}

			// Number keys jump to the ends or page through the list
			switch (keyCode) {
			case Canvas.KEY_NUM1: setSelectedIndex(0); break;
			case Canvas.KEY_NUM3: moveSelection(-getVisibleItemCount()); break;
			case Canvas.KEY_NUM7: setSelectedIndex(getItemCount() - 1); break;
			case Canvas.KEY_NUM9: moveSelection(getVisibleItemCount()); break;
			default:
				// Do nothing
			}
		}
	}

	public final void setTitle(String t) {

		if ((title != null) && title.equals(t)) {
			return;
		}

		title = t;

		// With a header the title is painted by this widget. Without one it is handed to Screen.
		if (Screen.hasHeader()) {
			invalidate();
		} else {
			Screen.setTitle(title);
		}
	}

	public final String getTitle() {
		return title;
	}

	private int getHeaderHeight() {
		if (!Screen.hasHeader()) {
			return 0;
		}

		int result = 0;

		if (title != null) {
			// 2 pixels of margin around the tallest of the title and the header items.
			result = titleFont.getHeight() + 2;
		}

		if (items != null) {
			for (int i = 0; i < items.length; ++i) {
				if (items[i] != null) {
					result = Math.max(result, items[i].height + 2);
				}
			}
		}

		if (result == 0) {
			/* No header */
			return 0;
		}

		// The extra pixel is the divider line that paintHeader draws at the bottom.
		return result + 1;
	}

	public int paintHeader(Graphics g) {
		// Negative only when getHeaderHeight returned 0, which means there is no header.
		final int height = getHeaderHeight() - 1;
		if (height < 0) {
			return 0;
		}
		final int w = getViewWidth();

		int color = Widget.themeColor((byte) 2);

		Widget.fillGradient(g, color, Widget.adjustColor(color, -32), 0, 0, w, height);

		g.setColor(Widget.adjustColor(color, -128));
		g.drawLine(0, height, w, height);

		g.setFont(titleFont);
		Widget.applyColor(g, (byte)3);

		drawTitle(g, items, title, null, 2, 1, w - 2, height - 2);

		// Includes the divider line, so items start just below it.
		return height + 1;
	}

	protected boolean isSelected(int index) {
		if (selectedIndex == index) {
			return true;
		}
		return false;
	}

	public final int getFontHeight() {
		return fontFor(Font.STYLE_PLAIN).getHeight();
	}

	public final void removeIndicatorImage() {
		indicatorImage = null;
	}

	public void paint(Graphics g) {

		final int indent = PADDING;

		int top = paintHeader(g);

		drawScrollBar(g, getViewWidth() - indent, top, indent, getViewHeight() - top, firstVisible, getVisibleItemCount(), getItemCount());

		final int h = getViewHeight();

		final int listSize = getItemCount();

		/* Width of the content region */
		final int w = getViewWidth() - indent;

		int y = top;

		// Clear the background
		Widget.applyColor(g, (byte) 0);
		g.fillRect(0, y, w, h - top);

		// Image centered behind the items
		if (null != indicatorImage) {
			// Limits the image to the list area so it cannot draw over the header.
			g.setClip(0, y, w, h - y);
			g.drawImage(indicatorImage, w / 2, (h + top) / 2, Graphics.HCENTER | Graphics.VCENTER);
			g.setClip(0, 0, w, h);
		}

		int start = -1;
		int end   = -1;

		// First pass: find the vertical extent of the selected items so a
		// border can be drawn around them
		for (int i = firstVisible; i < listSize; ++i) {
			final int cellHeight = getItemHeight(i);

			if (isSelected(i)) {
				if (start == -1) {
					start = y;
				}

				end = y + cellHeight - 1;
			}

			y += cellHeight;

			// Stops at the bottom of the view, matching the painting loop below.
			if (y >= h) {
				break;
			}
		}

		if (start != -1) {

			g.setStrokeStyle(Graphics.DOTTED);

			Widget.applyColor(g, (byte)13);
			// The top edge is omitted when the item above the view is also selected, because the
			// selection continues off-screen.
			if ((firstVisible < 1) || !isSelected(firstVisible - 1)) {
				g.drawLine(1, start, w - 2, start);
			}

			g.drawLine(0,     start + 1, 0,     end - 1);
			g.drawLine(w - 1, start + 1, w - 1, end - 1);

			g.drawLine(1, end, w - 2, end);
		}


		y = top;

		for (int i = firstVisible; i < listSize; ++i) {
			final int cellHeight = getItemHeight(i);
			g.setStrokeStyle(Graphics.SOLID);

			paintItem(g, i, 2, y, w - 2, y + cellHeight);

			y += cellHeight;

			if (y >= h) {
				break;
			}
		}
	}

	protected abstract void paintItem(Graphics g, int itemNumber, int x1, int y1, int x2, int y2);

	protected int getViewHeight() {
		return Screen.getHeight();
	}

	public int getViewWidth() {
		return Screen.getWidth();
	}

	public ItemList(String x) {
		this.setTitle(x);
		this.indicatorImage = Images.listBackground;
		this.fontSize = Font.SIZE_SMALL;
		this.createFonts();
	}

	private Font normalFont;
	private Font boldFont;
	private Font italicFont;

	/** Width of the scroll bar column at the right edge of the list */
	public static final int PADDING = Math.max((titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)).getHeight() / 4, 4);
	
	/**
	 * Must stay without an initializer: PADDING's initializer assigns this field as a side effect,
	 * and an initializer placed here would run afterwards and overwrite it.
	 */
	private static Font titleFont;

	/** Notified of key events, selection changes and activation */
	private ListListener listener;

	/** Screen title */
	private String title;

	/** Currently selected index */
	private int selectedIndex = 0;

	private ListItem[] items;

	/** Index of the top of the view */
	private int firstVisible = 0;

	private int fontSize = 0;

	/** Image drawn centered behind the items, or null if none */
	private Image indicatorImage;

	/** Default screen appearance */
	public static final Theme defaultTheme = new Theme();

}
