/*
 * Each test logs a user in against the server started for the class, often opens a Peer for a
 * second account, and checks both what the app shows and the packets the peer reads. Closing a
 * peer waits until the app shows that account at status 0, so the next step starts from a settled
 * list. Logging in again is how a test sees what the server kept.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import lib.core.RecordStorage;
import lib.store.Prefs;
import lib.ui.Dialog;
import server.MessagingServer.Body;

/** The app against the stand-in server, with a second user speaking the wire format */
public class ServerTest extends AppTest {

	static Message last(Contact c) {
		// The newest entry of the contact's messages; Vector.lastElement throws when there are
		// none.
		return (Message) c.messages.lastElement();
	}

	static String alert() throws Exception {
		waitFor(() -> current() instanceof Alert);
		String text = ((Alert) current()).getString();
		// The main menu replaces the alert, so the next step does not start on it.
		AgentUi.showMainMenu();
		return text;
	}

	@Test
	public void connectShowsTheServersContactList() throws Exception {
		login("alice@mail.ru", "alice");
		// Ordinary groups show online/total counts, while the phone and authorization groups show
		// a single count.
		assertEquals(Arrays.asList("Друзья(0/1)", "Боб", "Работа(0/0)", "Телефонные(1)", "Мама",
								   "Жду авторизации(1)", "Карина"), labels(AgentUi.contactList));
	}

	@Test
	public void wrongPasswordOrNoServerShowsTheReason() throws Exception {
		disconnect();
		Prefs.setString(AccountForm.PREF_PASSWORD, "wrong");
		// Main menu row 4 connects with the stored login and password; the wrong password brings
		// back the server's refusal.
		choose(AgentUi.mainList, 4);
		assertEquals("Неверный логин или пароль", alert());
		int closed;
		// A port that was bound and then freed has no listener, so the connect fails with an alert
		// whose text is not checked.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		Prefs.setString(AgentUi.PREF_PORT, String.valueOf(closed));
		choose(AgentUi.mainList, 4);
		alert();
		// The port from boot is put back for later tests.
		Prefs.setString(AgentUi.PREF_PORT, String.valueOf(port));
		assertFalse(AppState.isConnected());
		assertEquals("Подключиться", labels(AgentUi.mainList).get(0));
	}

	@Test
	public void presenceFollowsTheOtherUser() throws Exception {
		login("alice@mail.ru", "alice");
		Contact bob = contact("bob@mail.ru");
		try (Peer peer = peer("bob@mail.ru")) {
			// The peer sets its own status to 2, and the app's icon for it follows.
			peer.send(0x1022, new Body().ul(2));
			waitFor(() -> AgentUi.getContactIcon(bob) == AgentUi.statusIcons[2]);
			AgentUi.showMainMenu();
			choose(AgentUi.mainList, 2);
			choose(AgentUi.statusList, 3); // invisible: bob sees offline
			// The peer then reads a status packet whose first byte is 0.
			assertEquals(0, peer.expect(0x100F).charAt(0));
			choose(AgentUi.mainList, 2);
			choose(AgentUi.statusList, 1);
		}
		waitFor(() -> bob.status == 0);
	}

	@Test
	public void chatBothWaysWithDeliveryMarksAndClipboard() throws Exception {
		login("alice@mail.ru", "alice");
		Contact bob = contact("bob@mail.ru");
		try (Peer peer = peer("bob@mail.ru")) {
			openMenu(bob);
			// Contact menu row 0 opens the input box.
			choose(AgentUi.contactMenu, 0);
			waitFor(() -> current() == AgentUi.inputBox);
			AgentUi.inputBox.setString("Привет");
			command(AgentUi.cmdAnswer, AgentUi.inputBox);
			assertTrue(peer.expect(0x1009).contains("Привет"));
			// The mark turns '+' once the message is delivered; sent to an offline contact, it
			// turns '-'.
			waitFor(() -> last(bob).mark == '+');
			peer.message(0, "alice@mail.ru", "Здравствуй");
			waitFor(() -> last(bob).text.equals("Здравствуй") && current() == AgentUi.historyList);
			AgentUi.historyList.selectIndex(-1);
			// Copy takes the received text, answer opens the input box, and paste puts the text
			// there.
			command(AgentUi.cmdCopy, AgentUi.historyList);
			command(AgentUi.cmdAnswer, AgentUi.historyList);
			waitFor(() -> current() == AgentUi.inputBox);
			command(AgentUi.cmdPaste, AgentUi.inputBox);
			assertEquals("Здравствуй", AgentUi.inputBox.getString());
		}
		openMenu(contact("carol@mail.ru")); // offline: not delivered
		choose(AgentUi.contactMenu, 0);
		AgentUi.inputBox.setString("Ау");
		command(AgentUi.cmdAnswer, AgentUi.inputBox);
		waitFor(() -> last(contact("carol@mail.ru")).mark == '-');
	}

