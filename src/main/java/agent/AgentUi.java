/*
 * Builds the LCDUI screens of the messaging client and routes their commands: main menu, contact
 * list, per-contact menu, chat history, message input, SMS forms, letter list, status menu and
 * settings forms. Each screen is kept in a static field and gets a fresh AgentUi as its command
 * listener, so commandAction finds the source by comparing the Displayable with those fields and
 * then opens the next screen. Static state such as selectedContact, selectedGroup, messageFlags,
 * clipboardText and prefsMode carries the user's choice from one screen to the next. Several
 * screens therefore need selectedContact set before they open, and loadStatusIcons must run before
 * any screen that draws an icon. The settings forms read their values from Prefs and write them
 * back by fixed item positions.
 */
package agent;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import lib.store.Prefs;
import lib.ui.Dialog;

/**
 * Main menu, contact list, chat, SMS and settings screens (using AgentScreen
 * and LCDUI forms)
 */
public class AgentUi implements CommandListener, Refreshable {

	/**
	 * Contact groups with an id of 20 or less get the move, rename and visibility entries in the
	 * contact menu.
	 */
	public static final int GROUP_LIMIT = 20;
	/** Main menu (using AgentScreen) */
	static AgentScreen mainList = null;
	/** Sub-menu for settings (using AgentScreen) */
	static AgentScreen settingsList = null;
	/** Contact list (using AgentScreen) */
	static AgentScreen contactList = null;
	/** Contact menu (using AgentScreen) */
	static AgentScreen contactMenu = null;
	/** History box (using AgentScreen) */
	static AgentScreen historyList = null;
	static AgentScreen smsList = null;
	/** Menu for changing the status (using AgentScreen) */
	static AgentScreen statusList = null;
	/**
	 * Lists menu opened by the Lists command on the contact list. It is rebuilt on every open so
	 * that its group entries match selectedGroup.
	 */
	static AgentScreen listsMenu = null;
	
	/**
	 * Rebuilt by each showMail call and cleared after any command on it.
	 */
	static AgentScreen mailList = null;
	static AgentScreen searchList = null;
	static AgentScreen alertList = null;
	/** Contact chosen by the user; null means 'not chosen' */
	static Contact selectedContact = null;
	/** Group chosen by the user; null means 'not chosen' */
	static ContactGroup selectedGroup = null;
	/**
	 * The flags Message.sendText sends the typed message with. It is reset to 0 before a fresh
	 * message and after each send.
	 */
	static int messageFlags = 0;
	/** Title of the main menu */
	static String agentAddress = "Агент@mail.ru";
	/** Representation of an empty string */
	static String emptyText = new String();
	/** Starts the names of the contact list's record stores */
	static int storePrefix = 0;
	/** Copied text */
	static String clipboardText = null;
	/** Count of unread messages */
	static int unreadCount = 0;
	/*
	 * Commands
	 */
	static Command cmdExit = new Command("Выход", Command.EXIT, 1);
	static Command cmdBack = new Command("Назад", Command.BACK, 1);
	static Command cmdMenu = new Command("Меню", Command.BACK, 1);
	static Command cmdSelect = new Command("Выбрать", Command.OK, 1);
	static Command cmdSave = new Command("Сохранить", Command.OK, 1);
	static Command cmdAnswer = new Command("Ответ", Command.OK, 1);
	static Command cmdDelete = new Command("Удалить", Command.OK, 1);
	static Command cmdTranslit = new Command("Транслит", Command.ITEM, 1);
	static Command cmdSms = new Command("СМС", Command.ITEM, 1);
	static Command cmdMail = new Command("Письма", Command.ITEM, 1);
	static Command cmdContact = new Command("Контакт...", Command.ITEM, 1);
	static Command cmdLists = new Command("Списки...", Command.ITEM, 1);
	static Command cmdCopy = new Command("Копировать", Command.ITEM, 1);
	static Command cmdPaste = new Command("Вставить", Command.ITEM, 1);
	static Command cmdAdd = new Command("Добавить", Command.ITEM, 1);
	static Command cmdOk = new Command("OK", Command.OK, 1);
	/*
	 * Other UI elements
	 */
	/** Small icons arranged horizontally by status */
	static Image[] statusIcons = null;
	/** Used for typing the message */
	static TextBox inputBox = null;
	/**
	 * SMS form. Item 0 is a phone ChoiceGroup when the SMS is for a contact and a number TextField
	 * when it is free; item 1 is the text. commandAction casts item 0 according to whether
	 * selectedContact is null.
	 */
	static Form smsForm = null;
	/** Pause before autosending "user is typing" */
	static Timer typingTimer = null;
	/** Current form for setting properties */
	static Form prefsForm = null;
	/**
	 * Which form prefsForm holds: 1 is connection, 2 is interface, and -1 means none has been
	 * shown yet. It picks the save branch in commandAction.
	 */
	static int prefsMode = -1;

	/*
	 * CONSTANTS
	 */
	public static final int STATUS_ONLINE      = 0;
	public static final int STATUS_AWAY        = 1;
	public static final int STATUS_BUSY        = 2;
	public static final int STATUS_INVISIBLE   = 3;
	public static final int STATUS_UNKNOWN     = 4;
	public static final int STATUS_OFFLINE     = 5;
	public static final int GROUP_FRIENDS      = 10;
	public static final int GROUP_OTHERS       = 11;
	/** Preference IDs */
	public static final int PREF_PORT          = 21;
	public static final int PREF_HOST          = 22;
	public static final int PREF_AUTOCONNECT   = 23;
	public static final int PREF_CONN_TYPE     = 24;
	public static final int PREF_SHOW_DATE     = 31;
	public static final int PREF_FULL_SCREEN   = 32;
	public static final int PREF_GROUP_CONTACTS = 33;
	public static final int PREF_ONLY_CONNECTED = 34;
	public static final int PREF_SORT_MODE     = 35;
	public static final int PREF_GROUP_NONEMPTY = 36;
	public static final int PREF_ICON_ROW_HEIGHT = 37;
	public static final int PREF_HIGHLIGHT_SECONDS = 38;
	public static final int PREF_MANUAL_HIGHLIGHT = 39;
	public static final int PREF_SMALL_FONT    = 40;
	public static final int PREF_SHOW_SMILES   = 41;
	public static final int PREF_KEEP_HISTORY  = 42;
	public static final int PREF_SEND_TYPING   = 43;

