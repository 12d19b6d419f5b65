/*
 * Tests here run with no connection. Some feed a contact list straight into ContactList, others
 * walk menus and settings forms by row id. The checks read the rows AgentScreen built, the static
 * fields the settings set, or the record stores left behind. The app, its Prefs and its contact
 * list persist between tests in one emulator run, so tests that change a setting put it back at
 * the end.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import lib.core.RecordStorage;
import lib.store.Prefs;
import server.MessagingServer.Body;

/** The app offline: its menus, settings and stored contact list */
public class ScreensTest extends AppTest {

	/** Groups Друзья and Работа; Боб (online) in the first, Аня in the second */
	static void loadContactList() {
		// The two format strings match the fields that follow, u for each ul and s for each lps:
		// each group is "us" and each contact "uussuus". In a contact the second value is the
		// group index and the sixth the status, so the first contact gets group 0 with status 1
		// and the second gets group 1 with status 0.
		ContactList.loadContacts(new Body().ul(0).ul(2).lps("us").lps("uussuus")
			.ul(0).lps("Друзья").ul(0).lps("Работа")
			.ul(0).ul(0).lps("bob@mail.ru").lps("Боб").ul(0).ul(1).lps("79161234567")
			.ul(0).ul(1).lps("ann@mail.ru").lps("Аня").ul(0).ul(0).lps("").toByteArray());
	}

	static AgentScreen.Row row(AgentScreen s, int index) {
		return (AgentScreen.Row) s.rows.elementAt(index);
	}

	static Form openSettings(int id) throws Exception {
		AgentUi.showMainMenu();
		// Main menu row 5 opens the settings list; its row 0 shows the account form, and any other
		// row shows the shared prefsForm.
		choose(AgentUi.mainList, 5);
		choose(AgentUi.settingsList, id);
		return id == 0 ? AccountForm.form : AgentUi.prefsForm;
	}

	@Test
	public void startShowsTheMainMenu() {
		assertEquals("Агент@mail.ru", AgentUi.mainList.getTitle());
		assertEquals(Arrays.asList("Подключиться", "Сменить статус", "Контакт-лист", "Настройки", "Выход"),
					 labels(AgentUi.mainList));
		assertSame(AgentUi.statusIcons[AppState.statusIndex], row(AgentUi.mainList, 1).icon);
	}

	@Test
	public void settingsAreSavedShownAgainAndKeptByBack() throws Exception {
		Form account = openSettings(0);
		type(account, 0, "bob@mail.ru");
		type(account, 1, "bob");
		// Called directly, off the event thread, the save stores the login, so reopening the form
		// shows it.
		new AccountForm().commandAction(AgentUi.cmdSave, account);
		assertEquals("bob@mail.ru", ((TextField) openSettings(0).get(0)).getString());

		Form connection = openSettings(1);
		type(connection, 2, "localhost");
		command(AgentUi.cmdBack, connection);
		// Back drops the typed host, so the field still shows the host that boot stored.
		assertEquals("127.0.0.1", ((TextField) openSettings(1).get(2)).getString());
		((ChoiceGroup) AgentUi.prefsForm.get(3)).setSelectedIndex(0, true);
		command(AgentUi.cmdSave, AgentUi.prefsForm);
		assertTrue(((ChoiceGroup) openSettings(1).get(3)).isSelected(0));
		((ChoiceGroup) AgentUi.prefsForm.get(3)).setSelectedIndex(0, false);
		command(AgentUi.cmdSave, AgentUi.prefsForm);
		// what the next start reads
		assertTrue(Arrays.asList(new RecordStorage("prefs").readStrings()).contains("1=bob@mail.ru"));
	}