	@Test
	public void messageFromOutsideTheListMakesATemporaryContact() throws Exception {
		login("bob@mail.ru", "bob");
		try (Peer carol = peer("carol@mail.ru")) {
			carol.message(0, "bob@mail.ru", "Кто это?");
			waitFor(() -> contact("carol@mail.ru") != null);
		}
		// A sender who is not in the list is added to the temporary group, with its message
		// unread.
		assertEquals(ContactList.GROUP_TEMP, contact("carol@mail.ru").group);
		assertTrue(contact("carol@mail.ru").unread);
		openMenu(contact("carol@mail.ru"));
		// Row 9 of the contact menu opens the add-contact form.
		choose(AgentUi.contactMenu, 9);
		waitFor(() -> current().getTitle().equals("Добавить контакт"));
	}

	@Test
	public void typingNoticeGoesBothWays() throws Exception {
		Prefs.setBoolean(AgentUi.PREF_SEND_TYPING, true); // "отправлять "Вам пишут""
		login("alice@mail.ru", "alice");
		Contact bob = contact("bob@mail.ru");
		try (Peer peer = peer("bob@mail.ru")) {
			openMenu(bob);
			choose(AgentUi.contactMenu, 0);
			// The byte at offset 5 of the body, shifted left by 8, must give 0x400, so that byte
			// is 4: 4 << 8 = 0x400.
			assertEquals(0x400, peer.expect(0x1009).charAt(5) << 8);
			peer.message(0x400, "alice@mail.ru", "");
			// A typing notice from the peer switches its icon to index 10.
			waitFor(() -> AgentUi.getContactIcon(bob) == AgentUi.statusIcons[10]);
		}
		Prefs.setBoolean(AgentUi.PREF_SEND_TYPING, false);
	}

	@Test
	public void smsToANumberAndToAContactsPhone() throws Exception {
		login("alice@mail.ru", "alice");
		command(AgentUi.cmdSms, AgentUi.contactList);
		// Sending with no number ends in an alert.
		command(AgentUi.cmdAnswer, AgentUi.smsForm); // no number
		alert();
		onUi(() -> AgentUi.showContactList(false));
		command(AgentUi.cmdSms, AgentUi.contactList);
		type(AgentUi.smsForm, 0, "89161112233");
		type(AgentUi.smsForm, 1, "Привет");
		// Translit rewrites the message field in place, "Привет" to "Privet".
		command(AgentUi.cmdTranslit, AgentUi.smsForm);
		assertEquals("Privet", ((TextField) AgentUi.smsForm.get(1)).getString());
		command(AgentUi.cmdAnswer, AgentUi.smsForm);
		assertEquals("Принято к отправке", alert());

		Contact mother = ContactList.findContact("79031234567");
		AgentUi.showContactList(false);
		// Choosing a phone contact opens the SMS form; the sent text joins that contact's history
		// with mark '+'.
		choose(AgentUi.contactList, ContactList.contacts.indexOf(mother));
		waitFor(() -> current() == AgentUi.smsForm);
		type(AgentUi.smsForm, 1, "Позвони");
		command(AgentUi.cmdAnswer, AgentUi.smsForm);
		waitFor(() -> last(mother).text.equals("Позвони") && last(mother).mark == '+');
	}

	@Test
	public void contactMenuChangesReachTheServer() throws Exception {
		login("alice@mail.ru", "alice");
		Contact bob = contact("bob@mail.ru");
		openMenu(bob);
		// Row 7 renames through a dialog, row 6 moves the contact to the group picked on the next
		// screen, and row 10 sets its flags to 8.
		choose(AgentUi.contactMenu, 7);
		dialog().setString("Бобби");
		answer(true);
		waitFor(() -> bob.nick.equals("Бобби") && current() == AgentUi.contactList);
		openMenu(bob);
		choose(AgentUi.contactMenu, 6);
		waitFor(() -> current().getTitle().startsWith("Перемещение"));
		choose((AgentScreen) current(), 1);
		waitFor(() -> bob.group == 1);
		openMenu(bob);
		choose(AgentUi.contactMenu, 10);
		waitFor(() -> bob.flags == 8);
		login("alice@mail.ru", "alice"); // what the server kept
		assertEquals("Бобби", bob.nick);
		assertEquals(1, bob.group);
		assertEquals(8, bob.flags);
		openMenu(bob);
		// Row 8 deletes after confirmation, and the next login shows the server dropped the
		// contact too.
		choose(AgentUi.contactMenu, 8);
		answer(true);
		waitFor(() -> contact("bob@mail.ru") == null && current() == AgentUi.contactList);
		login("alice@mail.ru", "alice");
		assertEquals(null, contact("bob@mail.ru"));
	}

