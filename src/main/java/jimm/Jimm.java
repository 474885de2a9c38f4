package jimm;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Dispatcher;
import unnamed.ItemList;
import unnamed.ListListener;
import unnamed.ProxyException;
import unnamed.Screen;
import unnamed.SettingsForm;
import unnamed.Strings;
import unnamed.TextList;
import unnamed.Widget;

/**
 * The MIDlet: its main list has two entries, connect and the settings form. Connecting runs on a
 * thread of its own, off the event thread.
 */
public final class Jimm extends MIDlet implements ListListener, Runnable {

  public static Display display;

  private TextList mainList;

  private SettingsForm settingsForm;

  /** A Displayable goes to the display; a Widget goes onto the Screen canvas, which is shown. */
  public static void show(Object screen) {
    if (screen instanceof Widget) {
      screen = Screen.show((Widget) screen);
    }
    display.setCurrent((Displayable) screen);
  }

  protected void startApp() {
    if (mainList == null) {
      display = Display.getDisplay(this);
      mainList = new TextList(Strings.get("main"), new String[] {Strings.get("connect"), Strings.get("settings")});
      mainList.setListener(this);
      settingsForm = new SettingsForm(new String[38]);
      settingsForm.target = mainList;
      show(mainList);
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    Dispatcher.disconnect();
  }

  public boolean handleKey(ItemList list, int keyCode, int gameAction, int type) {
    return false;
  }

  public void selectionChanged(ItemList list) {
  }

  public void itemFired(ItemList list) {
    if (list.getSelectedIndex() == 0) {
      new Thread(this).start();
    } else {
      show(settingsForm);
    }
  }

  public void run() {
    try {
      Dispatcher.connect();
    } catch (ProxyException e) {
      ProxyException.handle(e);
    }
  }
}
