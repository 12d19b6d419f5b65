package lib.core;

/**
 * Receives the answer of a lib.ui.Dialog
 */
public interface DialogListener {

	/**
	 * @param type the number the dialog was opened with
	 * @param response 1 for OK, 0 for cancel
	 * @param data the dialog's text, as typed for an input
	 */
	void handleCommand(int type, int response, String data);
}
