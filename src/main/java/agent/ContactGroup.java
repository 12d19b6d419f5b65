package agent;

import lib.core.RecordStorage;

public class ContactGroup {

	public int id;
	public int flags;
	public String title;
	public boolean expanded = true;
	/** Contacts of the group that are online */
	public int onlineCount = 0;
	/** All contacts of the group */
	public int contactCount = 0;

	public ContactGroup(int id, int flags, String title) {
		this.id = id;
		this.flags = flags;
		this.title = title;
	}

	/** From what serialize() gave */
	public ContactGroup(String stored) {
		// Fields come in the order serialize() writes them, title last.
		String[] f = RecordStorage.split(stored, '|', 3);
		id = Integer.parseInt(f[0]);
		flags = Integer.parseInt(f[1]);
		title = f[2];
	}

	public String serialize() {
		// Joined with '|'; the order must match the constructor that reads it back.
		return id + "|" + flags + "|" + title;
	}
}