	public static final int ROLE_DEFAULT       = 0;
	public static final int ROLE_ALT           = 1;
	public static final int TYPE_SMS           = 0x33;
	public static final int TYPE_MAIL          = 0x34;
	public static final int TYPE_PHONE         = 0x36;
	public static final int TYPE_CHAT          = 0x37;
	public static final int TYPE_GROUP_CHAT    = 0x38;
	public static final int TYPE_BOT           = 0x39;
	public static final int TYPE_SERVICE       = 0x3a;
	public static final int CMD_PING           = 0x00005a;
	public static final int CMD_PONG           = 0x00005b;
	public static final int CMD_ACK            = 0x00005c;

	/**
	 * Shows main menu of Agent (starting point)
	 */
	public static synchronized void showMainMenu() {
		// The screen is built once and reused. Only its entries and its Exit/Back command change
		// with the connection state.
		if (mainList == null) {
			mainList = new AgentScreen(agentAddress, false);
			mainList.setCommandListener(new AgentUi());
			mainList.setSelectCommand(cmdSelect);
		}
		mainList.clear();
		// The item ids are the case labels in commandAction. When connected the ids are 0, 1 and
		// 2; when offline they are 4, 2 and 10. Both cases end with 5 and 8.
		if (AppState.isConnected()) {
			mainList.addItem("Заблокировать", 0);
			mainList.addItem("Отключиться", 1);
			// Indexes statusIcons by the current status, so loadStatusIcons must already have run.
			mainList.addItem(statusIcons[AppState.statusIndex],
							 "Сменить статус", 2);
			// When connected, Back returns to the contact list. When offline, Exit ends the
			// application instead.
			mainList.removeCommand(cmdExit);
			mainList.addCommand(cmdBack);
		}
		else {
			mainList.addItem("Подключиться", 4);
			mainList.addItem(statusIcons[AppState.statusIndex],
							 "Сменить статус", 2);
			mainList.addItem("Контакт-лист", 10);
			mainList.removeCommand(cmdBack);
			mainList.addCommand(cmdExit);
		}
		mainList.addItem("Настройки", 5);
		mainList.addItem("Выход", 8);
		mainList.show();
	}

	/**
	 * Determines contact icon
	 */
	public static Image getContactIcon(Contact c) {
		// Precedence: unread beats recent activity, and both beat the status icons. For example, a
		// contact active 5 s ago that has unread messages gets icon 5, not icon 10.
		Image icon = null;
		try {
			synchronized (c) {
				// Activity within the last 11000 ms selects icon 10. An unread flag checked next
				// can still override it.
				if (System.currentTimeMillis() - c.activeAt < 11000) {
					icon = statusIcons[10];
				}
				if (c.unread) {
					icon = statusIcons[5];
				}
				if (icon != null) {
					return icon;
				}
				// Contacts in the temporary group and contacts with bit 0 of extraFlags set both
				// get icon 4, whatever their status.
				if (c.group == ContactList.GROUP_TEMP) {
					icon = statusIcons[4];
				}
				else if ((c.extraFlags & 1) != 0) {
					icon = statusIcons[4];
				}
				else if ((c.status & 0x80000000) != 0) {
					// With the high bit of status set, the bit is removed before indexing, so a
					// status of 0x80000002 uses icon 2.
					icon = statusIcons[c.status - 0x80000000];
				}
				else {
					icon = statusIcons[c.status];
				}
			}
		}
		catch (Exception ex) {
			// An out-of-range index or another failure is logged, and whatever icon was chosen so
			// far is returned, which may be null.
			System.out.println("getCImage: " + ex.getMessage());
		}
		return icon;
	}

	/**
	 * Visual representation of <code>Contact c</code>
	 */
	private static int addContactRow(Contact c, int index) {
		// Flag value 4 gives STYLE_OTHER and takes priority over flag value 8, which gives
		// STYLE_HIGHLIGHT. With neither flag set the style is 0.
		int rowType = 0;
		if ((c.flags & 4) != 0) {
			rowType = AgentScreen.STYLE_OTHER;
		}
		else if ((c.flags & 8) != 0) {
			rowType = AgentScreen.STYLE_HIGHLIGHT;
		}
		// The row index is the contact's position in ContactList, so a selection maps back through
		// ContactList.getContact.
		contactList.addRow(rowType, getContactIcon(c), c.nick, index);
		// Returns 1 only for a positive status, so callers can count connected contacts. A status
		// with the high bit set is negative as an int and counts as 0.
		return (c.status > 0) ? 1 : 0;
	}