	@Test
	public void authorizationBothWays() throws Exception {
		login("alice@mail.ru", "alice");
		Contact carol = contact("carol@mail.ru");
		try (Peer peer = peer("carol@mail.ru")) {
			openMenu(carol);
			choose(AgentUi.contactMenu, 3); // ask carol
			assertEquals(12, peer.expect(0x1009).charAt(4));
			peer.message(12, "alice@mail.ru", "Добавь меня"); // and carol asks back
			// The peer's message with flags 12 sets bit 0x1000000 of the contact's extraFlags.
			waitFor(() -> (carol.extraFlags & 0x1000000) != 0);
			openMenu(carol);
			// Row 2 acts on that request and returns to the contact list.
			choose(AgentUi.contactMenu, 2);
			waitFor(() -> current() == AgentUi.contactList);
			// The peer's packet naming our login moves the contact from the authorization group to
			// group 0.
			peer.send(0x1020, new Body().lps("alice@mail.ru"));
			waitFor(() -> carol.group == 0);
		}
	}

	@Test
	public void lettersAreListedOnce() throws Exception {
		login("alice@mail.ru", "alice");
		server.mail("alice@mail.ru", "boss@mail.ru", "Отчет");
		// The server's letter raises the unread count kept in AppState.properties.
		waitFor(() -> "1".equals(AppState.properties.get("MESSAGES.UNREAD")));
		command(AgentUi.cmdMail, AgentUi.contactList);
		assertEquals(Arrays.asList("От: boss@mail.ru", "Тема: Отчет\n"), labels(AgentUi.mailList));
		// Opening the mail list empties mailQueue, so each letter is listed only once.
		assertTrue(AppState.mailQueue.isEmpty());
		command(AgentUi.cmdBack, AgentUi.mailList);
		waitFor(() -> current() == AgentUi.contactList);
	}

	@Test
	public void disconnectAndLogoutSaveTheListAndHistory() throws Exception {
		Prefs.setBoolean(AgentUi.PREF_KEEP_HISTORY, true); // "сохранять историю"
		login("alice@mail.ru", "alice");
		// With history kept, this message is stored along with the list on disconnect.
		new Message(true, "до встречи", contact("bob@mail.ru"));
		disconnect();
		assertEquals("Подключиться", labels(AgentUi.mainList).get(0));
		String[] stored = new RecordStorage("0L").readStrings();
		// The first stored record ends with the contact's nick.
		assertTrue(stored[0].endsWith("Боб"));
		ContactList.loadContactsFromStore(); // as at the next start
		// Reading the store back puts the message into the contact's history again.
		assertEquals("до встречи", last(contact("bob@mail.ru")).text);
		login("alice@mail.ru", "alice");
		try (Peer again = peer("alice@mail.ru")) {
			// A second login to the same account makes the server end the app's session with this
			// alert.
			assertEquals("Выполнен вход с другого устройства", alert());
		}
		assertFalse(AppState.isConnected());
		Prefs.setBoolean(AgentUi.PREF_KEEP_HISTORY, false);
	}

	@Test
	public void lockScreenKeepsReceiving() throws Exception {
		login("alice@mail.ru", "alice");
		command(AgentUi.cmdMenu, AgentUi.contactList);
		// While connected, main menu row 0 opens the lock screen.
		choose(AgentUi.mainList, 0);
		ChatScreen lock = ChatScreen.screen;
		waitFor(() -> current() == lock);
		try (Peer peer = peer("bob@mail.ru")) {
			peer.message(0, "alice@mail.ru", "Ты где?");
			waitFor(() -> contact("bob@mail.ru").unread);
		}
		// An incoming message marks the contact unread but leaves the lock screen shown; key 1
		// then leaves it.
		assertSame(lock, current());
		lock.keyPressed(Canvas.KEY_NUM1);
		waitFor(() -> current() == AgentUi.contactList);
	}

	@Test
	public void contactIdsCountFromTwentyAsTheServersDo() throws Exception {
		login("alice@mail.ru", "alice");
		// The first contact from the server gets id 20.
		assertEquals(20, contact("bob@mail.ru").id);
	}
}
