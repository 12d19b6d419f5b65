package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import server.MessagingServer.Body;

/** Slips that gave wrong results */
public class SlipsTest extends AppTest {

	@Test
	public void smallFontIsSaved() throws Exception {
		Form f = ScreensTest.openSettings(2);
		((ChoiceGroup) f.get(5)).setSelectedIndex(0, true);
		command(AgentUi.cmdSave, f);
		assertTrue(((ChoiceGroup) ScreensTest.openSettings(2).get(5)).isSelected(0));
		((ChoiceGroup) AgentUi.prefsForm.get(5)).setSelectedIndex(0, false);
		command(AgentUi.cmdSave, AgentUi.prefsForm);
	}

	@Test
	public void sortModeIsKeptAndByNameKeepsNameOrderWithinAStatus() throws Exception {
		ContactList.loadContacts(new Body().ul(0).ul(1).lps("us").lps("uussuus").ul(0).lps("Друзья")
			.ul(0).ul(0).lps("ya@mail.ru").lps("Яна").ul(0).ul(1).lps("")
			.ul(0).ul(0).lps("vova@mail.ru").lps("Вова").ul(0).ul(0).lps("")
			.ul(0).ul(0).lps("anya@mail.ru").lps("Аня").ul(0).ul(1).lps("")
			.ul(0).ul(5).lps("guest@mail.ru").lps("Гость").ul(0).ul(1).lps("").toByteArray()); // no group 5
		assertEquals(Arrays.asList("Друзья(2/3)", "Аня", "Яна", "Вова"), labels(AgentUi.contactList));
		onUi(() -> ContactList.setContactStatus("vova@mail.ru", 5)); // a status above 4 stays listed
		onUi(() -> AgentUi.showContactList(false));
		assertEquals(Arrays.asList("Друзья(3/3)", "Аня", "Яна", "Вова"), labels(AgentUi.contactList));
		Form f = ScreensTest.openSettings(2);
		((ChoiceGroup) f.get(2)).setSelectedIndex(0, true); // "по статусу"
		command(AgentUi.cmdSave, f);
		assertTrue(((ChoiceGroup) ScreensTest.openSettings(2).get(2)).isSelected(0));
		((ChoiceGroup) AgentUi.prefsForm.get(2)).setSelectedIndex(1, true);
		command(AgentUi.cmdSave, AgentUi.prefsForm);
	}

	@Test
	public void addFormSendsTheTickedFlags() throws Exception {
		login("bob@mail.ru", "bob");
		command(AgentUi.cmdLists, AgentUi.contactList);
		choose(AgentUi.listsMenu, 0);
		Form form = ListsTest.addForm();
		type(form, 0, "carol@mail.ru");
		((ChoiceGroup) form.get(2)).setSelectedFlags(new boolean[] {false, true, false, false});
		onUi(() -> new ContactList().commandAction(AgentUi.cmdOk, form));
		waitFor(() -> contact("carol@mail.ru") != null);
		login("bob@mail.ru", "bob");
		assertEquals(8, contact("carol@mail.ru").flags);
	}

	@Test
	public void contactIdsCountFromTwentyAsTheServersDo() throws Exception {
		login("alice@mail.ru", "alice");
		assertEquals(20, contact("bob@mail.ru").id);
	}
}