	/** Shows the contact list */
	public static synchronized void showContactList(boolean doSelectCurrent) {
		// Built once. The Menu command nulls contactList, so the next call rebuilds it with the
		// current full-screen setting.
		if (contactList == null) {
			contactList =
				new AgentScreen("Контакт-лист",
								Prefs.getBoolean(PREF_FULL_SCREEN, false));
			contactList.setCommandListener(new AgentUi());
			contactList.setItemListener(new AgentUi());
			contactList.setFiltered(false);
			contactList.addCommand(cmdMenu);
			contactList.setSelectCommand(cmdSelect);
			contactList.addCommand(cmdSms);
			contactList.addCommand(cmdLists);
		}
		try {
			ContactList.sortContacts();
			// Rows and selections are reset before repopulating, so selectedContact and
			// selectedGroup are null after every redraw.
			contactList.clearItems();
			contactList.clear();
			selectedContact = null;
			selectedGroup = null;

			// The Letters command is shown only while letters are queued.
			if (AppState.mailQueue.size() > 0) {
				contactList.addCommand(cmdMail);
			}
			else {
				contactList.removeCommand(cmdMail);
			}
			int connectedCount = 0;
			String messagesUnread =
				(String) AppState.properties.get("MESSAGES.UNREAD");
			if (messagesUnread != null) {
				// The alert fires only when the count is nonzero and has changed: going from 2 to
				// 3 alerts, 3 to 3 does not, and 3 to 0 does not. A non-numeric value throws, and
				// the catch below falls back to the main menu.
				int uc = Integer.parseInt(messagesUnread);
				if (uc != 0 && uc != unreadCount) {
					Notifier.alert(0);
				}
				unreadCount = uc;
			}

			if (ContactList.getContactCount() > 0) {
				boolean onlyConnected = Prefs.getBoolean(PREF_ONLY_CONNECTED, false);
				if (Prefs.getBoolean(PREF_GROUP_CONTACTS, true)) {
					// ic walks the contact array once across all groups. The inner loop stops at
					// the first contact whose group differs, so each group's contacts must be
					// contiguous and appear in group order.
					int ic = 0;
					int tc = ContactList.getContactCount();
					/* Standard mode: sorted by groups */
					for (int gi = 0; gi < ContactList.getGroupCount(); gi++) {
						ContactGroup g = ContactList.getGroup(gi);
						// Groups with an id of 101 or above appear only while they hold contacts.
						if (g.id >= ContactList.GROUP_AUTH && g.contactCount == 0) continue;
						if (Prefs.getBoolean(PREF_GROUP_NONEMPTY, false) &&
							g.contactCount == 0) continue;
						// Ordinary groups show "(online/total)", for example "(3/12)". Groups with
						// an id of 101 or above show only "(3)".
						String title = "(" +
							((g.id >= ContactList.GROUP_AUTH) ? "" : g.onlineCount + "/") +
							g.contactCount + ")";
						connectedCount += g.onlineCount;
						// A group header's row index is -1 - gi, so group 0 is -1 and group 3 is
						// -4. commandAction decodes it back with -sel - 1.
						contactList.addRow(AgentScreen.STYLE_OWN,
										   g.expanded ? statusIcons[6] :
										   statusIcons[7],
										   g.title + title, -1 - gi);
						// ic advances even for hidden or collapsed contacts, so the next group
						// still starts at the right position.
						for (Contact c; (ic < tc) &&
								 (g.id == (c = ContactList.getContact(ic)).group); ic++) {
							// The only-connected setting hides contacts whose status is 0 or
							// below, unless they have unread messages or belong to the phone
							// group.
							if (onlyConnected && c.status <= 0 && !c.unread &&
								c.group != ContactList.GROUP_PHONE)
								continue;
							if (g.expanded)
							addContactRow(c, ic);
						}
					}
				}
				else {
					/* Alternative mode: don't group */
					for (int ci = 0; ci < ContactList.getContactCount(); ci++) {
						Contact c = ContactList.getContact(ci);
						if (onlyConnected && c.status <= 0 && !c.unread &&
							c.group != ContactList.GROUP_PHONE)
							continue;
						// Ungrouped mode takes the connected count from addContactRow's return
						// value.
						connectedCount += addContactRow(c, ci);
					}
				}
			}

			// The status line reads "connected/total" plus "-unread" when unreadCount is nonzero,
			// for example "4/20-2 12:30". In grouped mode the first number sums the groups'
			// online counts.
			contactList.addItem(connectedCount + "/" +
								ContactList.getContactCount() +
								((unreadCount == 0) ? "" : "-" + unreadCount) +
							" " + Clock.timeString(), statusIcons[AppState.statusIndex]);
			// The row set is final here and is drawn with the focus requested by the caller.
			contactList.refresh();
			contactList.setFocus(doSelectCurrent ? 2 : 1);
		}
		catch (Exception e) {
			// Any failure while building the list falls back to the main menu.
			showMainMenu();
		}
	}

	/** Update command set for the current display */
	public void setContactCommand (AgentScreen s, int index, boolean isSelected) {
		// Adds the Contact... command only while a row is selected. Any exception from the screen
		// is swallowed.
		try {
			if (isSelected) {
				s.addCommand(cmdContact);
			}
			else {
				s.removeCommand(cmdContact);
			}
		}
		catch (Exception e) {
			return;
		}
	}

	/**
	 * Shows the queued letters as two rows each. A record "sender|subject" such as "a@b|Hi" gives
	 * the rows "От: a@b" and "Тема: Hi". Both rows share the record's index.
	 */
	public static synchronized void showMail() {
		// Lights the backlight before opening the screen.
		JAgent.backlight.setLevel(255);
		mailList = new AgentScreen("Письма", false);
		mailList.setCommandListener(new AgentUi());
		mailList.addCommand(cmdBack);
		mailList.setMode(1);
		synchronized (AppState.mailQueue) {
			for (int i = 0; i < AppState.mailQueue.size(); i++) {
				String rec = (String) AppState.mailQueue.elementAt(i);
				int sep = rec.indexOf('|');
				mailList.addRow(AgentScreen.STYLE_OWN, "От: " +
								rec.substring(0, sep), i);
				mailList.addRow(0, "Тема: " +
								rec.substring(sep + 1) + "\n", i);
			}
		// The queue is emptied under its own lock after the rows are copied, so each letter is
		// shown only once.
		AppState.mailQueue.removeAllElements();
		}
		mailList.show();
	}

