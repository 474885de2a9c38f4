package unnamed;

/** Notified of a list's keys, selection changes and activation. */
public interface ListListener {

  /** True when the key is taken, so the list does not act on it. */
  boolean handleKey(ItemList list, int keyCode, int gameAction, int type);

  void selectionChanged(ItemList list);

  void itemFired(ItemList list);
}