	@Test
	public void interfaceSettingsTakeEffect() throws Exception {
		loadContactList();
		// A message containing ":)" gives the history a row to check for smileys.
		new Message(false, "привет :)", contact("bob@mail.ru"));
		command(AgentUi.cmdMenu, AgentUi.contactList);
		Form f = openSettings(2);
		((ChoiceGroup) f.get(0)).setSelectedFlags(new boolean[] {false, true, true});
		((ChoiceGroup) f.get(1)).setSelectedFlags(new boolean[] {false, true, false});
		// Field 3 takes seconds: 7 becomes a Connection.backlightMs of 7000.
		type(f, 3, "7");
		((ChoiceGroup) f.get(4)).setSelectedIndex(0, true);
		((ChoiceGroup) f.get(5)).setSelectedFlags(new boolean[] {false, true, false, false});
		command(AgentUi.cmdSave, f);
		assertTrue(AgentScreen.compact);
		assertEquals(7000, Connection.backlightMs);
		command(AgentUi.cmdBack, AgentUi.settingsList);
		// Main menu row 10 shows the contact list.
		choose(AgentUi.mainList, 10);
		assertTrue(AgentUi.contactList.getHeight() > AgentUi.mainList.getHeight());
		assertEquals(Arrays.asList("Боб"), labels(AgentUi.contactList)); // ungrouped, connected only
		// The star key turns the backlight on.
		AgentUi.contactList.keyPressed(Canvas.KEY_STAR);
		assertTrue(JAgent.backlight.on);
		choose(AgentUi.contactList, 0);
		assertTrue(row(AgentUi.historyList, 1).smiles);

		f = openSettings(2);
		((ChoiceGroup) f.get(0)).setSelectedFlags(new boolean[3]);
		((ChoiceGroup) f.get(1)).setSelectedFlags(new boolean[] {true, false, false});
		type(f, 3, "5");
		((ChoiceGroup) f.get(4)).setSelectedIndex(0, false);
		((ChoiceGroup) f.get(5)).setSelectedFlags(new boolean[4]);
		command(AgentUi.cmdSave, f);
		type(openSettings(2), 3, ""); // an empty field keeps the time
		command(AgentUi.cmdSave, AgentUi.prefsForm);
		waitFor(() -> current() == AgentUi.settingsList);
		// After the save with an empty field, the time is still 5000 from the save before it.
		assertEquals(5000, Connection.backlightMs);
	}

	@Test
	public void statusChosenOfflineShowsInTheMainMenu() throws Exception {
		AgentUi.showMainMenu();
		choose(AgentUi.mainList, 2);
		choose(AgentUi.statusList, 2);
		waitFor(() -> current() == AgentUi.mainList);
		// The main menu's status row takes the icon whose index is the chosen status id, here 2.
		assertSame(AgentUi.statusIcons[2], row(AgentUi.mainList, 1).icon);
		choose(AgentUi.mainList, 2);
		// Status 1 is chosen again for later tests.
		choose(AgentUi.statusList, 1);
	}

	@Test
	public void storedContactListComesBackOfflineGrouped() throws Exception {
		loadContactList();
		// The list is saved, wiped and read back, so what shows below comes only from the store.
		ContactList.saveContacts();
		ContactList.contacts.removeAllElements();
		ContactList.loadContactsFromStore(); // as at the next start
		AgentUi.showMainMenu();
		choose(AgentUi.mainList, 10);
		AgentScreen list = AgentUi.contactList;
		assertEquals(Arrays.asList("Друзья(0/1)", "Боб", "Работа(0/1)", "Аня"), labels(list));
		// Statuses are not restored from the store: the first contact, loaded with status 1, comes
		// back with 0, and each group shows 0/1.
		assertEquals(0, contact("bob@mail.ru").status);
		// The first entry of items starts with the whole list's online and total counts, 0 of 2.
		assertTrue(((AgentScreen.Row) list.items.elementAt(0)).text.startsWith("0/2 "));
		// Row -1 is the first group's header; choosing it hides that group's contacts, and
		// choosing it again shows them.
		choose(list, -1);
		assertEquals(Arrays.asList("Друзья(0/1)", "Работа(0/1)", "Аня"), labels(list));
		choose(list, -1);
		// With the first group open again, index 1 is its contact.
		list.selectIndex(1);
		command(AgentUi.cmdContact, list);
		waitFor(() -> current() == AgentUi.contactMenu);
		assertEquals("Боб", AgentUi.contactMenu.getTitle());
		command(AgentUi.cmdBack, AgentUi.contactMenu);
	}

