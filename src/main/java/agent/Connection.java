package agent;

import lib.store.Prefs;

/**
 * The screen's backlight, despite the name: each user action lights it for backlightMs, unless
 * it is manual (pref 39), when the * key turns it on and off.
 */
public class Connection {

	public static int backlightMs = Prefs.getInt(AgentUi.PREF_HIGHLIGHT_SECONDS, 5) * 1000;
	/** The manual backlight is on */
	boolean on = false;

	public void setLevel(int level) {
		if (!Prefs.getBoolean(AgentUi.PREF_MANUAL_HIGHLIGHT, false)) {
			// Any positive level lights the screen for backlightMs; in manual mode only the * key
			// changes the light.
			JAgent.display.flashBacklight(level > 0 ? backlightMs : 0);
		}
	}

	/** The * key */
	public void toggle() {
		if (Prefs.getBoolean(AgentUi.PREF_MANUAL_HIGHLIGHT, false)) {
			on = !on;
			// Integer.MAX_VALUE ms, about 24 days, keeps the light on until toggled off; 0 turns
			// it off.
			JAgent.display.flashBacklight(on ? Integer.MAX_VALUE : 0);
		}
	}
}
