package agent;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.microemu.app.Headless;

import lib.store.Prefs;
import lib.ui.Dialog;
import server.MessagingServer;
import server.MessagingServer.Body;

/**
 * Boots the app once in MicroEmulator, headless, and for each test class a fresh stand-in server
 * on loopback; tests drive the app through its screens and commands.
 */
public abstract class AppTest {

	static MessagingServer server;
	static int port;

	@Before
	public void boot() throws Exception {
		// The server is null only for the first test in the JVM, so the MIDlet boots once. Statics
		// carry over between test classes.
		if (server == null) {
			Headless.main(new String[] {"--appclassloader", "system", "agent.JAgent"});
			waitFor(() -> JAgent.display != null && current() == AgentUi.mainList);
		}
		// The app is disconnected while the old server still runs.
		disconnect();
		if (server != null) {
			server.stop();
		}
		server = new MessagingServer(Files.readAllLines(Paths.get("stubs/accounts.txt"), StandardCharsets.UTF_8));
		// Port 0 takes a free port, and the host and port prefs then point the app at it.
		port = server.start(0);
		Prefs.setString(AgentUi.PREF_HOST, "127.0.0.1");
		Prefs.setString(AgentUi.PREF_PORT, String.valueOf(port));
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition c) throws Exception {
		// This polls every 20 ms and fails after 5 s, naming the screen shown at the time.
		for (long end = System.currentTimeMillis() + 5000; !c.holds(); Thread.sleep(20)) {
			assertTrue("timed out on " + current(), System.currentTimeMillis() < end);
		}
	}

	static Displayable current() {
		return JAgent.display.getCurrent();
	}

	static List<String> labels(AgentScreen s) {
		List<String> l = new ArrayList<>();
		for (Object r : s.rows) {
			l.add(((AgentScreen.Row) r).text);
		}
		return l;
	}

	/** Selects the first row whose text starts so */
	static void select(AgentScreen s, String start) {
		// This moves down one row at a time. If row 0 already matches, the selection is left as it
		// was. With no match it ends in IndexOutOfBoundsException.
		for (int i = 0; !labels(s).get(i).startsWith(start); i++) {
			s.selectIndex(i + 1);
		}
	}

	/** Selects the row with this id and presses fire */
	static void choose(AgentScreen s, int id) throws Exception {
		waitFor(() -> current() == s);
		// Row ids are not indices (group rows have negative ids), so indices are tried in turn, 0
		// to 99.
		for (int i = 0; s.getSelected() != id; i++) {
			assertTrue("no row " + id + " in " + labels(s), i < 100);
			s.selectIndex(i);
		}
		onUi(() -> s.keyPressed(s.getKeyCode(Canvas.FIRE)));
	}

	static void command(Command c, Displayable d) throws Exception {
		waitFor(() -> current() == d);
		onUi(() -> new AgentUi().commandAction(c, d));
	}

