package unnamed;

/**
 * Labels of the screens. The keys stand for texts that are not part of these sources, so a key is
 * its own label.
 */
public final class Strings {

  public static String get(String key) {
    return key;
  }
}
