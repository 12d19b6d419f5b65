package agent;

/**
 * One line of a contact's history, and the actions that send something to the server
 */
public class Message {

	private static final String CYRILLIC =
		"абвгдеёжзийклмнопрстуфхцчшщъыьэюяАБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
	/**
	 * One Latin form per lowercase letter of CYRILLIC, 33 in all; capitals, at 33 to 65, reuse
	 * them.
	 */
	private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y",
		"k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "ts", "ch", "sh", "sch", "",
		"y", "'", "e", "yu", "ya"};

	public boolean own;
	/** ' ' while unknown, '+' delivered, '-' not delivered */
	public char mark = ' ';
	/** The line's number in the history */
	public int count;
	public String text;

	/** Adds the line to the contact's history */
	Message(boolean own, String text, Contact c) {
		this.own = own;
		this.text = text;
		synchronized (c.messages) {
			// Numbered from 1 under the history's lock, so lines added from two threads get
			// distinct numbers.
			count = c.messages.size() + 1;
			c.messages.addElement(this);
		}
	}

	/** Sends text to the contact and adds it to the history; flag 8 asks for authorization */
	public static void sendText(Contact c, String text, int flags) {
		// The history line is made before sending so that the answer can mark it delivered or not.
		Protocol.message(flags, c.key, text, new Message(true, text, c));
		if ((flags & Protocol.FLAG_AUTHORIZE) != 0) {
			AgentUi.showContactList(false);
		}
	}

	/** Sends an SMS; with a contact it goes into that contact's history too */
	public static void sendSms(Contact c, String phone, String text) {
		// Without a contact no history line is kept, and SMS_ACK shows an alert instead.
		new Protocol(Protocol.SMS).ul(0).lps(phone).lps(text)
			.send(c == null ? null : new Message(true, text, c));
	}

	public static String translit(String text) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			int k = CYRILLIC.indexOf(ch);
			if (k < 0) {
				out.append(ch);
			}
			else if (k < LATIN.length || LATIN[k % LATIN.length].length() == 0) {
				out.append(LATIN[k % LATIN.length]);
			}
			else {
				// Only the first letter is raised: Ж gives "Zh", Щ gives "Sch".
				String latin = LATIN[k - LATIN.length];
				out.append(Character.toUpperCase(latin.charAt(0))).append(latin.substring(1));
			}
		}
		return out.toString();
	}

	/** Grants the selected contact authorization */
	public static void authorize() {
		Contact c = AgentUi.selectedContact;
		new Protocol(Protocol.AUTHORIZE).lps(c.key).send(null);
		// Clears the asks-for-authorization flag at once; the answer is not awaited.
		c.extraFlags &= ~0x1000000;
		AgentUi.showContactList(false);
	}

	public static String getAuthText() {
		return "Здравствуйте. Пожалуйста, добавьте меня в список ваших контактов.";
	}

	/** Flips flag 8, 4 or 0x10 of the selected contact */
	public static void toggleFlag(int flag) {
		Contact c = AgentUi.selectedContact;
		// XOR flips just that flag; the contact itself changes only when the server accepts it, in
		// Protocol.modified().
		Protocol.modifyContact(c.id, c.flags ^ flag, c.group, c.key, c.nick);
	}

	/** 1 online, 2 away, 3 invisible: sent when connected, used at the next login otherwise */
	public static void setStatus(int index) {
		AppState.statusIndex = index;
		// When not connected send() writes nothing, but the index is still kept for the next
		// LOGIN2.
		new Protocol(Protocol.CHANGE_STATUS).ul(Protocol.status(index)).send(null);
		AgentUi.showMainMenu();
	}
}