	@Test
	public void renameAndDeleteDialogsOpenAndCancelToTheList() throws Exception {
		loadContactList();
		// Contact menu rows 7 and 8 open the rename and delete dialogs; both name the contact, and
		// cancel returns to the list.
		for (int item : new int[] {7, 8}) {
			AgentUi.contactList.selectIndex(1);
			command(AgentUi.cmdContact, AgentUi.contactList);
			choose(AgentUi.contactMenu, item);
			assertTrue(dialog().getString().contains("Боб"));
			answer(false);
			waitFor(() -> current() == AgentUi.contactList);
		}
	}

	@Test
	public void exitSavesAndEndsTheMidletAndAutoconnectConnectsAtStart() throws Exception {
		loadContactList();
		// The highlight time is stored under id 38, as the "38=6" record checked after exit shows.
		Prefs.setInt(AgentUi.PREF_HIGHLIGHT_SECONDS, 6);
		Prefs.setBoolean(AgentUi.PREF_AUTOCONNECT, true);
		Prefs.setString(AccountForm.PREF_LOGIN, "bob@mail.ru");
		Prefs.setString(AccountForm.PREF_PASSWORD, "bob");
		AgentUi.showMainMenu();
		// Main menu row 8 exits; the test waits until JAgent is no longer the current MIDlet.
		choose(AgentUi.mainList, 8);
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof JAgent));
		// After exit, the contact list store "0L" holds two records for this list.
		assertEquals(2, new RecordStorage("0L").readStrings().length);
		assertTrue(Arrays.asList(new RecordStorage("prefs").readStrings()).contains("38=6"));
		// A second start with autoconnect on logs in with the stored account and shows the contact
		// list.
		Headless.main(new String[] {"--appclassloader", "system", "agent.JAgent"});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof JAgent && AppState.isConnected()
				&& current() == AgentUi.contactList);
		Prefs.setBoolean(AgentUi.PREF_AUTOCONNECT, false);
	}

	@Test
	public void smallFontIsSaved() throws Exception {
		Form f = openSettings(2);
		((ChoiceGroup) f.get(5)).setSelectedIndex(0, true);
		command(AgentUi.cmdSave, f);
		assertTrue(((ChoiceGroup) openSettings(2).get(5)).isSelected(0));
		((ChoiceGroup) AgentUi.prefsForm.get(5)).setSelectedIndex(0, false);
		command(AgentUi.cmdSave, AgentUi.prefsForm);
	}

	@Test
	public void sortModeIsKeptAndByNameKeepsNameOrderWithinAStatus() throws Exception {
		// The fourth contact names group 5, which the list lacks, so it is neither counted nor
		// listed, and the group shows 2 online of 3.
		ContactList.loadContacts(new Body().ul(0).ul(1).lps("us").lps("uussuus").ul(0).lps("Друзья")
			.ul(0).ul(0).lps("ya@mail.ru").lps("Яна").ul(0).ul(1).lps("")
			.ul(0).ul(0).lps("vova@mail.ru").lps("Вова").ul(0).ul(0).lps("")
			.ul(0).ul(0).lps("anya@mail.ru").lps("Аня").ul(0).ul(1).lps("")
			.ul(0).ul(5).lps("guest@mail.ru").lps("Гость").ul(0).ul(1).lps("").toByteArray()); // no group 5
		// The two online contacts come first in name order, and the offline one comes last.
		assertEquals(Arrays.asList("Друзья(2/3)", "Аня", "Яна", "Вова"), labels(AgentUi.contactList));
		onUi(() -> ContactList.setContactStatus("vova@mail.ru", 5)); // a status above 4 stays listed
		onUi(() -> AgentUi.showContactList(false));
		assertEquals(Arrays.asList("Друзья(3/3)", "Аня", "Яна", "Вова"), labels(AgentUi.contactList));
		Form f = openSettings(2);
		((ChoiceGroup) f.get(2)).setSelectedIndex(0, true); // "по статусу"
		command(AgentUi.cmdSave, f);
		assertTrue(((ChoiceGroup) openSettings(2).get(2)).isSelected(0));
		((ChoiceGroup) AgentUi.prefsForm.get(2)).setSelectedIndex(1, true);
		command(AgentUi.cmdSave, AgentUi.prefsForm);
	}
}
