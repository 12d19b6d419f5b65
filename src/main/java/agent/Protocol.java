package agent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Displayable;

import lib.store.Prefs;

/**
 * The conversation with the messaging server (the packets of protocol.md). An instance is one
 * packet: built with ul/lps and sent, or received and read with nextInt/nextString. What is
 * received is handled on the UI's event thread, in turn with the user's commands.
 */
public class Protocol implements Runnable {

	/**
	 * Packet types, the fourth int of the 44-byte header.
	 */
	static final int HELLO = 0x1001, HELLO_ACK = 0x1002, LOGIN_ACK = 0x1004, LOGIN_REJ = 0x1005,
		PING = 0x1006, MESSAGE = 0x1008, MESSAGE_ACK = 0x1009, USER_STATUS = 0x100F,
		MESSAGE_RECV = 0x1011, MESSAGE_STATUS = 0x1012, LOGOUT = 0x1013, USER_INFO = 0x1015,
		ADD_CONTACT = 0x1019, ADD_CONTACT_ACK = 0x101A, MODIFY_CONTACT = 0x101B,
		MODIFY_CONTACT_ACK = 0x101C, AUTHORIZE = 0x1020, AUTHORIZE_ACK = 0x1021,
		CHANGE_STATUS = 0x1022, MAILBOX_STATUS = 0x1033, CONTACT_LIST2 = 0x1037, LOGIN2 = 0x1038,
		SMS = 0x1039, SMS_ACK = 0x1040, NEW_MAIL = 0x1048;
	/** Message flags */
	static final int FLAG_NORECV = 0x4, FLAG_AUTHORIZE = 0x8, FLAG_NOTIFY = 0x400;
	/**
	 * The second int of every header, after the magic number.
	 */
	private static final int PROTO_VERSION = 0x00010008;

	private static StreamConnection socket = null;
	private static InputStream in = null;
	private static OutputStream out = null;
	private static Timer timer = null;
	/**
	 * Counts the packets sent; an answer carries the seq of its request at header offset 8.
	 */
	private static int seq = 0;
	/** What each request sent waits for its answer with, by seq */
	private static Hashtable pending = new Hashtable();

	private final int msg;
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private byte[] data;
	private int pos = 0;
	/** What the request answered by this packet left, if any */
	private Object awaited = null;
	/** The connection the packet came on */
	private StreamConnection from = null;

	Protocol(int msg) {
		this.msg = msg;
	}

	Protocol ul(int value) {
		// Little-endian, as ByteUtils.readInt reads it; write() keeps the low 8 bits, so 0x1002
		// gives 02 10 00 00.
		for (int i = 0; i < 32; i += 8) {
			body.write(value >> i);
		}
		return this;
	}

	/**
	 * A 4-byte count of windows-1251 bytes, not characters, then the bytes.
	 */
	Protocol lps(String text) {
		byte[] b = ByteUtils.toBytes(text);
		ul(b.length);
		body.write(b, 0, b.length);
		return this;
	}

	int nextInt() {
		// pos moves past the int first; the read uses the old position.
		pos += 4;
		return ByteUtils.readInt(data, pos - 4);
	}

	String nextString() {
		int len = nextInt();
		pos += len;
		return ByteUtils.readString(data, pos - len, len);
	}

	/**
	 * Sends the packet. awaited (a Message or a Contact) is kept for the answer; a Message not
	 * sent is marked so at once.
	 */
	void send(Object awaited) {
		// One lock guards seq, pending and the stream, so two senders never share a seq or
		// interleave bytes.
		synchronized (Protocol.class) {
			if (out != null) {
				byte[] b = body.toByteArray();
				// The 44-byte header: magic, version, seq, type, body length, then six zero ints;
				// converse() reads this layout.
				Protocol p = new Protocol(0).ul(0xDEADBEEF).ul(PROTO_VERSION).ul(++seq).ul(msg)
					.ul(b.length);
				for (int i = 0; i < 6; i++) {
					p.ul(0);
				}
				p.body.write(b, 0, b.length);
				if (awaited != null) {
					// Registered before writing, so the answer always finds it.
					pending.put(new Integer(seq), awaited);
				}
				try {
					out.write(p.body.toByteArray());
					out.flush();
					return;
				}
				catch (IOException e) {
					// the reader thread sees the connection fail
				}
			}
		}
		// Reached when not connected or when the write failed; only a Message gets marked.
		mark(awaited, false);
	}