	public static void showSettings() {
		// Built once. Back in commandAction nulls it, so the next call rebuilds it.
		if (settingsList == null) {
			settingsList =
				new AgentScreen("Настройки", false);
			settingsList.addItem("Учетная запись", 0);
			settingsList.addItem("Подключение", 1);
			settingsList.addItem("Интерфейс", 2);
			settingsList.setCommandListener(new AgentUi());
			settingsList.setBackCommand(cmdBack);
			settingsList.setSelectCommand(cmdSelect);
		}
		settingsList.show();
	}

	/** Shows the dedicated menu for a contact */
	public static synchronized void showContactMenu() {
		// Lights the backlight before opening the screen.
		JAgent.backlight.setLevel(255);
		// Built from selectedContact and dropped by commandAction after any command on it. The
		// entries therefore always come from the contact chosen most recently. The item ids match
		// the case labels in commandAction.
		if (contactMenu == null) {
			contactMenu = new AgentScreen(selectedContact.nick, false);
			if (selectedContact.group != ContactList.GROUP_PHONE)
				contactMenu.addItem("Сообщение", 0);
			if (selectedContact.address.length() != 0)
				contactMenu.addItem("СМС", 1);
			if ((selectedContact.extraFlags & 0x1000000) != 0)
				contactMenu.addItem("Авторизовать", 2);
			if ((selectedContact.extraFlags & 1) != 0)
				contactMenu.addItem("Запрос авторизации", 3);
			if (selectedContact.group == ContactList.GROUP_TEMP)
				contactMenu.addItem("Добавить", 9);
			// Move, rename and the visibility entries appear only for groups up to GROUP_LIMIT.
			if (selectedContact.group <= GROUP_LIMIT) {
				contactMenu.addItem("Переместить", 6);
				contactMenu.addItem("Переименовать", 7);
			}
			if (selectedContact.group != ContactList.GROUP_TEMP)
				contactMenu.addItem("Удалить", 8);
			if (selectedContact.group <= GROUP_LIMIT) {
				// checked icon when the visibility flag is set
				contactMenu.addItem(statusIcons[(selectedContact.flags &
												 8) != 0 ? 9 : 8
												],
									"Я всегда видим для...", 10);
				contactMenu.addItem(statusIcons[(selectedContact.flags &
												 4) != 0 ? 9 : 8
									],
									"Я всегда невидим для...", 11);
				if ((selectedContact.flags & 0x10) == 0) // if not ignored
					contactMenu.addItem("Игнорировать", 12);
			}
			contactMenu.addCommand(cmdBack);
			contactMenu.setSelectCommand(cmdSelect);
		}
		// The listener is attached on every show, including when the cached screen is reused.
		contactMenu.setCommandListener(new AgentUi());
		contactMenu.show();
	}

	/**
	 * Rebuilds the chat history of selectedContact on every call. Select answers, Menu opens the
	 * contact menu, and Copy puts a message in the clipboard.
	 */
	public static synchronized void showHistory(boolean doAnswer) {
		historyList = new AgentScreen(selectedContact.nick,
									  Prefs.getBoolean(PREF_FULL_SCREEN, false));
		historyList.clearItems();
		// Opening the history marks the contact as read, so getContactIcon stops returning the
		// unread icon on the next draw.
		selectedContact.unread = false;
		historyList.addItem(selectedContact.nick, getContactIcon(selectedContact));
		Vector messages = selectedContact.messages;
		if (messages.size() > 0) {
			for (int i = 0; i < messages.size(); i++) {
				Message mes = (Message) messages.elementAt(i);
				// Each message is drawn as a header row and a text row, both with index i, so
				// getSelected yields the message index that Copy relies on. An own message with
				// mark '!' and count 3 is headed "Я(!)(3): "; a mark of ' ' gives "Я(3): ".
				historyList.addRow(mes.own ? AgentScreen.STYLE_OWN :
								AgentScreen.STYLE_OTHER,
								(mes.own ? ("Я" + ((mes.mark == ' ') ?
													"" : "(" + mes.mark + ")")) : selectedContact.nick) +
								"(" + mes.count + "): ", i,
							Prefs.getBoolean(PREF_SMALL_FONT, false), false);
				historyList.addRow(AgentScreen.STYLE_TEXT, mes.text,
							i, Prefs.getBoolean(PREF_SMALL_FONT, false),
							Prefs.getBoolean(PREF_SHOW_SMILES, false));
			}
			// Mode 1 is set only when there is at least one message.
			historyList.setMode(1);
		}
		historyList.setCommandListener(new AgentUi());
		historyList.addCommand(cmdBack);
		historyList.setSelectCommand(cmdAnswer);
		historyList.addCommand(cmdMenu);
		historyList.addCommand(cmdCopy);
		historyList.setFiltered(false);
		if (doAnswer) {
			historyList.selectIndex(-2);
		}
		historyList.refresh();
		historyList.setFocus(1);
	}

	/**
	 * The item ids 1, 2 and 3 also index statusIcons. commandAction passes the chosen id to
	 * Message.setStatus.
	 */
	public static void showStatusMenu() {
		statusList = new AgentScreen("Сменить статус", false);
		statusList.addItem(statusIcons[1], "Подключен", 1);
		statusList.addItem(statusIcons[2], "Отошел", 2);
		statusList.addItem(statusIcons[3], "Невидим", 3);
		statusList.addCommand(cmdBack);
		statusList.setSelectCommand(cmdSelect);
		statusList.setCommandListener(new AgentUi());
		statusList.show();
	}

