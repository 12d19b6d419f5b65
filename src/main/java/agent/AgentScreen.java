package agent;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.store.Prefs;

/**
 * The app's list screen (menus, contact list, history, mail): header lines, then rows that each
 * carry an id. Up and down move the selection; fire runs the select command.
 */
public class AgentScreen extends Canvas {

	public static final int STYLE_OWN = 1;
	public static final int STYLE_OTHER = 2;
	public static final int STYLE_HIGHLIGHT = 3;
	public static final int STYLE_TEXT = 4;
	/**
	 * Indexed by a row's style, so styles must stay within 0 to 4; style 0 is used by plain rows
	 * from addItem.
	 */
	private static final int[] COLORS = {0x000000, 0x000090, 0x900000, 0x007000, 0x000000};
	/**
	 * A smiley's index here is also its 16 px column in /res/smiles.png.
	 */
	private static final String[] SMILES = {":)", ":(", ";)", ":D", ":P"};
	/** Row height follows the 16 px icon (pref 37) */
	public static boolean compact = Prefs.getBoolean(AgentUi.PREF_ICON_ROW_HEIGHT, false);
	/** Smileys in text rows are drawn from /res/smiles.png (pref 41) */
	private static boolean smiles = Prefs.getBoolean(AgentUi.PREF_SHOW_SMILES, false);
	private static Image smileImage = null;

	/**
	 * Header lines, drawn on grey under the title; they are never selected and carry no id.
	 */
	final Vector items = new Vector();
	/**
	 * The selectable rows; selected and top index into this vector.
	 */
	final Vector rows = new Vector();
	private int selected = 0;
	private int top = 0;
	private int mode = 0;
	private Command selectCommand = null;
	private CommandListener listener = null;
	private Refreshable itemListener = null;

	/** One line of text with its look */
	static class Row {
		int style;
		Image icon;
		String text;
		int id;
		boolean smallFont;
		boolean smiles;
	}

	public AgentScreen(String title, boolean fullScreen) {
		setTitle(title);
		setFullScreenMode(fullScreen);
	}

	public static void setSmiles(boolean showSmiles) {
		smiles = showSmiles;
	}

	private static Row row(int style, Image icon, String text, int id) {
		Row r = new Row();
		r.style = style;
		r.icon = icon;
		r.text = text;
		r.id = id;
		return r;
	}

	public void addItem(String text, int id) {
		addRow(0, null, text, id);
	}

	public void addItem(Image icon, String text, int id) {
		addRow(0, icon, text, id);
	}

	/** A header line, such as the contact list's status line */
	public void addItem(String text, Image icon) {
		items.addElement(row(STYLE_OWN, icon, text, 0));
	}

	public void addRow(int style, Image icon, String text, int id) {
		rows.addElement(row(style, icon, text, id));
	}

	public void addRow(int style, String text, int id) {
		addRow(style, null, text, id);
	}

	public void addRow(int style, String text, int id, boolean smallFont, boolean smiles) {
		Row r = row(style, null, text, id);
		r.smallFont = smallFont;
		r.smiles = smiles;
		rows.addElement(r);
	}

	public void clear() {
		rows.removeAllElements();
	}

	public void clearItems() {
		items.removeAllElements();
	}

	/** The id of the selected row, or -1 when there are none */
	public int getSelected() {
		if (rows.size() == 0) {
			return -1;
		}
		// Clamped on every read, because rows may have been cleared or replaced since the index
		// was set.
		selected = Math.max(0, Math.min(selected, rows.size() - 1));
		return ((Row) rows.elementAt(selected)).id;
	}

	/** A negative index counts from the end: -1 is the last row */
	public void selectIndex(int index) {
		// Not clamped here; getSelected() clamps it on the next read. With 3 rows, -1 gives index
		// 2.
		selected = index < 0 ? rows.size() + index : index;
	}

	/**
	 * Makes the screen current, keeping the selection. A screen already current is only redrawn:
	 * asking again could undo a change of screen that is still on its way.
	 */
	public void setFocus(int focus) {
		// Lets the item listener fit its commands to the selection before the screen shows.
		refresh();
		if (JAgent.display.getCurrent() != this) {
			JAgent.display.setCurrent(this);
		}
	}

	public void refresh() {
		int id = getSelected();
		if (itemListener != null) {
			// The last argument tells whether a row is selected; with no rows id is -1.
			itemListener.setContactCommand(this, id, rows.size() > 0 && id >= 0);
		}
		repaint();
	}

	public void show() {
		setFocus(1);
	}

	/** 1: rows wrap over several lines */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/** Rows are never narrowed by typed keys here: every caller asks for false */
	public void setFiltered(boolean filtered) {
	}

	public void setSelectCommand(Command c) {
		selectCommand = c;
		addCommand(c);
	}

	public void setBackCommand(Command c) {
		addCommand(c);
	}

	public void setItemListener(Refreshable r) {
		itemListener = r;
	}