	static void message(int flags, String to, String text, Message awaited) {
		new Protocol(MESSAGE).ul(flags).lps(to).lps(text).lps("").send(awaited);
	}

	static int status(int statusIndex) {
		// Invisible goes out as 0x80000001; online 1 and away 2 go as they are.
		return statusIndex == 3 ? 0x80000001 : statusIndex;
	}

	/** The contact, or group, that a request asks for, kept for its answer */
	private static Contact asked(int id, int flags, int group, String address, String nick) {
		Contact c = new Contact(id);
		c.flags = flags;
		c.group = group;
		c.key = address;
		c.nick = nick;
		return c;
	}

	public static void addContact(int flags, int group, String address, String nick,
								  String phones, boolean authRequest) {
		// id -1 until ADD_CONTACT_ACK brings the server's id, in added().
		Contact c = asked(-1, flags, group, address, nick);
		c.address = phones;
		// the list first, so that it is the screen shown when the answer comes
		AgentUi.showContactList(false);
		new Protocol(ADD_CONTACT).ul(flags).ul(group).lps(address).lps(nick).lps(phones).send(c);
		if (authRequest) {
			message(FLAG_AUTHORIZE | FLAG_NORECV, address, Message.getAuthText(), null);
		}
	}

	/** Names a contact, or with flag 2 a group, by its id */
	public static void modifyContact(int id, int flags, int group, String address, String nick) {
		Contact c = asked(id, flags, group, address, nick);
		Contact old = ContactList.findContactById(id);
		// A group (flag 2) sends no phones; a contact keeps its stored phones, or none when it is
		// not in the list.
		c.address = (flags & 2) == 0 && old != null ? old.address : "";
		AgentUi.showContactList(false);
		new Protocol(MODIFY_CONTACT).ul(id).ul(flags).ul(group).lps(address).lps(nick)
			.lps(c.address).send(c);
	}

	/** Connects to the server of the settings and handles what it sends until the end */
	static void converse() throws IOException {
		// This first server only answers with the address to use, as text ending at a space, a
		// control character or the end of the stream.
		StreamConnection redirect = (StreamConnection) Connector.open("socket://"
			+ Prefs.getString(AgentUi.PREF_HOST, "mrim.mail.ru") + ":"
			+ Prefs.getString(AgentUi.PREF_PORT, "2042"));
		InputStream r = redirect.openInputStream();
		StringBuffer address = new StringBuffer();
		for (int ch; (ch = r.read()) > ' ';) {
			address.append((char) ch);
		}
		r.close();
		redirect.close();
		ChatScreen.setProgress(30);
		StreamConnection s = (StreamConnection) Connector.open("socket://" + address);
		DataInputStream input = s.openDataInputStream();
		// Set under the lock send() takes, so no packet is written before out is ready.
		synchronized (Protocol.class) {
			socket = s;
			in = input;
			out = s.openOutputStream();
			timer = new Timer();
		}
		// Its answer, HELLO_ACK, starts the login in run().
		new Protocol(HELLO).send(null);
		byte[] head = new byte[44];
		while (true) {
			// Header: seq at offset 8, type at 12, body length at 16.
			input.readFully(head);
			Protocol p = new Protocol(ByteUtils.readInt(head, 12));
			p.data = new byte[ByteUtils.readInt(head, 16)];
			input.readFully(p.data);
			// The answer's seq finds what its request left; packets answering nothing get null.
			p.awaited = pending.remove(new Integer(ByteUtils.readInt(head, 8)));
			// Kept so that run() can drop packets of a connection closed before they are handled.
			p.from = s;
			// A failure ends the loop by exception; AppState.run shows its message.
			if (p.msg == LOGIN_REJ) {
				throw new IOException(p.nextString());
			}
			if (p.msg == LOGOUT) {
				throw new IOException(p.nextInt() == 0x10 ? "Выполнен вход с другого устройства"
									  : "Сервер закрыл соединение");
			}
			// Handled on the UI thread, in arrival order, between the user's commands.
			JAgent.display.callSerially(p);
		}
	}