	/** Runs r on the event thread, as the phone runs the user's commands */
	static void onUi(Runnable r) throws Exception {
		Throwable[] error = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		// Errors are kept and rethrown on the test thread so they are not lost on the event
		// thread.
		JAgent.display.callSerially(() -> {
			try {
				r.run();
			}
			catch (Throwable t) {
				error[0] = t;
			}
			done.countDown();
		});
		// The test fails if the event thread has not run r within 5 s.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		if (error[0] != null) {
			throw new AssertionError(error[0]);
		}
	}

	static void type(Displayable form, int item, String text) {
		((TextField) ((Form) form).get(item)).setString(text);
	}

	static Dialog dialog() throws Exception {
		waitFor(() -> current() instanceof Dialog);
		return (Dialog) current();
	}

	/** OK, or cancel, on the dialog shown */
	static void answer(boolean ok) throws Exception {
		Dialog d = dialog();
		// Dialog treats any command but cmdOk as cancel, so cmdBack serves.
		onUi(() -> d.commandAction(ok ? Dialog.cmdOk : AgentUi.cmdBack, d));
	}

	/** Connects as this user from the main menu and waits for the contact list */
	static void login(String user, String password) throws Exception {
		disconnect();
		Prefs.setString(AccountForm.PREF_LOGIN, user);
		Prefs.setString(AccountForm.PREF_PASSWORD, password);
		onUi(AgentUi::showMainMenu);
		// Row id 4 connects, and id 1, used in disconnect, disconnects.
		choose(AgentUi.mainList, 4);
		waitFor(() -> AppState.isConnected() && current() == AgentUi.contactList);
	}

	static void disconnect() throws Exception {
		if (AppState.isConnected()) {
			onUi(AgentUi::showMainMenu);
			choose(AgentUi.mainList, 1);
		}
	}

	static Contact contact(String key) {
		return ContactList.findContact(key);
	}

	/** Opens the contact's menu from the contact list */
	static void openMenu(Contact c) throws Exception {
		onUi(() -> AgentUi.showContactList(false));
		// A contact's row id is its index in ContactList.contacts.
		for (int i = 0; AgentUi.contactList.getSelected() != ContactList.contacts.indexOf(c); i++) {
			AgentUi.contactList.selectIndex(i);
		}
		command(AgentUi.cmdContact, AgentUi.contactList);
		waitFor(() -> current() == AgentUi.contactMenu);
	}

	/** Logs a second user in; the app's list has settled when it shows that user online */
	static Peer peer(String login) throws Exception {
		Peer p = new Peer(login);
		p.shown = contact(login);
		if (p.shown != null) {
			// A status above 0 means online.
			waitFor(() -> p.shown.status > 0);
		}
		return p;
	}

	/** A second user on the stand-in server, spoken to in the wire format */
	static class Peer implements AutoCloseable {
		static final Charset CP1251 = Charset.forName("windows-1251");
		final Socket socket;
		final DataInputStream in;
		Contact shown = null;

		Peer(String login) throws IOException {
			String address;
			// The first socket only reads back a "host:port" line. Its port is the one the peer
			// talks to.
			try (Socket r = new Socket("127.0.0.1", port)) {
				address = new BufferedReader(new InputStreamReader(r.getInputStream())).readLine();
			}
			socket = new Socket("127.0.0.1", Integer.parseInt(address.split(":")[1]));
			socket.setSoTimeout(15000);
			in = new DataInputStream(socket.getInputStream());
			send(0x1038, new Body().lps(login).lps(login.substring(0, login.indexOf('@'))).ul(1).lps("peer"));
			expect(0x1037);
		}

		void send(int msg, Body body) throws IOException {
			// The header is 11 ul of 4 bytes, 44 bytes in all. The message type sits at offset 12
			// and the body length at offset 16, as expect reads them.
			Body head = new Body().ul(0xDEADBEEF).ul(0x00010008).ul(1).ul(msg).ul(body.size());
			for (int i = 0; i < 6; i++) {
				head.ul(0);
			}
			body.writeTo(head);
			socket.getOutputStream().write(head.toByteArray());
		}

		void message(int flags, String to, String text) throws IOException {
			send(0x1008, new Body().ul(flags).lps(to).lps(text).lps(""));
		}

		/** The body of the next packet of this kind, as text */
		String expect(int msg) throws IOException {
			// Packets of other types are read and dropped. The 15 s socket timeout turns a missing
			// packet into SocketTimeoutException.
			byte[] head = new byte[44];
			while (true) {
				in.readFully(head);
				ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
				byte[] body = new byte[b.getInt(16)];
				in.readFully(body);
				if (b.getInt(12) == msg) {
					// windows-1251 maps each byte to one char, so charAt(k) in the tests reads
					// body byte k.
					return new String(body, CP1251);
				}
			}
		}

		public void close() throws Exception {
			socket.close();
			if (shown != null) {
				// This waits until the app shows the peer offline, so the next test starts with
				// status 0.
				waitFor(() -> shown.status == 0);
			}
		}
	}
}
