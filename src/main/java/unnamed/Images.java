package unnamed;

import javax.microedition.lcdui.Image;

/** Images of the screens. */
public final class Images {

  /** The list's background art is missing: a blank placeholder. */
  public static final Image listBackground = Image.createImage(1, 1);
}