	static void close() {
		synchronized (Protocol.class) {
			try {
				if (socket != null) {
					// timer is set together with socket, so it exists here.
					timer.cancel();
					in.close();
					out.close();
					socket.close();
				}
			}
			catch (IOException e) {
				// closed already
			}
			// With socket null, send() writes nothing and run() drops packets still queued.
			socket = null;
			out = null;
			// Requests still waiting are forgotten; their Messages keep the mark ' '.
			pending.clear();
		}
	}

	/** Shows an alert once the screens asked for before are shown */
	static void alert(final String title, final String text) {
		JAgent.display.callSerially(new Runnable() {
			public void run() {
				AgentUi.showAlert(title, text);
			}
		});
	}

	/** Redraws the contact list, or the history of c, when it is the screen shown */
	static void refresh(Contact c) {
		Displayable d = JAgent.display.getCurrent();
		if (d == AgentUi.contactList) {
			AgentUi.showContactList(true);
		}
		else if (d == AgentUi.historyList && c == AgentUi.selectedContact) {
			AgentUi.showHistory(false);
		}
	}

	private static void mark(Object awaited, boolean delivered) {
		if (awaited instanceof Message) {
			((Message) awaited).mark = delivered ? '+' : '-';
			refresh(AgentUi.selectedContact);
		}
	}

	public void run() {
		if (from != socket) {
			return; // that connection was closed meanwhile
		}
		switch (msg) {
			case HELLO_ACK:
				// The server gives the ping period in seconds.
				int period = nextInt() * 1000;
				timer.schedule(new TimeoutTask(1), period, period);
				// Logs in with the account prefs, the status chosen beforehand and a client name.
				new Protocol(LOGIN2).lps(Prefs.getString(AccountForm.PREF_LOGIN, ""))
					.lps(Prefs.getString(AccountForm.PREF_PASSWORD, ""))
					.ul(status(AppState.statusIndex)).lps("Agent").send(null);
				ChatScreen.setProgress(50);
				break;
			case LOGIN_ACK:
				// Only from here on does the app count as connected, so a key on the lock screen
				// opens the contact list.
				AppState.connected = true;
				ChatScreen.setProgress(60);
				break;
			case USER_INFO:
				// Key and value string pairs until the body ends; Java evaluates the key first.
				while (pos < data.length) {
					AppState.properties.put(nextString(), nextString());
				}
				break;
			case CONTACT_LIST2:
				ContactList.loadContacts(data);
				ChatScreen.setProgress(100);
				break;
			case USER_STATUS:
				// Read first: the status comes before the address in the packet.
				int status = nextInt();
				ContactList.setContactStatus(nextString(), status);
				break;
			case MESSAGE_ACK:
				received();
				break;
			case MESSAGE_STATUS:
				// Status 0 means delivered.
				mark(awaited, nextInt() == 0);
				break;
			case SMS_ACK:
				boolean accepted = nextInt() == 1;
				// An SMS sent without a contact has no history line, so its result shows as an
				// alert.
				if (awaited == null) {
					alert("СМС", accepted ? "Принято к отправке" : "Не принято");
				}
				mark(awaited, accepted);
				break;
			case ADD_CONTACT_ACK:
				added((Contact) awaited, nextInt());
				break;
			case MODIFY_CONTACT_ACK:
				modified((Contact) awaited, nextInt());
				break;
			case AUTHORIZE_ACK:
				Contact c = ContactList.findContact(nextString());
				// Only a contact still in the auth group moves to group 0, losing its
				// not-authorized flag.
				if (c != null && c.group == ContactList.GROUP_AUTH) {
					c.extraFlags &= ~1;
					c.group = 0;
				}
				refresh(null);
				break;
			case NEW_MAIL:
				AppState.properties.put("MESSAGES.UNREAD", String.valueOf(nextInt()));
				// Sender, then subject, read left to right into "sender|subject".
				AppState.mailQueue.addElement(nextString() + "|" + nextString());
				refresh(null);
				break;
			case MAILBOX_STATUS:
				AppState.properties.put("MESSAGES.UNREAD", String.valueOf(nextInt()));
				refresh(null);
				break;
		}
	}

