/*
 * Keeps the shared static lists of groups, visible contacts and hidden contacts, and fills them
 * from a received binary record in loadContacts or from the two record stores in
 * loadContactsFromStore. Status changes go through setContactStatus, which re-sorts the list and
 * redraws it when the contact list screen is showing. Several methods lock the contacts vector,
 * and sortContacts refills it in place so that lock stays valid. Form builders keep their screen
 * in a static field, and commandAction tells by identity which screen sent a command before
 * calling Protocol.
 */
package agent;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import lib.core.DialogListener;
import lib.core.RecordStorage;
import lib.store.Prefs;

/**
 * Instances hold no state of their own; each form gets a new instance only as its listener, and
 * all data lives in the static fields.
 */
public class ContactList implements CommandListener, DialogListener {

	/**
	 * Group order here is the order sortContacts uses when it regroups contacts.
	 */
	public static Vector groups = new Vector();
	/**
	 * Used as the lock object by findContact, setAllStatus, sortContacts, loadContacts and
	 * createContact.
	 */
	public static Vector contacts = new Vector();
	/**
	 * Filled by loadContacts with contacts whose flags have bit 0x10; they are kept out of
	 * contacts.
	 */
	public static Vector hiddenContacts = new Vector();
	public static ContactList instance = new ContactList();
	/**
	 * Ids 101 to 103 mark the special groups: sortContacts puts offline members of ids at or above
	 * GROUP_AUTH last, showMoveContactForm hides ids of 100 and up, and saveContacts skips
	 * GROUP_TEMP and above.
	 */
	public static final int GROUP_AUTH = 101;
	public static final int GROUP_PHONE = 102;
	public static final int GROUP_TEMP = 103;
	/**
	 * Ids for contacts made by createContact count up from 200; loadContacts numbers its records
	 * from 20.
	 */
	private static int nextId = 200;

	/**
	 * Each form reference is compared by identity in commandAction and cleared once its command is
	 * handled.
	 */
	private static Form addContactForm = null;
	private static Form addPhoneForm = null;
	private static AgentScreen moveForm = null;

	/**
	 * A key without '@' matches the first contact whose address contains it, so "123" finds
	 * address "+7123"; a key with '@' must equal the contact key exactly. An empty list or no
	 * match gives null.
	 */
	public static Contact findContact(String key) {
		synchronized (contacts) {
			if (contacts.size() > 0) {
				if (key.indexOf('@') < 0) {
					for (int i = 0; i < contacts.size(); i++) {
						Contact c = (Contact) contacts.elementAt(i);
						if (c.address.indexOf(key) >= 0)
							return c;
					}
					return null;
				}

				for (int i = 0; i < contacts.size(); i++) {
					Contact c = (Contact) contacts.elementAt(i);
					if (c.key.equals(key))
						return c;
				}
				return null;
			}
			return null;
		}
	}

	/**
	 * An out-of-range pos throws from Vector.elementAt.
	 */
	public static Contact getContact(int pos) {
		return ((Contact) contacts.elementAt(pos));
	}

	/**
	 * Unlike findContact this does not lock contacts.
	 */
	public static Contact findContactById(int id) {
		if (contacts.size() > 0) {
			for (int i = 0; i < contacts.size(); i++) {
				Contact c = (Contact) contacts.elementAt(i);
				if (c.id == id)
					return c;
			}
			return null;
		}
		return null;
	}

	/**
	 * Contacts whose key is "phone" show their address, since they all share that key.
	 */
	public static String getDisplayName(int i) {
		Contact contact = ((Contact) contacts.elementAt(i));
		if (contact.key.compareTo("phone") == 0)
			return contact.address;

		return contact.key;
	}

	/**
	 * The key must resolve to a contact; the result of findContact is read without a null check.
	 */
	public static int getStatusOf(String key) {
		Contact c = findContact(key);

		return c.status;
	}

	public static int getGroupCount() {
		return groups.size();
	}

	public static ContactGroup getGroup(int i) {
		return (ContactGroup) groups.elementAt(i);
	}

	public static ContactGroup findGroupById(int id) {
		for (int i = 0; i < groups.size(); i++) {
			ContactGroup g = getGroup(i);
			if (g.id == id)
				return g;
		}
		return null;
	}

