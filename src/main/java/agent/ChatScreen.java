/*
 * Draws a full-screen lock screen with the clock, the optional date and a connection progress bar.
 * show() creates one shared instance lazily, and setProgress repaints it only once it exists. Any
 * key goes to the contact list when connected, otherwise to the main menu.
 */
package agent;

import java.util.Calendar;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lib.store.Prefs;

/**
 * The lock screen: the clock, the date (pref 31) and, while connecting, the progress. Any key
 * leaves it.
 */
public class ChatScreen extends Canvas {

	static ChatScreen screen = null;
	private static int progress = 0;

	private ChatScreen() {
		setFullScreenMode(true);
		// Runs TimeoutTask(3) every 1000 ms after a 1000 ms delay. show() builds at most one
		// screen, so only one such timer starts.
		new Timer().schedule(new TimeoutTask(3), 1000, 1000);
	}

	public static void show() {
		if (screen == null) {
			screen = new ChatScreen();
		}
		JAgent.display.setCurrent(screen);
	}

	/** Percent of the connection done; 100 hides the bar */
	public static void setProgress(int percent) {
		progress = percent;
		if (screen != null) {
			screen.repaint();
		}
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
		g.drawString(Clock.timeString(), w / 2, h / 3, Graphics.HCENTER | Graphics.BOTTOM);
		g.setFont(Font.getDefaultFont());
		if (Prefs.getBoolean(AgentUi.PREF_SHOW_DATE, false)) {
			Calendar now = Calendar.getInstance();
			g.drawString(Clock.twoDigits(now.get(Calendar.DAY_OF_MONTH)) + "."
						 + Clock.twoDigits(now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.YEAR),
						 w / 2, h / 3 + 4, Graphics.HCENTER | Graphics.TOP);
		}
		// A value of 0 or 100 hides the bar. The fill scales linearly: 50 percent on a 120 px
		// screen fills (120-20)*50/100 = 50 px.
		if (progress > 0 && progress < 100) {
			g.drawRect(10, h * 2 / 3, w - 21, 8);
			g.fillRect(10, h * 2 / 3, (w - 20) * progress / 100, 8);
		}
	}

	protected void keyPressed(int key) {
		if (AppState.isConnected()) {
			AgentUi.showContactList(false);
		}
		else {
			AgentUi.showMainMenu();
		}
	}
}