	/** Handles UI callbacks */
	public void commandAction(Command c, Displayable d) {
		// Dispatches by comparing the event source with each screen field. Every branch returns,
		// so only one branch handles a command.
		if (d == mainList) { // main menu
			if (c == cmdBack && AppState.isConnected()) {
				showContactList(false);
				return;
			}
			if (c.getCommandType() == Command.EXIT) {
				JAgent.exit();
				return;
			}
			// Only OK-type commands, such as Select, pick an entry.
			if (c.getCommandType() != Command.OK) return;
			switch (mainList.getSelected()) {
				case 0:
					ChatScreen.show();
					break;
				case 1:
					AppState.disconnect();
					showMainMenu();
					break;
				case 2:
					showStatusMenu();
					break;
				case 4:
					AppState.connect();
					break;
				case 5:
					showSettings();
					break;
				case 8: // Exit
					JAgent.exit();
					break;
				case 9:
					ContactList.showAddMailContactForm();
					break;
				case 10: // Contact list
					// The contact list opens from the main menu only when contacts exist.
					if (ContactList.contacts.size() > 0) {
						showContactList(false);
					}
					break;
			}
			return;
		}
		if (d == contactList) {
			if (c == cmdMenu) {
				JAgent.backlight.setLevel(255);
				showMainMenu();
				// Nulling the screen forces showContactList to build a new one next time.
				contactList = null;
			}
			else if (c == cmdSelect) {
				// A non-negative selection is a contact index. A negative one is a group header,
				// as encoded in showContactList.
				if (contactList.getSelected() >= 0) {
					JAgent.backlight.setLevel(255);
					selectedContact =
						ContactList.getContact(contactList.getSelected());
					if (selectedContact == null) return;
					if (selectedContact.messages.size() != 0) {
						showHistory(true);
					}
					else {
						messageFlags = 0;
						// A key without '@' opens the SMS form. Any other key opens the text
						// input.
						if (selectedContact.key.indexOf('@') < 0) {
							showSmsForm(true);
						}
						else {
							showInputBox(null);
						}
					}
				}
				else {
					ContactGroup g =
						ContactList.getGroup(-contactList.getSelected() - 1);
					// Toggles the group open or closed, then redraws the list to show or hide its
					// contacts.
					g.expanded = !g.expanded;
					showContactList(false);
				}
			}
			else if (c == cmdSms) {
				JAgent.backlight.setLevel(255);
				showSmsForm(false);
			}
			else if (c == cmdMail) {
				showMail();
			}
			else if (c == cmdLists) {
				// A selected group header makes that group the chosen one.
				int sel = contactList.getSelected();
				// Only a selected group header whose id is below 100 becomes selectedGroup.
				// Otherwise selectedGroup is null and the group entries are left out.
				selectedGroup = (sel < 0 && ContactList.getGroup(-sel - 1).id < 100) ?
					ContactList.getGroup(-sel - 1) : null;
				listsMenu = new AgentScreen("Списки", false);
				listsMenu.addItem("Добавить контакт", 0);
				listsMenu.addItem("Добавить телефонный", 1);
				listsMenu.addItem("Добавить группу", 2);
				if (selectedGroup != null) {
					listsMenu.addItem("Переименовать группу", 3);
					listsMenu.addItem("Удалить группу", 4);
				}
				listsMenu.setCommandListener(new AgentUi());
				listsMenu.addCommand(cmdBack);
				listsMenu.setSelectCommand(cmdSelect);
				listsMenu.show();
			}
			else if (c == cmdContact) {
				selectedContact =
					ContactList.getContact(contactList.getSelected());
				showContactMenu();
			}
			return;
		}
		if (d == settingsList) {
			// Back drops the cached settings menu, so the next showSettings rebuilds it.
			if (c == cmdBack) {
				showMainMenu();
				settingsList = null;
			}
			else {
				switch (settingsList.getSelected()) {
					case 0:
						AccountForm.show();
						break;
					case 1:
						showConnectionForm();
						break;
					case 2:
						showInterfaceForm();
						break;
				}
			}
			return;
		}
		if (d == prefsForm) {
			if (c == cmdSave) {
				// The item positions read here must match the order in which showConnectionForm
				// and showInterfaceForm append items.
				boolean[] flags = null;
				switch (prefsMode) {
					case 1: // Connection
						Prefs.setInt(AgentUi.PREF_CONN_TYPE,
									 ((ChoiceGroup) (prefsForm.get(0))).
									 getSelectedIndex());
						Prefs.setString(AgentUi.PREF_PORT,
										((TextField) (prefsForm.get(1))).getString());
						Prefs.setString(AgentUi.PREF_HOST,
										((TextField) (prefsForm.get(2))).getString());
						flags = new boolean[1];
						((ChoiceGroup) (prefsForm.get(3))).
							getSelectedFlags(flags);
						// Under the MIDP rules, getSelectedFlags fills the array. When the array
						// is longer than the group, it sets the extra entries to false, which lets
						// one four-slot array be reused for the smaller groups.
						Prefs.setBoolean(AgentUi.PREF_AUTOCONNECT, flags[0]);
						break;
					case 2: // Interface
						flags = new boolean[4];
						((ChoiceGroup) (prefsForm.get(0))).getSelectedFlags
							(flags);
						Prefs.setBoolean(AgentUi.PREF_SHOW_DATE,
										 flags[0]);
						Prefs.setBoolean(AgentUi.PREF_FULL_SCREEN, flags[1]);
						Prefs.setBoolean(AgentUi.PREF_ICON_ROW_HEIGHT, flags[2]);
						// The value is read back from Prefs right after storing it, so the screen
						// takes the new height at once.
						AgentScreen.compact =
							Prefs.getBoolean(PREF_ICON_ROW_HEIGHT, true);

						((ChoiceGroup) (prefsForm.get(1))).getSelectedFlags
							(flags);
						Prefs.setBoolean(AgentUi.PREF_GROUP_CONTACTS,
										 flags[0]);
						Prefs.setBoolean(AgentUi.PREF_ONLY_CONNECTED,
										 flags[1]);
						Prefs.setBoolean(AgentUi.PREF_GROUP_NONEMPTY,
										 flags[2]);
						Prefs.setInt(AgentUi.PREF_SORT_MODE,
									 ((ChoiceGroup) (prefsForm.get(2))).
									 getSelectedIndex());
						// An empty field keeps the stored time.
						try {
							Prefs.setInt(PREF_HIGHLIGHT_SECONDS,
										 Integer.parseInt
										 (((TextField) (prefsForm.get(3))).
										  getString()));
						}
						catch (NumberFormatException e) {
						}
						((ChoiceGroup) (prefsForm.get(4))).getSelectedFlags
							(flags);
						Prefs.setBoolean(PREF_MANUAL_HIGHLIGHT, flags[0]);
						// The stored seconds become milliseconds, so 5 becomes 5000.
						Connection.backlightMs =
							Prefs.getInt(PREF_HIGHLIGHT_SECONDS, 5) * 1000;

						((ChoiceGroup) (prefsForm.get(5))).getSelectedFlags
							(flags);
						Prefs.setBoolean(PREF_SMALL_FONT, flags[0]);
						Prefs.setBoolean(PREF_SHOW_SMILES, flags[1]);
						Prefs.setBoolean(PREF_KEEP_HISTORY, flags[2]);
						Prefs.setBoolean(PREF_SEND_TYPING, flags[3]);
						AgentScreen.setSmiles
							(Prefs.getBoolean(PREF_SHOW_SMILES, false));

						// Re-sorts with the new sort mode before the list is next drawn.
						ContactList.sortContacts();
				}
				Prefs.save();
			}
			// Both Save and Back discard the form and return to the settings menu.
			prefsForm = null;
			showSettings();
			return;
		}
		if (d == contactMenu) {
			if (c == cmdBack) {
				showContactList(false);
			}
			if (c == cmdSelect) {
				switch (contactMenu.getSelected()) {
					case 0: // message
						showInputBox(null);
						break;
					case 2: // authorize
						Message.authorize();
						break;
					case 1: // sms
						showSmsForm(true);
						break;
					case 3: // authorization request
						// Sends the authorization request text to selectedContact with flag value
						// 12.
						Message.sendText(selectedContact,
												Message.getAuthText(), 12);
						break;
					case 6: // move contact
						ContactList.showMoveContactForm();
						break;
					case 7: // rename contact
						// The Dialog ids 1 to 5 used here and in the lists menu, together with a
						// new ContactList as handler, pass the user's answer back for processing.
						new Dialog(2, JAgent.display, new ContactList(),
								   "Переименование", selectedContact.nick,
								   2, true);
						break;
					case 8: // delete
						Dialog.show(1, JAgent.display,
									new ContactList(), "Удаление",
									"Вы действительно хотите удалить контакт: " +
									selectedContact.nick, 2);
						break;
					case 9: // save contact
						ContactList.showAddContactForm(selectedContact.key,
													   selectedContact.nick);
						break;
					case 10: // always_visible_for add/remove
						Message.toggleFlag(8);
						break;
					case 11: // always_invisible_for add/remove
						Message.toggleFlag(4);
						break;
					case 12: // ignore
						Message.toggleFlag(16);
						break;
				}
			}
			// The menu is dropped after any command, so the next showContactMenu rebuilds it for
			// the then-selected contact.
			contactMenu = null;
			return;
		}
		if (d == inputBox) {
			// Any command cancels the pending typing-timer task.
			if (typingTimer != null) {
				typingTimer.cancel();
			}
			if (c == cmdBack) {
				// Back keeps non-empty text in the clipboard so it can be pasted into a later
				// message.
				if (inputBox.getString().length() > 0) {
					clipboardText = inputBox.getString();
				}
				showContactMenu();
			}
			else if (c == cmdAnswer) {
				Message.sendText(selectedContact,
										inputBox.getString(),
										messageFlags);
				// Flags apply to one send only and are cleared straight after it.
				messageFlags = 0;
				showHistory(true);
			}
			else if (c == cmdPaste) {
				if (clipboardText != null) {
					// Paste appends the clipboard text at the end of the box.
					inputBox.insert(clipboardText, inputBox.size());
				}
			}
			return;
		}
		if (d == smsForm) {
			if (c == cmdBack) {
				showContactList(false);
			}
			else if (c == cmdAnswer) {
				if (selectedContact != null) {
					ChoiceGroup phones = (ChoiceGroup) smsForm.get(0);
					String phone = phones.getString(phones.getSelectedIndex());
					Message.sendSms(selectedContact, phone,
											((TextField) (smsForm.get(1))).getString());
					showHistory(true);
				}
				else {
					// Free SMS: selectedContact is null here, so item 0 is the number TextField.
					String phone = ((TextField) (smsForm.get(0))).getString();
					// The number is normalised before sending: "+79…" loses the plus, and a
					// leading 8 becomes 7, so "8916…" turns into "7916…".
					if (phone.startsWith("+")) {
						phone = phone.substring(1);
					}
					else if (phone.startsWith("8")) {
						phone = '7' + phone.substring(1); // leading 8 becomes country code 7
					}
					Message.sendSms(null, phone,
											((TextField) (smsForm.get(1))).getString());
					showContactList(false);
				}
				// The form is dropped only after a send. Translit keeps it so the edited text
				// stays in place.
				smsForm = null;
			}
			else if (c == cmdTranslit) {
				TextField message = (TextField) smsForm.get(1);
				message.setString(Message.translit(message.getString()));
			}
			return;
		}
		if (d == historyList) {
			if (c == cmdCopy) {
				// getSelected returns the message index shared by both rows of a message. Copy
				// returns early so the history screen stays open.
				clipboardText = ((Message) selectedContact.messages.
								 elementAt(historyList.getSelected())).text;
				return;
			}
			JAgent.backlight.setLevel(255);
			if (c == cmdAnswer) {
				showInputBox(null);
			}
			else if (c == cmdBack) {
				showContactList(false);
			}
			else if (c == cmdMenu) {
				showContactMenu();
			}
			// Any other command leaves the history, so the screen reference is dropped.
			historyList = null;
			return;
		}
		if (d == mailList) {
			showContactList(false);
			mailList = null;
			return;
		}
		if (d == listsMenu) {
			if (c == cmdBack) {
				showContactList(false);
				return;
			}
			// Entries 3 and 4 exist only when selectedGroup was set, so their cases can use
			// selectedGroup.title.
			switch (listsMenu.getSelected()) {
				case 0:
					ContactList.showAddMailContactForm();
					break;
				case 1:
					ContactList.showAddPhoneForm();
					break;
				case 2:
					new Dialog(3, JAgent.display, new ContactList(), "Новая группа",
							   emptyText, 2, true);
					break;
				case 3:
					new Dialog(4, JAgent.display, new ContactList(), "Переименование",
							   selectedGroup.title, 2, true);
					break;
				case 4:
					Dialog.show(5, JAgent.display, new ContactList(), "Удалить группу?",
								selectedGroup.title, 2);
					break;
			}
			return;
		}
		if (d == statusList) {
			if (c == cmdSelect) {
				int sel = statusList.getSelected();
				// Choosing the current status sends nothing. The status screen stays shown after
				// Select, and any other command returns to the main menu.
				if (sel != AppState.statusIndex) {
					Message.setStatus(sel);
				}
			}
			else {
				showMainMenu();
			}
			return;
		}
	}