	private void received() {
		int id = nextInt();
		int flags = nextInt();
		String from = nextString();
		String text = nextString();
		// Acknowledged unless the sender asked for no receipt.
		if ((flags & FLAG_NORECV) == 0) {
			new Protocol(MESSAGE_RECV).lps(from).ul(id).send(null);
		}
		Contact c = ContactList.findContact(from);
		if (c == null) {
			// A message from an unknown address makes a contact for it.
			c = ContactList.createContact(from);
		}
		if ((flags & FLAG_NOTIFY) != 0) {
			// A typing notice: nothing enters the history; a kind 2 TimeoutTask runs once 11.1 s
			// later.
			c.activeAt = System.currentTimeMillis();
			timer.schedule(new TimeoutTask(2), 11100);
		}
		else {
			if ((flags & FLAG_AUTHORIZE) != 0) {
				// An authorization request still shows as a message and marks the contact as
				// asking.
				c.extraFlags |= 0x1000000;
			}
			new Message(false, text, c);
			c.unread = true;
			Notifier.notifyUser(2);
		}
		refresh(c);
	}

	private void added(Contact t, int status) {
		if (status != 0) {
			// Statuses 3 and 5 have their own texts; any other non-zero status shows its number.
			alert("Добавление", status == 3 ? "Нет такого пользователя"
							  : status == 5 ? "Контакт уже есть в списке" : "Ошибка сервера " + status);
			return;
		}
		// The new id follows the status in the answer.
		t.id = nextInt();
		// With flag 2 the request named a group; its name went as the address and is kept in key.
		if ((t.flags & 2) != 0) {
			// new groups go before the phone, auth and temp groups
			ContactList.groups.insertElementAt(new ContactGroup(t.id, t.flags, t.key),
				ContactList.groups.indexOf(ContactList.findGroupById(ContactList.GROUP_PHONE)));
		}
		else {
			// a temporary contact of the same address becomes the new one
			Contact c = ContactList.findContact(t.key);
			if (c == null) {
				// Otherwise the request's own Contact joins the list as it is.
				ContactList.contacts.addElement(c = t);
			}
			c.id = t.id;
			c.nick = t.nick;
			c.address = t.address;
			c.flags = t.flags;
			// a new e-mail contact has not authorized us yet
			boolean phone = c.key.equals("phone");
			// It waits in the auth group until AUTHORIZE_ACK moves it to group 0; phone contacts
			// go to the phone group.
			c.extraFlags = phone ? 0 : 1;
			c.group = phone ? ContactList.GROUP_PHONE : ContactList.GROUP_AUTH;
		}
		refresh(null);
	}

	private static void modified(Contact t, int status) {
		if (status != 0) {
			alert("Изменение", "Сервер не принял изменение: " + status);
			return;
		}
		if ((t.flags & 2) != 0) {
			ContactGroup g = ContactList.findGroupById(t.id);
			// Flag 4 on a group removes it; otherwise the group takes the new name.
			if ((t.flags & 4) != 0) {
				ContactList.groups.removeElement(g);
			}
			else {
				g.title = t.key;
			}
		}
		else {
			Contact c = ContactList.findContactById(t.id);
			c.flags = t.flags;
			c.group = t.group;
			c.nick = t.nick;
			// removed (1) or ignored (0x10): off the list
			if ((t.flags & 0x11) != 0) {
				ContactList.contacts.removeElement(c);
			}
			if ((t.flags & 0x10) != 0) {
				// Ignored contacts move to hiddenContacts; merely removed ones are dropped.
				ContactList.hiddenContacts.addElement(c);
			}
		}
		refresh(null);
	}
}
