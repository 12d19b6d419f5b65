package agent;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The connection's state; its thread reads what the server sends
 */
public class AppState implements Runnable {

	/** Own status: 1 online, 2 away, 3 invisible; an index into the status icons */
	public static int statusIndex = 1;
	/** Letters not yet listed, as "sender|subject" */
	public static Vector mailQueue = new Vector();
	/** The server's user info, such as "MESSAGES.UNREAD" */
	public static Hashtable properties = new Hashtable();
	static boolean connected = false;
	/** The thread of the current connection; null when the user ended it */
	private static Thread reader = null;

	public static boolean isConnected() {
		return connected;
	}

	public static void connect() {
		ChatScreen.show();
		ChatScreen.setProgress(10);
		// Each connect starts a new thread; reader tells which one is current.
		reader = new Thread(new AppState());
		reader.start();
	}

	public static void disconnect() {
		// Cleared first, so the reader thread that fails when the socket closes does not report
		// it.
		reader = null;
		connected = false;
		Protocol.close();
		ContactList.setAllStatus(0);
		ContactList.saveContacts();
	}

	public void run() {
		try {
			Protocol.converse();
		}
		catch (final Exception e) {
			// Only the current thread reports a failure; after disconnect() or a newer connect()
			// an old thread ends silently.
			if (reader == Thread.currentThread()) {
				JAgent.display.callSerially(new Runnable() {
					public void run() {
						disconnect();
						AgentUi.showMainMenu();
						Protocol.alert("Ошибка", e.getMessage());
					}
				});
			}
		}
	}
}
