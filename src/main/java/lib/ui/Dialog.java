package lib.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import lib.core.DialogListener;

/**
 * A text input (rename) or a question (delete) that hands its answer to a DialogListener
 */
public class Dialog extends TextBox implements CommandListener {

	public static final Command cmdOk = new Command("OK", Command.OK, 1);
	private static final Command cmdCancel = new Command("Отмена", Command.BACK, 1);
	private final int type;
	private final DialogListener listener;

	/**
	 * @param buttons 1 for OK alone, 2 for OK and cancel
	 * @param input whether the text can be edited
	 */
	public Dialog(int type, Display display, DialogListener listener, String title,
				  String text, int buttons, boolean input) {
		// The capacity is at least 300, so input can grow past a short text. A longer text raises
		// the capacity, because TextBox throws when the text exceeds it.
		super(title, text, Math.max(300, text.length()),
			  input ? TextField.ANY : TextField.ANY | TextField.UNEDITABLE);
		this.type = type;
		this.listener = listener;
		addCommand(cmdOk);
		if (buttons > 1) {
			addCommand(cmdCancel);
		}
		setCommandListener(this);
		// The dialog shows itself, so show() needs no reference to it.
		display.setCurrent(this);
	}

	/** A question: the listener gets response 1 for OK */
	public static void show(int type, Display display, DialogListener listener,
							String title, String text, int buttons) {
		new Dialog(type, display, listener, title, text, buttons, false);
	}

	public void commandAction(Command c, Displayable d) {
		// Every command other than cmdOk counts as cancel (0). The text is passed on cancel too.
		listener.handleCommand(type, c == cmdOk ? 1 : 0, getString());
	}
}