	public static int getContactCount() {
		return contacts.size();
	}

	/**
	 * A contact going from a status of zero or below to a positive one triggers
	 * Notifier.notifyUser(1). An incoming negative status does not notify and is then stored as 3,
	 * e.g. -1 becomes 3.
	 */
	public static void setContactStatus(String key, int status) {
		Contact c = findContact(key);
		if (c != null) {
			if (c.status <= 0) {
				if (status > 0)
					Notifier.notifyUser(1);
			}
			c.status = status;

			// a status with the sign bit set is stored as 3
			if ((c.status & 0x80000000) != 0)
				c.status = 3;

			sortContacts();
			if (JAgent.display.getCurrent() == AgentUi.contactList)
				AgentUi.showContactList(true);
		}
	}

	/**
	 * loadContacts uses this with -2 to mark every contact before reading the received list.
	 */
	public static void setAllStatus(int status) {
		synchronized (contacts) {
			if (contacts.size() > 0) {
				for (int i = 0; i < contacts.size(); i++) {
					((Contact) contacts.elementAt(i)).status = status;
				}
			}
		}
	}

	/**
	 * Clears v and copies the first n entries, returning v so a new Vector can be filled in one
	 * call.
	 */
	private static Vector toVector(Vector v, Contact c[], int n) {
		v.removeAllElements();
		for (int i = 0; i < n; i++) {
			v.addElement(c[i]);
		}
		return v;
	}

	/**
	 * With PREF_SORT_MODE at 1 ("по имени") the contacts are first ordered by name, which the
	 * status passes keep. The contacts vector is refilled in place, so a lock held on it stays
	 * good.
	 */
	public static void sortContacts() {
		synchronized (contacts) {
			if (contacts == null || contacts.size() == 0)
				return;

			if (Prefs.getInt(AgentUi.PREF_SORT_MODE, 1) == 1) {
				// Insertion sort on lowercased nicks: j moves left only past strictly greater
				// nicks, so equal nicks keep their order. For nicks [b, a], c is a at i=1, j stops
				// at 0, and a is moved to the front.
				for (int i = 1; i < contacts.size(); i++) {
					Contact c = getContact(i);
					int j = i;
					while (j > 0 && getContact(j - 1).nick.toLowerCase().compareTo(c.nick.toLowerCase()) > 0)
						j--;
					contacts.removeElementAt(i);
					contacts.insertElementAt(c, j);
				}
			}
			Contact[] sorted = new Contact[contacts.size()];
			int n = 0;

			// Statuses 1 to 4 are taken in order, so contacts with status 1 come first. Status 3
			// also holds every sign-bit status, and the pass for 4 takes any higher one. Removing an
			// element shifts the rest left, so pos does not advance after a take.
			for (int i = 1; i < 5; i++) {
				int pos = 0;
				// search among contacts with certain status
				while (pos < contacts.size()) {
					Contact c = getContact(pos);
					if (i < 4 ? c.status != i : c.status < 4) {
						pos++;
						continue;
					}
					sorted[n++] = c;
					contacts.removeElement(c);
				}
			}
			// then offline contacts outside the auth, phone and temp groups
			int pos = 0;
			// A contact with a negative status is taken by none of these passes and is left out
			// when contacts is refilled from sorted.
			while (pos < contacts.size()) {
				Contact c = getContact(pos);
				if (!((c.status == 0) & (c.group < GROUP_AUTH))) {
					pos++;
					continue;
				}
				sorted[n++] = c;
				contacts.removeElement(c);
			}
			// then offline contacts in the auth, phone and temp groups
			pos = 0;
			while (pos < contacts.size()) {
				Contact c = getContact(pos);
				if (!((c.status == 0) & (c.group >= GROUP_AUTH))) {
					pos++;
					continue;
				}
				sorted[n++] = c;
				contacts.removeElement(c);
			}

			// sorted has as many slots as contacts had on entry; only the n filled ones are taken.
			toVector(contacts, sorted, n);
			// rest is a separate copy, so removals while grouping leave contacts untouched until
			// the final refill.
			Vector rest = toVector(new Vector(), sorted, n);

			// n restarts at 0 so the grouped order overwrites sorted from the front.
			n = 0;
			System.out.println(contacts.size());
			// PREF_GROUP_CONTACTS, default true, regroups the sorted list by group order. Within
			// each group the status order above is kept. Contacts whose group id matches no entry
			// in groups are dropped here, and the group counters are rebuilt from scratch.
			if (Prefs.getBoolean(AgentUi.PREF_GROUP_CONTACTS, true)) {
				try {
					for (int i = 0; i < groups.size(); i++) {
						ContactGroup g = getGroup(i);
						int ct = 0, oc = 0;
						// After a removal the next element shifts into slot j, so j-- makes the
						// loop read that slot again. With rest [x, y] both in g, x is taken at
						// j=0, y moves to 0 and is taken on the next turn.
						for (int j = 0; j < rest.size(); j++) {
							Contact c = (Contact) rest.elementAt(j);
							if (c.group == g.id) {
								sorted[n++] = c;
								ct++;
								System.out.println(c.id + ":" + c.key);
								rest.removeElement(c);
								if (c.status > 0)
									oc++;
								j--;
							}
						}
						// Counters are set for every group, zero when none of its contacts remain;
						// a contact counts as online when its status is above 0.
						g.contactCount = ct;
						g.onlineCount = oc;
					}
					// If an exception is thrown, contacts keeps the whole status-sorted list.
					toVector(contacts, sorted, n);
					sorted = null;
					System.out.println(">" + contacts.size());
				}

				catch (Exception e) {
					System.out.println("Sorting error: " + e.getMessage());
				}
			}
		}

	}

