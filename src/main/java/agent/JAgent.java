package agent;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import lib.store.Prefs;

/**
 * The MIDlet: the class the phone starts
 */
public class JAgent extends MIDlet {

	public static Display display = null;
	/** The backlight */
	public static Connection backlight = new Connection();
	private static JAgent midlet = null;

	protected void startApp() {
		if (midlet == this) {
			return; // resumed after a pause
		}
		midlet = this;
		display = Display.getDisplay(this);
		// Icons and the stored contact list are loaded before any screen or connection uses them.
		AgentUi.loadStatusIcons();
		ContactList.loadContactsFromStore();
		AgentUi.showMainMenu();
		if (Prefs.getBoolean(AgentUi.PREF_AUTOCONNECT, false)) {
			AppState.connect();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/** Saves the contact list and the settings and ends the MIDlet */
	public static void exit() {
		if (AppState.isConnected()) {
			AppState.disconnect(); // saves the contact list too
		}
		else {
			ContactList.saveContacts();
		}
		// Settings are saved on both paths, after the contact list.
		Prefs.save();
		// notifyDestroyed does not call destroyApp, so everything is saved before it.
		midlet.notifyDestroyed();
	}
}
