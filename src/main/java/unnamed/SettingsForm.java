/*
 * Presents a form for editing seven settings (six text fields and an exclusive two-item choice)
 * and writes them back into a string array shared with the caller. The constructor creates the
 * items, appends them in display order and registers the form as its own command listener.
 * commandAction either shows the stored target screen or copies the inputs into fixed array slots,
 * wraps the array in a SettingsData and sends it through Dispatcher and ActionSender. Saving
 * writes up to index 37, so the array needs at least 38 entries.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import jimm.Jimm;

public final class SettingsForm extends Form implements CommandListener {

  public TextField nameField;

  public TextField addressField;

  public TextField cityField;

  public TextField portField;

  public TextField codeField;

  public TextField passwordField;

  public ChoiceGroup modeChoice;

  private Command backCommand;

  private Command saveCommand;

  /**
   * Screen shown when the return command fires; nothing here assigns it, so callers set it after
   * construction.
   */
  public Object target;

  /**
   * Kept as the caller's own array rather than a copy, so saved entries are visible to the caller
   * at once.
   */
  private String[] values;

  public SettingsForm(String[] values) {
    super(Strings.get("_0"));
    this.nameField = new TextField(Strings.get("d1"), null, 64, TextField.ANY);
    this.addressField = new TextField(Strings.get("g0"), null, 64, TextField.ANY);
    this.cityField = new TextField(Strings.get("O0"), null, 64, TextField.ANY);
    // The port field takes digits only, and the code field is capped at 15 characters.
    this.portField = new TextField(Strings.get("00"), null, 64, TextField.NUMERIC);
    this.codeField = new TextField(Strings.get("n"), null, 15, TextField.ANY);
    this.passwordField = new TextField(Strings.get("s"), null, 64, TextField.ANY);
    this.modeChoice = new ChoiceGroup(Strings.get("l0"), Choice.EXCLUSIVE);
    this.backCommand = new Command(Strings.get("p"), Command.CANCEL, 0);
    this.saveCommand = new Command(Strings.get("T1"), Command.OK, 1);
    this.values = values;
    this.modeChoice.append(Strings.get("c0"), null);
    this.modeChoice.append(Strings.get("X0"), null);
    this.append(this.nameField);
    this.append(this.addressField);
    this.append(this.cityField);
    this.append(this.modeChoice);
    this.append(this.portField);
    this.append(this.codeField);
    this.append(this.passwordField);
    this.addCommand(this.saveCommand);
    this.addCommand(this.backCommand);
    this.setCommandListener(this);
  }

  public final void commandAction(Command command, Displayable displayable) {
    if(command == this.backCommand) {
      Jimm.show(this.target);
    }

    // Saving does not leave the form; only the other command navigates away.
    if(command == this.saveCommand) {
      this.values[1] = this.nameField.getString();
      this.values[3] = this.portField.getString();
      this.values[13] = this.codeField.getString();
      this.values[36] = this.addressField.getString();
      this.values[37] = this.cityField.getString();
      this.values[4] = this.passwordField.getString();
      // Stored one-based: choosing the first item stores the decimal form of 1, the second item 2.
      this.values[11] = ByteUtil.toDecimal(this.modeChoice.getSelectedIndex() + 1);
      // the encoded stream is built but not used afterwards
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      ByteUtil.writeField(stream, 3130, false);
      ByteUtil.writeText(320, stream, this.values[36], false);

      // A ProxyException from either send goes to ProxyException.handle; if Dispatcher.send
      // throws, the ActionSender call is skipped.
      try {
        SettingsData data = new SettingsData(this.values);
        Dispatcher.send(data);
        ActionSender.send("U1", data, false);
      } catch (ProxyException e) {
        ProxyException.handle(e);
      }
    }
  }
}
