package agent;

import java.util.TimerTask;

/**
 * The app's timed jobs: 1 pings the server, 2 redraws what shows contacts (a typing notice ran
 * out), 3 redraws the lock screen's clock, 6 tells the selected contact that we are typing.
 */
public class TimeoutTask extends TimerTask {

	private final int action;

	public TimeoutTask(int action) {
		this.action = action;
	}

	public void run() {
		// Any action number other than 1, 2, 3 and 6 does nothing.
		switch (action) {
			case 1:
				new Protocol(Protocol.PING).send(null);
				break;
			case 2: // on the event thread, in turn with the rest
				JAgent.display.callSerially(new Runnable() {
					public void run() {
						Protocol.refresh(null);
					}
				});
				break;
			case 3:
				// This runs on the timer thread, not through callSerially as case 2 does.
				ChatScreen.screen.repaint();
				break;
			case 6:
				Protocol.message(Protocol.FLAG_NOTIFY, AgentUi.selectedContact.key, " ", null);
				break;
		}
	}
}