	/**
	 * Every int takes 4 bytes and every string is an int byte length followed by that many bytes.
	 * Layout: 4 unread bytes, the group count, two skipped strings, the groups, then contact
	 * records until the end of data.
	 */
	public static void loadContacts(byte[] data) {
		int pos = 4;
		int groupsCount = ByteUtils.readInt(data, pos);
		// contacts is not cleared here, so existing Contact objects can be found again and reused.
		groups.removeAllElements();
		hiddenContacts.removeAllElements();
		pos += 4;

		// two strings before the group list are read and skipped
		int uinLen = ByteUtils.readInt(data, pos);
		ByteUtils.readString(data, pos + 4, uinLen);
		pos += uinLen + 4;
		int ownNickLen = ByteUtils.readInt(data, pos);
		ByteUtils.readString(data, pos + 4, ownNickLen);
		pos += ownNickLen + 4;

		for (int i = 0; i < groupsCount; i++) {
			int groupFlags = ByteUtils.readInt(data, pos);
			int groupNameLen = ByteUtils.readInt(data, pos + 4);
			String groupName = ByteUtils.readString(data, pos + 8, groupNameLen);
			pos += groupNameLen + 8;
			// Received groups get their index as id, so they are numbered 0 to groupsCount-1.
			ContactGroup g = new ContactGroup(i, groupFlags, groupName);
			groups.addElement(g);
		}

		// Each special group is appended after the received ones unless a group with its id
		// already exists.
		if (findGroupById(GROUP_PHONE) == null)
			groups.addElement(new ContactGroup(
					ContactList.GROUP_PHONE,
					0,
					"\u0422\u0435\u043b\u0435\u0444\u043e\u043d\u043d\u044b\u0435"));

		if (findGroupById(GROUP_AUTH) == null)
			groups.addElement(new ContactGroup(
					ContactList.GROUP_AUTH,
					0,
					"\u0416\u0434\u0443 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438"));

		if (findGroupById(GROUP_TEMP) == null)
			groups.addElement(new ContactGroup(
					ContactList.GROUP_TEMP,
					0,
					"\u0412\u0440\u0435\u043c\u0435\u043d\u043d\u044b\u0435"));

		// cid is incremented before each record, so the first contact gets id 20.
		int cid = 19;
		ChatScreen.setProgress(70);
		synchronized (contacts) {
			// contacts still marked -2 after the loop were not in the received list
			setAllStatus(-2);

			// Contact record: flags, group, key, nick, extra flags, status, address.
			while (pos < data.length) {
				cid++;
				int flags = ByteUtils.readInt(data, pos);
				int group = ByteUtils.readInt(data, pos + 4);

				int keyLen = ByteUtils.readInt(data, pos + 8);
				String key = ByteUtils.readString(data, pos + 12, keyLen);
				pos += keyLen + 12;
				int nickLen = ByteUtils.readInt(data, pos);
				String nick = ByteUtils.readString(data, pos + 4, nickLen);
				if (nick.length() == 0)
					nick = key;
				pos += nickLen + 4;

				int eflags = ByteUtils.readInt(data, pos);
				int status = ByteUtils.readInt(data, pos + 4);

				// a status with the sign bit set is stored as 3
				if ((status & 0x80000000) != 0)
					status = 3;

				int addressLen = ByteUtils.readInt(data, pos + 8);
				String address = ByteUtils.readString(data, pos + 12, addressLen);
				pos += addressLen + 12;

				Contact c = null;
				// Phone contacts all have key "phone", so they are matched by address instead.
				// findContact locks contacts again, which Java allows on the same thread.
				if (key.equals("phone"))
					c = findContact(address);
				else
					c = findContact(key);

				// Only new contacts are created here. An existing one keeps its object but has its
				// id replaced with cid, which counts up from 20 in record order.
				if (c == null) {
					c = new Contact(cid);
					contacts.addElement(c);
				}

				c.nick = nick;
				c.key = key;
				c.address = address;
				c.group = group;
				c.flags = flags;
				c.extraFlags = eflags;
				c.status = status;
				c.id = cid;

				// A hidden contact leaves contacts and skips the group fixes below; its status was
				// overwritten, so the phantom pass cannot see it.
				if ((c.flags & 0x10) != 0) {
					// add hidden contact to list
					hiddenContacts.addElement(c);
					contacts.removeElement(c);
					continue;
				}
				// Group ids above 19 fall back to 0; the auth test runs last, so a phone contact
				// with extra flag bit 1 ends up in GROUP_AUTH.
				if (c.group > 19)
					c.group = 0;

				if (c.key.equals("phone"))
					c.group = GROUP_PHONE;

				if ((c.extraFlags & 1) != 0) {
					c.group = GROUP_AUTH;
				}

			}
			ChatScreen.setProgress(90);

			// delete all phantom contacts
			for (int i = 0; i < contacts.size();) {
				if (getContact(i).status == -2) {
					contacts.removeElementAt(i);
					continue;
				}
				i++;
			}
		}
		AgentUi.showContactList(false);
	}