	public void setCommandListener(CommandListener l) {
		// Kept so that the fire key can call the listener directly with the select command.
		listener = l;
		super.setCommandListener(l);
	}

	protected void keyPressed(int key) {
		// The * key only toggles the manual backlight and never moves the selection.
		if (key == KEY_STAR) {
			JAgent.backlight.toggle();
			return;
		}
		// Any other key lights the screen, as every user action does.
		JAgent.backlight.setLevel(255);
		int action = getGameAction(key);
		if ((action == UP || action == DOWN) && rows.size() > 0) {
			// Wraps around: adding size - 1 is one step up modulo size. With 5 rows, up from 0
			// gives 4 and down from 4 gives 0.
			selected = (getSelectedIndex() + (action == UP ? rows.size() - 1 : 1)) % rows.size();
			refresh();
		}
		else if (action == FIRE && selectCommand != null && listener != null) {
			listener.commandAction(selectCommand, this);
		}
	}

	private int getSelectedIndex() {
		getSelected();
		return selected;
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		int y = 0;
		for (int i = -1; i < items.size(); i++) {
			// the title first
			Row r = i < 0 ? row(STYLE_OWN, null, getTitle(), 0) : (Row) items.elementAt(i);
			// Measured first so that the grey band lies under the text drawn next.
			int rh = layout(null, r, y, w);
			g.setColor(0xE0E0E0);
			g.fillRect(0, y, w, rh);
			y += layout(g, r, y, w);
		}
		int sel = getSelectedIndex();
		// scroll so that the selected row fits below the header
		top = Math.max(0, Math.min(top, sel));
		// Moves top down until the rows from top to the selected one fit under the header. top
		// never passes sel, so a row taller than the space still shows from its start.
		while (top < sel && y + height(top, sel, w) > h) {
			top++;
		}
		// Stops at the bottom edge; a row partly below it is drawn and clipped.
		for (int i = top; i < rows.size() && y < h; i++) {
			Row r = (Row) rows.elementAt(i);
			if (i == sel) {
				g.setColor(0xC0D8FF);
				g.fillRect(0, y, w, layout(null, r, y, w));
			}
			y += layout(g, r, y, w);
		}
	}

	/** The height of rows from to to */
	private int height(int from, int to, int w) {
		int sum = 0;
		for (int i = from; i <= to; i++) {
			sum += layout(null, (Row) rows.elementAt(i), 0, w);
		}
		return sum;
	}

	/** Draws the row at y, or with g null only measures it; returns its height */
	private int layout(Graphics g, Row r, int y, int w) {
		Font f = Font.getFont(Font.FACE_SYSTEM, r.style == STYLE_OWN ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
							  r.smallFont ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
		// At least 17 px so that a 16 px icon or smiley fits, plus 6 px unless compact. A 15 px
		// font gives 23, or 17 when compact.
		int lineHeight = Math.max(17, f.getHeight()) + (compact ? 0 : 6);
		// Text starts past the 16 px icon when there is one.
		int x = r.icon == null ? 2 : 20;
		int line = 0;
		if (g != null) {
			g.setFont(f);
			g.setColor(COLORS[r.style]);
			if (r.icon != null) {
				g.drawImage(r.icon, 2, y + (lineHeight - 16) / 2, Graphics.TOP | Graphics.LEFT);
			}
		}
		String s = r.text;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			int smile = -1;
			for (int k = 0; smiles && r.smiles && k < SMILES.length; k++) {
				if (s.startsWith(SMILES[k], i)) {
					smile = k;
				}
			}
			int cw = smile >= 0 ? 16 : f.charWidth(ch);
			// Outside mode 1 the row is cut at the first newline or at the right edge, so it stays
			// one line high.
			if (ch == '\n' || x + cw > w - 2) {
				if (mode != 1) {
					break;
				}
				line++;
				x = 2;
				if (ch == '\n') {
					// A newline only starts the next line and is not drawn.
					continue;
				}
			}
			int ly = y + line * lineHeight;
			if (g != null && smile >= 0) {
				g.drawRegion(smileImage(), smile * 16, 0, 16, 16, 0, x, ly + (lineHeight - 16) / 2,
							 Graphics.TOP | Graphics.LEFT);
			}
			else if (g != null) {
				g.drawChar(ch, x, ly + (lineHeight - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			}
			if (smile >= 0) {
				// Skips the rest of the smiley's characters; the loop steps past its last one.
				i += SMILES[smile].length() - 1;
			}
			x += cw;
		}
		// Counts every wrapped line: 3 lines of 23 px give 69.
		return (line + 1) * lineHeight;
	}

	private static Image smileImage() {
		if (smileImage == null) {
			try {
				smileImage = Image.createImage("/res/smiles.png");
			}
			catch (IOException e) {
				// Without the image a blank white one of the same size is used, so smileys draw as
				// empty 16 px squares.
				smileImage = Image.createImage(16 * SMILES.length, 16);
			}
		}
		return smileImage;
	}
}
