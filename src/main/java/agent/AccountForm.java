/*
 * Shows the stored login and password in a two-field form. On save, it writes the edited values
 * back to Prefs and persists them. Either command then returns to the settings screen.
 */
package agent;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import lib.store.Prefs;

/**
 * Login and password, used when connecting
 */
public class AccountForm implements CommandListener {

	public static final int PREF_LOGIN = 1;
	public static final int PREF_PASSWORD = 2;
	static Form form = null;

	public static void show() {
		form = new Form("Учетная запись");
		form.append(new TextField("Логин (e-mail)", Prefs.getString(PREF_LOGIN, ""), 50,
								  TextField.EMAILADDR));
		form.append(new TextField("Пароль", Prefs.getString(PREF_PASSWORD, ""), 50,
								  TextField.PASSWORD));
		form.addCommand(AgentUi.cmdBack);
		form.addCommand(AgentUi.cmdSave);
		form.setCommandListener(new AccountForm());
		JAgent.display.setCurrent(form);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == AgentUi.cmdSave) {
			// Fields are read by position. The login was appended first (index 0) and the password
			// second, so reordering the appends in show() would swap the stored values.
			Prefs.setString(PREF_LOGIN, ((TextField) form.get(0)).getString());
			Prefs.setString(PREF_PASSWORD, ((TextField) form.get(1)).getString());
			Prefs.save();
		}
		form = null;
		AgentUi.showSettings();
	}
}