	/**
	 * The contact goes in GROUP_TEMP with status 0 and an empty address; it is not sorted here,
	 * and saveContacts never stores it.
	 */
	public static Contact createContact(String alias) {
		Contact c = new Contact(nextId++);
		c.nick = alias;
		c.key = alias;
		c.address = new String();
		c.status = 0;
		c.group = GROUP_TEMP;
		synchronized (contacts) {
			contacts.addElement(c);
		}
		return c;
	}

	/**
	 * The source screen is matched against the stored form references, so a command from a form
	 * already cleared to null matches nothing.
	 */
	public void commandAction(Command c, Displayable s) {
		if (s == addContactForm) {
			if (c == AgentUi.cmdOk) {
				// The four flags follow the choice order in showAddContactForm: index 0 goes as
				// the last argument, 1 sets 8, 2 sets 4 and 3 sets 0x10. Choosing 0 and 2 gives
				// flags 4 with true.
				boolean[] grpflag = new boolean[4];
				((ChoiceGroup) addContactForm.get(2)).getSelectedFlags(grpflag);
				int flags = 0;
				if (grpflag[1])
					flags |= 8;
				if (grpflag[2])
					flags |= 4;
				if (grpflag[3])
					flags |= 0x10;

				int group = 0;
				// The group id comes from AgentUi.selectedGroup when it is set, otherwise 0.
				if (AgentUi.selectedGroup != null)
					group = AgentUi.selectedGroup.id;

				// Items 0 and 1 are the address and nick fields appended first in
				// showAddContactForm, so that order must stay.
				Protocol.addContact(
						flags,
						group,
						((TextField) addContactForm.get(0))
								.getString(),
						((TextField) addContactForm.get(1))
								.getString(),
						new String(), grpflag[0]);
				// On OK the form reference is dropped but the display is not changed here.
				addContactForm = null;
			} else {
				AgentUi.showMainMenu();
				addContactForm = null;
			}
		} else if (s == moveForm) {
			if (c == AgentUi.cmdSelect) {
				// Operation code 0 with the chosen item as the new group; items were added with
				// their group ids. moveForm is kept after a select.
				Protocol.modifyContact(
						AgentUi.selectedContact.id,
						0,
						moveForm.getSelected(),
						AgentUi.selectedContact.key,
						AgentUi.selectedContact.nick);
			} else {
				AgentUi.showContactMenu();
				moveForm = null;
			}
		} else if (s == addPhoneForm) {
			if (c == AgentUi.cmdOk) {
				// The three number fields are joined with commas, so a main number 111, first
				// extra 222 and empty second give "111,222,".
				Protocol.addContact(
						1048576,
						GROUP_TEMP,
						"phone",
						((TextField) addPhoneForm.get(0))
								.getString(),
						((TextField) addPhoneForm.get(1))
								.getString()
								+ ","
								+ ((TextField) addPhoneForm.get(2))
										.getString()
								+ ","
								+ ((TextField) addPhoneForm.get(3))
										.getString(), false);
			} else {
				AgentUi.showContactList(false);
			}
			// Cleared for both commands, so a later command from this screen is ignored.
			addPhoneForm = null;
		}
	}

