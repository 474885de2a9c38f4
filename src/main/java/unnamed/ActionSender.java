package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import jimm.Jimm;

/** Shows a wait screen until a request is done, then the screen that was shown before. */
public final class ActionSender implements CommandListener, Runnable {

  private final AbstractRequest request;

  private final Displayable previous;

  private volatile boolean cancelled;

  private ActionSender(AbstractRequest request, Displayable previous) {
    this.request = request;
    this.previous = previous;
  }

  /** The wait screen is titled Strings.get(key); a cancelable one lets the user leave it early. */
  public static void send(String key, AbstractRequest request, boolean cancelable) {
    ActionSender sender = new ActionSender(request, Jimm.display.getCurrent());
    Form wait = new Form(Strings.get(key));
    if (cancelable) {
      wait.addCommand(new Command(Strings.get("cancel"), Command.CANCEL, 0));
      wait.setCommandListener(sender);
    }
    Jimm.show(wait);
    new Thread(sender).start();
  }

  public void commandAction(Command command, Displayable displayable) {
    cancelled = true;
  }

  public void run() {
    while (!request.done && !cancelled) {
      try {
        Thread.sleep(100L);
      } catch (InterruptedException e) {
        break;
      }
    }
    Jimm.show(previous);
  }
}
