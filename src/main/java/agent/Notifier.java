package agent;

import javax.microedition.lcdui.AlertType;

/**
 * Sound and vibration
 */
public class Notifier {

	/** New unread letters */
	public static void alert(int kind) {
		// Every kind plays the same sound and vibrates for 300 ms.
		AlertType.INFO.playSound(JAgent.display);
		JAgent.display.vibrate(300);
	}

	/** 1: a contact came online; anything else: an incoming message */
	public static void notifyUser(int event) {
		if (event == 1) {
			AlertType.CONFIRMATION.playSound(JAgent.display);
		}
		else {
			AlertType.ALARM.playSound(JAgent.display);
			JAgent.display.vibrate(500);
		}
	}
}
