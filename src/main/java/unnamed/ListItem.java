package unnamed;

import javax.microedition.lcdui.Image;

/** An item of a list's header: an image and its height. */
public class ListItem {

  public Image image;

  public int height;
}