	/**
	 * Only response 1 acts. Types 1 and 2 act on the selected contact; type 2 passes data as the
	 * new nick. Types 4 and 5 act on the selected group with codes 2 and 6. Any other response
	 * returns to the list.
	 */
	public void handleCommand(int type, int response, String data) {
		if (response == 1) {
			switch (type) {
			case 1:
				Protocol.modifyContact(
						AgentUi.selectedContact.id,
						1,
						AgentUi.selectedContact.group,
						AgentUi.selectedContact.key,
						AgentUi.selectedContact.nick);
				break;
			case 2:
				Protocol.modifyContact(AgentUi.selectedContact.id, 0,
						AgentUi.selectedContact.group,
						AgentUi.selectedContact.key, data);
				break;
			// Case 3 adds a contact with flags 2 in group 0, using data as the key.
			case 3:
				Protocol.addContact(2,
						0, data, new String(), new String(), false);
				break;
			case 4:
				Protocol.modifyContact(AgentUi.selectedGroup.id, 2, 0, data,
						new String());
				break;
			case 5:
				Protocol.modifyContact(AgentUi.selectedGroup.id, 6, 0, data,
						new String());
				break;
			}
		} else {
			AgentUi.showContactList(false);
		}
	}

	/**
	 * commandAction reads items by index, so the order address, nick, flag choices must match its
	 * reads.
	 */
	public static void showAddContactForm(String key, String defaultName) {
		addContactForm = new Form(
				"\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043a\u043e\u043d\u0442\u0430\u043a\u0442");
		addContactForm.append(new TextField("\u0410\u0434\u0440\u0435\u0441", key,
				50, TextField.EMAILADDR));
		addContactForm.append(new TextField("\u041d\u0438\u043a", defaultName,
				50, TextField.ANY));

		ChoiceGroup grp = new ChoiceGroup("\u0424\u043b\u0430\u0433\u0438",
				Choice.MULTIPLE);
		grp.append(
				"\u0417\u0430\u043f\u0440\u043e\u0441 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438",
				null);
		grp.append("\u042f \u0432\u0441\u0435\u0433\u0434\u0430 \u0432\u0438\u0434\u0438\u043c", null);
		grp.append(
				"\u042f \u0432\u0441\u0435\u0433\u0434\u0430 \u043d\u0435\u0432\u0438\u0434\u0438\u043c",
				null);
		grp.append("\u0418\u0433\u043d\u043e\u0440\u0438\u0440\u043e\u0432\u0430\u0442\u044c", null);

		// The first flag choice starts selected.
		grp.setSelectedIndex(0, true);

		addContactForm.append(grp);
		addContactForm.setCommandListener(new ContactList());
		addContactForm.addCommand(AgentUi.cmdBack);
		addContactForm.addCommand(AgentUi.cmdOk);
		JAgent.display.setCurrent(addContactForm);
	}

	public static void showAddMailContactForm() {
		showAddContactForm("@mail.ru", "\u041a\u043e\u043d\u0442\u0430\u043a\u0442");
	}

