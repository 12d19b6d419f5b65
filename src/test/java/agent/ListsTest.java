/*
 * Each test logs in, opens the lists menu from the contact list and picks a row of it by id. It
 * then fills the form or dialog that opens and submits it on the event thread. Finally it waits
 * for the contact list to change, and usually logs in again to check that the server kept the
 * change.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import server.MessagingServer.Body;

/** Списки...: adding contacts and groups, renaming and deleting groups */
public class ListsTest extends AppTest {

	static Form addForm() throws Exception {
		waitFor(() -> current() instanceof Form);
		return (Form) current();
	}

	static void lists(String group) throws Exception {
		// With a group row selected first, the menu acts on that group: a new contact lands in it,
		// and rename or delete target it.
		if (group != null) {
			select(AgentUi.contactList, group);
		}
		command(AgentUi.cmdLists, AgentUi.contactList);
	}

	@Test
	public void addMailContactIntoTheChosenGroup() throws Exception {
		login("alice@mail.ru", "alice");
		try (Peer dave = peer("dave@mail.ru")) {
			lists("Работа");
			choose(AgentUi.listsMenu, 0);
			Form form = addForm();
			type(form, 0, "dave@mail.ru");
			type(form, 1, "Дэйв");
			// The form's OK goes to a new ContactList as listener, run on the event thread like a
			// user's key.
			onUi(() -> new ContactList().commandAction(AgentUi.cmdOk, form));
			waitFor(() -> contact("dave@mail.ru") != null);
			// The contact first waits in the authorization group and moves to group 0 once the
			// peer answers. After a fresh login it sits in group 1, the group selected at the
			// start.
			assertEquals(ContactList.GROUP_AUTH, contact("dave@mail.ru").group);
			assertEquals(12, dave.expect(0x1009).charAt(4)); // the authorization request
			dave.send(0x1020, new Body().lps("alice@mail.ru"));
			waitFor(() -> contact("dave@mail.ru").group == 0);
		}
		login("alice@mail.ru", "alice");
		assertEquals(1, contact("dave@mail.ru").group);
		assertEquals("Дэйв", contact("dave@mail.ru").nick);
	}

	@Test
	public void addPhoneContactToSendItSms() throws Exception {
		login("bob@mail.ru", "bob");
		lists(null);
		choose(AgentUi.listsMenu, 1);
		Form form = addForm();
		type(form, 0, "Папа");
		type(form, 1, "79990001122");
		onUi(() -> new ContactList().commandAction(AgentUi.cmdOk, form));
		waitFor(() -> labels(AgentUi.contactList).contains("Папа"));
		login("bob@mail.ru", "bob");
		Contact dad = ContactList.findContact("79990001122");
		// A number-only contact goes to the phone group, and choosing it opens the SMS form with
		// its number as the first choice.
		assertEquals(ContactList.GROUP_PHONE, dad.group);
		choose(AgentUi.contactList, ContactList.contacts.indexOf(dad));
		waitFor(() -> current() == AgentUi.smsForm);
		assertEquals("79990001122", ((ChoiceGroup) AgentUi.smsForm.get(0)).getString(0));
	}

	@Test
	public void addRenameAndDeleteAGroup() throws Exception {
		login("bob@mail.ru", "bob");
		lists(null);
		choose(AgentUi.listsMenu, 2);
		dialog().setString("Семья");
		answer(true);
		// A group's label is its name followed by its online and total counts, here 0 of 0.
		waitFor(() -> labels(AgentUi.contactList).contains("Семья(0/0)"));
		lists("Семья");
		choose(AgentUi.listsMenu, 3);
		dialog().setString("Родные");
		answer(true);
		waitFor(() -> labels(AgentUi.contactList).contains("Родные(0/0)"));
		login("bob@mail.ru", "bob");
		assertTrue(labels(AgentUi.contactList).contains("Родные(0/0)"));
		lists("Родные");
		choose(AgentUi.listsMenu, 4);
		// Row 4 deletes the selected group once its dialog is answered with OK.
		answer(true);
		waitFor(() -> !labels(AgentUi.contactList).contains("Родные(0/0)"));
		login("bob@mail.ru", "bob");
		assertFalse(labels(AgentUi.contactList).contains("Родные(0/0)"));
	}

	@Test
	public void addingAnUnknownAddressShowsTheServersAnswer() throws Exception {
		login("bob@mail.ru", "bob");
		lists(null);
		choose(AgentUi.listsMenu, 0);
		Form form = addForm();
		type(form, 0, "nobody@mail.ru");
		onUi(() -> new ContactList().commandAction(AgentUi.cmdOk, form));
		assertEquals("Нет такого пользователя", ServerTest.alert());
	}

	@Test
	public void addFormSendsTheTickedFlags() throws Exception {
		login("bob@mail.ru", "bob");
		command(AgentUi.cmdLists, AgentUi.contactList);
		choose(AgentUi.listsMenu, 0);
		Form form = addForm();
		type(form, 0, "carol@mail.ru");
		((ChoiceGroup) form.get(2)).setSelectedFlags(new boolean[] {false, true, false, false});
		// With only the second of four boxes ticked, the contact has flags 8 after the next login.
		onUi(() -> new ContactList().commandAction(AgentUi.cmdOk, form));
		waitFor(() -> contact("carol@mail.ru") != null);
		login("bob@mail.ru", "bob");
		assertEquals(8, contact("carol@mail.ru").flags);
	}
}
