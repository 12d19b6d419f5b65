package agent;

import java.util.Vector;

import lib.core.RecordStorage;
import lib.store.Prefs;

public class Contact {

	public int id;
	/** The group's id */
	public int group = 0;
	/** 4 always invisible for, 8 always visible for, 0x10 ignored, 0x100000 phone contact */
	public int flags = 0;
	/** The server's flags (1: has not authorized us) and 0x1000000: asks us for authorization */
	public int extraFlags = 0;
	public int status = 0;
	/** The shown name */
	public String nick = "";
	/** The e-mail address, or "phone" for a phone contact */
	public String key = "";
	/** Phone numbers, comma-separated */
	public String address = "";
	public boolean unread = false;
	/** When the last typing notice came */
	public long activeAt = 0;
	/** The history: Message objects */
	public Vector messages = new Vector();

	public Contact(int id) {
		this.id = id;
	}

	/** From what serialize() gave */
	public Contact(String stored) {
		String[] f = RecordStorage.split(stored, '|', 7);
		// Fields come in the order serialize() writes them, nick last.
		id = Integer.parseInt(f[0]);
		group = Integer.parseInt(f[1]);
		flags = Integer.parseInt(f[2]);
		extraFlags = Integer.parseInt(f[3]);
		key = f[4];
		address = f[5];
		nick = f[6];
	}

	public String serialize() {
		// Joined with '|'; the order must match the constructor that reads it back.
		return id + "|" + group + "|" + flags + "|" + extraFlags + "|" + key + "|" + address + "|" + nick;
	}

	private RecordStorage history() {
		// One record store per contact, named by its id.
		return new RecordStorage("H" + id);
	}

	/** Stores the history when "сохранять историю" (pref 42) is on */
	public void save() throws Exception {
		if (Prefs.getBoolean(AgentUi.PREF_KEEP_HISTORY, false)) {
			String[] data = new String[messages.size()];
			for (int i = 0; i < data.length; i++) {
				Message m = (Message) messages.elementAt(i);
				// Each line is the own flag ('1' or '0'), the delivery mark, then the text; load()
				// reads the same positions.
				data[i] = (m.own ? "1" : "0") + m.mark + m.text;
			}
			history().writeStrings(data);
		}
	}

	public void load() throws Exception {
		if (Prefs.getBoolean(AgentUi.PREF_KEEP_HISTORY, false)) {
			String[] data = history().readStrings();
			for (int i = 0; data != null && i < data.length; i++) {
				// The Message constructor adds the line to this contact's history; only the mark
				// is set afterwards.
				new Message(data[i].charAt(0) == '1', data[i].substring(2), this).mark = data[i].charAt(1);
			}
		}
	}
}