	/**
	 * One nick field and three phone fields of up to 25 characters; commandAction sends fields 1
	 * to 3 joined.
	 */
	public static void showAddPhoneForm() {
		addPhoneForm = new Form(
				"\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u043d\u044b\u0439");

		addPhoneForm.append(new TextField("\u041d\u0438\u043a", null,
				50, TextField.ANY));
		addPhoneForm.append(new TextField("\u041e\u0441\u043d\u043e\u0432\u043d\u043e\u0439", null, 25,
				TextField.PHONENUMBER));
		addPhoneForm.append(new TextField("\u0414\u043e\u043f. 1", null, 25,
				TextField.PHONENUMBER));
		addPhoneForm.append(new TextField("\u0414\u043e\u043f. 2", null, 25,
				TextField.PHONENUMBER));
		addPhoneForm.setCommandListener(new ContactList());
		addPhoneForm.addCommand(AgentUi.cmdBack);
		addPhoneForm.addCommand(AgentUi.cmdOk);

		JAgent.display.setCurrent(addPhoneForm);
	}

	/**
	 * Needs AgentUi.selectedContact set. The contact's current group and every id of 100 or more
	 * are left out, so the special groups are never offered.
	 */
	public static void showMoveContactForm() {
		moveForm = new AgentScreen(
				"\u041f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u0435 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u0430",
				false);

		for (int i = 0; i < groups.size(); i++) {
			ContactGroup grp = getGroup(i);
			if ((grp.id != AgentUi.selectedContact.group)
					& (grp.id < 100))
				moveForm.addItem(grp.title, grp.id);

		}
		moveForm.setCommandListener(new ContactList());
		moveForm.addCommand(AgentUi.cmdBack);
		moveForm.setSelectCommand(AgentUi.cmdSelect);
		moveForm.show();
	}

	/**
	 * Nothing is written when there are no contacts, even if groups changed. Store names are the
	 * storePrefix value followed by "G" or "L".
	 */
	public static void saveContacts() {
		if (contacts.size() == 0)
			return;
		try {
			RecordStorage gstore = new RecordStorage(AgentUi.storePrefix
					+ "G");
			String[] gdata = new String[groups.size()];
			for (int i = 0; i < groups.size(); i++) {
				gdata[i] = getGroup(i).serialize();
			}

			gstore.writeStrings(gdata);
			RecordStorage cstore = new RecordStorage(AgentUi.storePrefix
					+ "L");

			// cdata has one slot per contact; contacts in GROUP_TEMP or above leave their slot
			// null.
			String[] cdata = new String[contacts.size()];
			for (int i = 0; i < contacts.size(); i++) {
				Contact c2 = getContact(i);
				if (c2.group < GROUP_TEMP)
					cdata[i] = c2.serialize();
			}
			cstore.writeStrings(cdata);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// A separate try, so each contact's own save runs even when writing the stores failed.
		try {
			for (int i = 0; i < contacts.size(); i++) {
				Contact c2 = getContact(i);
				if (c2.group < GROUP_TEMP)
					c2.save();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Groups are rebuilt from the "G" store first, then contacts from "L". An exception stops the
	 * load and leaves whatever was already added.
	 */
	public static void loadContactsFromStore() {
		try {
			RecordStorage gstore = new RecordStorage(AgentUi.storePrefix
					+ "G");
			groups.removeAllElements();
			String gdata[] = gstore.readStrings();
			if (gdata != null) {
				if (gdata.length > 0) {
					for (int i = 0; i < gdata.length; i++) {
						groups.addElement(new ContactGroup(gdata[i]));
					}
				}
			}
			gdata = null;
			gstore = null;
			RecordStorage cstore = new RecordStorage(AgentUi.storePrefix
					+ "L");

			contacts.removeAllElements();
			String cdata[] = cstore.readStrings();
			if (cdata != null) {
				if (cdata.length > 0) {
					for (int i = 0; i < cdata.length; i++) {
						Contact c2 = new Contact(cdata[i]);
						// A later entry with an id already present is skipped, and load runs only
						// for contacts actually added.
						if (findContactById(c2.id) == null) {
							contacts.addElement(c2);
							c2.load();
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
