package unnamed;

/**
 * Colours of the screens: 0 list background, 1 item text, 2 header, 3 header text, 13 selection
 * frame.
 */
public final class Theme {

  public final int[] colors = {
    0xFFFFFF, 0x000000, 0x5070A0, 0xFFFFFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x203060
  };
}