	public static void showAlert(String title, String text) {
		// When the current screen is a ChatScreen or another Alert, the main menu becomes the
		// screen shown after the alert is dismissed.
		Displayable d = JAgent.display.getCurrent();
		if (d instanceof ChatScreen || d instanceof Alert)
			d = mainList;
		Alert a = new Alert(title, text, null, AlertType.ALARM);
		// The alert stays until the user dismisses it.
		a.setTimeout(Alert.FOREVER);
		JAgent.display.setCurrent(a, d);
		JAgent.backlight.setLevel(255);
	}

	public static void loadStatusIcons() {
		Image status = null;
		try {
			// The resource is a horizontal strip of 16×16 icons. Its width divided by 16 gives the
			// count, so a width of 176 gives 11 icons.
			status = Image.createImage("/res/status.png");
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		int count = status.getWidth() / 16;
		statusIcons = new Image[count];
		for (int i = 0; i < count; i++) {
			statusIcons[i] = Image.createImage(16, 16);
			// Drawing the strip at x = -i*16 moves icon i into the 16×16 image.
			statusIcons[i].getGraphics().drawImage(status, -i * 16, 0, 0);
		}
	}

	private void showInputBox(String what) {
		// Contacts whose key is the string "phone" get no text input.
		if (selectedContact.key == "phone") {
			return;
		}
		// With the typing setting on, any earlier timer is cancelled and a new one runs
		// TimeoutTask(6) after 10000 ms. commandAction cancels it when the box is left or sent.
		if (Prefs.getBoolean(PREF_SEND_TYPING, false)) {
			if (typingTimer != null) {
				typingTimer.cancel();
			}
			typingTimer = new Timer();
			typingTimer.schedule(new TimeoutTask(6),
								10000);
		}
		// The box holds up to 300 characters and starts with the given text.
		inputBox = new TextBox("Для " + selectedContact.nick,
							   what, 300, TextField.ANY);
		inputBox.setCommandListener(new AgentUi());
		inputBox.addCommand(cmdAnswer);
		inputBox.addCommand(cmdPaste);
		inputBox.addCommand(cmdBack);
		JAgent.display.setCurrent(inputBox);
	}

	private void showSmsForm(boolean forContact) {
		// Free SMS: an empty number field plus a 160-character text field.
		if (!forContact) {
			smsForm = new Form("Отправка СМС");
			smsForm.append(new TextField("Номер", new String(),
										 20, TextField.PHONENUMBER));
			smsForm.append(new TextField("Текст", "", 160, TextField.ANY));
			smsForm.setCommandListener(new AgentUi());
			smsForm.addCommand(cmdBack);
			smsForm.addCommand(cmdAnswer);
			smsForm.addCommand(cmdTranslit);
			JAgent.display.setCurrent(smsForm);
			return;
		}
		// Returns without a form when the contact has no address, unless its key is the "phone"
		// string.
		if (selectedContact.key != "phone" &&
			selectedContact.address.length() <= 0) {
			return;
		}
		String phones = selectedContact.address;
		Vector phoneList = new Vector();
		int start;
		int comma;
		// Splits the address at commas. For "111,222,333", comma 3 gives "111", comma 7 gives
		// "222", then indexOf returns -1 and the tail "333" is added after the loop. A comma at
		// position 0 is not a separator, and an empty address gives one empty entry.
		for (start = 0; (comma = phones.indexOf(',', start)) > 0;
			 start = comma + 1)
		{
			phoneList.addElement(phones.substring(start, comma));
		}
		phoneList.addElement(phones.substring(start));
		String[] phoneArray = new String[phoneList.size()];
		for (int i = 0; i < phoneList.size(); i++) {
			phoneArray[i] = (String) phoneList.elementAt(i);
		}
		smsForm = new Form("СМС для " + selectedContact.nick);
		// Exclusive choice, so sending reads exactly one number through getSelectedIndex.
		ChoiceGroup choiceGroup = new ChoiceGroup("Номер", Choice.EXCLUSIVE,
									  phoneArray, null);
		smsForm.append(choiceGroup);
		smsForm.append(new TextField("Текст", "", 160, TextField.ANY));
		smsForm.setCommandListener(new AgentUi());
		smsForm.addCommand(cmdBack);
		smsForm.addCommand(cmdAnswer);
		smsForm.addCommand(cmdTranslit);
		JAgent.display.setCurrent(smsForm);
	}

	// Settings

	private static void showConnectionForm() {
		prefsForm = new Form("Подключение");
		// The items are appended as type, port, host and auto-connect, at positions 0 to 3, which
		// the save code reads back by position.
		ChoiceGroup connType = new ChoiceGroup("Тип соединения", Choice.EXCLUSIVE);
		connType.append("Socket", null);
		connType.setSelectedIndex(Prefs.getInt(PREF_CONN_TYPE, 0), true);
		prefsForm.append(connType);
		// Port defaults to "2042" and host to a fixed server name when nothing is stored. The
		// fields accept 5 and 20 characters.
		prefsForm.append(new TextField("Порт запроса",
									   Prefs.getString(PREF_PORT, "2042"), 5, TextField.NUMERIC));
		prefsForm.append(new TextField("IP запроса",
									   Prefs.getString(PREF_HOST, "mrim.mail.ru"), 20, TextField.URL));
		ChoiceGroup misc = new ChoiceGroup("Разное", Choice.MULTIPLE);
		misc.append("Автоподключение", null);
		misc.setSelectedIndex(0, Prefs.getBoolean(PREF_AUTOCONNECT, false));
		prefsForm.append(misc);
		prefsForm.setCommandListener(new AgentUi());
		prefsForm.addCommand(cmdBack);
		prefsForm.addCommand(cmdSave);
		// Tells the save branch in commandAction that this is the connection form.
		prefsMode = 1;
		JAgent.display.setCurrent(prefsForm);
	}

	private static void showInterfaceForm() {
		// The items are appended at positions 0 to 5: display flags, contact-list flags, sort
		// mode, highlight seconds, manual highlight and chat flags. The save code reads them in
		// the same order.
		prefsForm = new Form("Интерфейс");

		ChoiceGroup screen = new ChoiceGroup("Разное", Choice.MULTIPLE);
		screen.append("дата на заставке", null);
		screen.append("во весь экран", null);
		screen.append("высота строки по иконке", null);
		screen.setSelectedIndex(0, Prefs.getBoolean(PREF_SHOW_DATE, false));
		screen.setSelectedIndex(1, Prefs.getBoolean(PREF_FULL_SCREEN, false));
		screen.setSelectedIndex(2, Prefs.getBoolean(PREF_ICON_ROW_HEIGHT, false));
		prefsForm.append(screen);

		ChoiceGroup contactList =
			new ChoiceGroup("Контакт-лист", Choice.MULTIPLE);
		contactList.append("группировать", null);
		contactList.append("только подключенные", null);
		contactList.append("только непустые группы", null);
		contactList.setSelectedIndex(0, Prefs.getBoolean(PREF_GROUP_CONTACTS, true));
		contactList.setSelectedIndex(1, Prefs.getBoolean(PREF_ONLY_CONNECTED, false));
		contactList.setSelectedIndex(2, Prefs.getBoolean(PREF_GROUP_NONEMPTY, false));
		prefsForm.append(contactList);

		ChoiceGroup sortModes =
			new ChoiceGroup("Сортировать контакт-лист", Choice.EXCLUSIVE);
		sortModes.append("по статусу", null);
		sortModes.append("по имени", null);
		// The stored sort mode selects the entry: 0 sorts by status and 1 by name. Name is the
		// default.
		sortModes.setSelectedIndex(Prefs.getInt(AgentUi.PREF_SORT_MODE, 1), true);
		prefsForm.append(sortModes);

		// Shows the stored highlight time, which defaults to 5 seconds. The save code ignores text
		// that does not parse.
		prefsForm.append(new TextField("Время подсветки (в секундах)",
									   Integer.toString
									   (Prefs.getInt(PREF_HIGHLIGHT_SECONDS, 5)),
									   5, TextField.NUMERIC));
		ChoiceGroup hiliteOnStar =
			new ChoiceGroup("Ручная подсветка (клавиша *)", Choice.MULTIPLE);
		hiliteOnStar.append("Да", null);
		hiliteOnStar.setSelectedIndex(0, Prefs.getBoolean(PREF_MANUAL_HIGHLIGHT, false));
		prefsForm.append(hiliteOnStar);

		// Save reads this group's flags 0 to 3 into the small-font, show-smiles, keep-history and
		// send-typing settings. The positions must stay in step with the save code.
		ChoiceGroup chat = new ChoiceGroup("Чат", Choice.MULTIPLE);
		chat.append("мелкий шрифт", null);
		chat.append("показывать смайлы", null);
		chat.append("сохранять историю", null);
		chat.append("отправлять \"Вам пишут\"", null);
		chat.setSelectedIndex(0, Prefs.getBoolean(PREF_SMALL_FONT, false));
		chat.setSelectedIndex(1, Prefs.getBoolean(AgentUi.PREF_SHOW_SMILES, false));
		chat.setSelectedIndex(2, Prefs.getBoolean(PREF_KEEP_HISTORY, false));
		chat.setSelectedIndex(3, Prefs.getBoolean(PREF_SEND_TYPING, false));
		prefsForm.append(chat);

		prefsForm.setCommandListener(new AgentUi());
		prefsForm.addCommand(cmdBack);
		prefsForm.addCommand(cmdSave);
		// Tells the save branch in commandAction that this is the interface form.
		prefsMode = 2;
		JAgent.display.setCurrent(prefsForm);
	}
}
