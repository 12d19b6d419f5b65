/*
 * Stand-in for the messaging server, which can't be had here: a small working server on
 * loopback that speaks the packets of the wire format to the app (accounts, contact lists,
 * presence, messages, SMS acknowledgement, contact changes, authorization, letters). Plain Java SE.
 *
 * java stubs/server/MessagingServer.java [accounts file] [port]
 * Then type "mail <to> <from> <subject>" to deliver a letter.
 */
package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessagingServer {

	static final Charset CP1251 = Charset.forName("windows-1251");
	static final int REMOVED = 1, GROUP = 2, INVISIBLE_FOR = 4, VISIBLE_FOR = 8, PHONE = 0x100000;
	static final int NOT_AUTHORIZED = 1, INVISIBLE = 0x80000000, NOTIFY = 0x400;

	static class Entry {
		int flags, group, serverFlags;
		String address, nick, phones;
	}

	static class Account {
		String login, password;
		List<Entry> groups = new ArrayList<>(); // address holds the name
		List<Entry> contacts = new ArrayList<>();
		int status, unread;
		Session session;

		Entry entryFor(String address) {
			for (Entry e : contacts) {
				if ((e.flags & REMOVED) == 0 && e.address.equals(address)) {
					return e;
				}
			}
			return null;
		}
	}

	final Map<String, Account> accounts = new LinkedHashMap<>();
	private ServerSocket redirect, main;
	private int nextMessageId = 1;

	/** Lines "user login password", "group name", "contact group serverFlags address nick phones|-" */
	public MessagingServer(List<String> lines) {
		Account a = null;
		for (String line : lines) {
			String[] f = line.trim().split(" +");
			if (f[0].equals("user")) {
				a = new Account();
				a.login = f[1];
				a.password = f[2];
				accounts.put(a.login, a);
			}
			else if (f[0].equals("group")) {
				a.groups.add(entry(0, 0, 0, line.trim().substring(6), "", ""));
			}
			else if (f[0].equals("contact")) {
				a.contacts.add(entry(f[3].equals("phone") ? PHONE : 0, Integer.parseInt(f[1]),
						Integer.parseInt(f[2]), f[3], f[4], f[5].equals("-") ? "" : f[5]));
			}
		}
	}

	static Entry entry(int flags, int group, int serverFlags, String address, String nick, String phones) {
		Entry e = new Entry();
		e.flags = flags;
		e.group = group;
		e.serverFlags = serverFlags;
		e.address = address;
		e.nick = nick;
		e.phones = phones;
		return e;
	}

	/** Listens on loopback; port 0 takes a free one. Returns the port the app is to ask. */
	public int start(int port) throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		redirect = new ServerSocket(port, 50, lo);
		main = new ServerSocket(0, 50, lo);
		thread(() -> {
			while (true) {
				try (Socket s = redirect.accept()) {
					s.getOutputStream().write(("127.0.0.1:" + main.getLocalPort() + "\n").getBytes());
				}
			}
		});
		thread(() -> {
			while (true) {
				Socket s = main.accept();
				thread(() -> new Session(s).run());
			}
		});
		return redirect.getLocalPort();
	}

	public void stop() throws IOException {
		redirect.close();
		main.close();
	}

	interface Job {
		void run() throws IOException;
	}

	static void thread(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			}
			catch (IOException e) {
				// the socket is gone
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** A letter from outside */
	public synchronized void mail(String to, String from, String subject) throws IOException {
		Account a = accounts.get(to);
		if (a == null) {
			return;
		}
		a.unread++;
		if (a.session != null) {
			a.session.send(0x1048, 0, new Body().ul(a.unread).lps(from).lps(subject)
					.ul((int) (System.currentTimeMillis() / 1000)).ul(a.unread));
			a.session.send(0x1033, 0, new Body().ul(a.unread));
		}
	}

	/** The status of a as the holder of viewer's list sees it */
	static int seenStatus(Account a, Account viewer) {
		Entry e = a.entryFor(viewer.login);
		int flags = e == null ? 0 : e.flags;
		if (a.session == null || (flags & INVISIBLE_FOR) != 0) {
			return 0;
		}
		return (a.status & INVISIBLE) == 0 ? a.status : (flags & VISIBLE_FOR) != 0 ? 1 : 0;
	}

	/** USER_STATUS of a to everyone online whose list holds a */
	void announce(Account a) throws IOException {
		for (Account b : accounts.values()) {
			if (b.session != null && b != a && b.entryFor(a.login) != null) {
				b.session.send(0x100F, 0, new Body().ul(seenStatus(a, b)).lps(a.login));
			}
		}
	}

	public static class Body extends ByteArrayOutputStream {
		public Body ul(int v) {
			for (int i = 0; i < 32; i += 8) {
				write(v >> i);
			}
			return this;
		}

		public Body lps(String s) {
			byte[] b = s.getBytes(CP1251);
			ul(b.length);
			write(b, 0, b.length);
			return this;
		}
	}

	class Session {
		final Socket socket;
		OutputStream out;
		Account account;
		byte[] data;
		int pos;

		Session(Socket socket) {
			this.socket = socket;
		}

		int ul() {
			pos += 4;
			return data[pos - 4] & 0xff | (data[pos - 3] & 0xff) << 8 | (data[pos - 2] & 0xff) << 16
					| data[pos - 1] << 24;
		}

		String lps() {
			int len = ul();
			pos += len;
			return new String(data, pos - len, len, CP1251);
		}

		void send(int msg, int seq, Body body) throws IOException {
			Body head = new Body().ul(0xDEADBEEF).ul(0x00010008).ul(seq).ul(msg).ul(body.size());
			for (int i = 0; i < 6; i++) {
				head.ul(0);
			}
			body.writeTo(head);
			out.write(head.toByteArray());
			out.flush();
		}

		void run() throws IOException {
			try {
				out = socket.getOutputStream();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[44];
				while (true) {
					in.readFully(head);
					data = head;
					pos = 8;
					int seq = ul();
					int msg = ul();
					data = new byte[ul()];
					in.readFully(data);
					pos = 0;
					synchronized (MessagingServer.this) {
						handle(msg, seq);
					}
				}
			}
			finally {
				synchronized (MessagingServer.this) {
					socket.close();
					if (account != null && account.session == this) {
						account.session = null;
						announce(account);
					}
				}
			}
		}

		void handle(int msg, int seq) throws IOException {
			if (msg == 0x1001) {
				send(0x1002, seq, new Body().ul(30));
				return;
			}
			if (msg == 0x1038) {
				login(seq);
				return;
			}
			if (account == null) {
				return;
			}
			switch (msg) {
				case 0x1022: // CHANGE_STATUS
					account.status = ul();
					announce(account);
					break;
				case 0x1008: // MESSAGE
					int flags = ul();
					String to = lps();
					String text = lps();
					Account b = accounts.get(to);
					boolean online = b != null && b.session != null;
					if (online) {
						b.session.send(0x1009, 0, new Body().ul(nextMessageId++).ul(flags)
								.lps(account.login).lps(text).lps(lps()));
					}
					if ((flags & NOTIFY) == 0) {
						send(0x1012, seq, new Body().ul(online ? 0 : 0x8001));
					}
					break;
				case 0x1039: // SMS
					ul();
					String phone = lps();
					System.out.println("SMS from " + account.login + " to " + phone + ": " + lps());
					send(0x1040, seq, new Body().ul(1));
					break;
				case 0x1019: // ADD_CONTACT
					addContact(seq, ul(), ul(), lps(), lps(), lps());
					break;
				case 0x101B: // MODIFY_CONTACT
					modifyContact(seq, ul(), ul(), ul(), lps(), lps(), lps());
					break;
				case 0x1020: // AUTHORIZE
					Account requester = accounts.get(lps());
					Entry e = requester == null ? null : requester.entryFor(account.login);
					if (e != null) {
						e.serverFlags &= ~NOT_AUTHORIZED;
						if (requester.session != null) {
							requester.session.send(0x1021, 0, new Body().lps(account.login));
						}
					}
					break;
			}
		}

		void login(int seq) throws IOException {
			Account a = accounts.get(lps());
			if (a == null || !a.password.equals(lps())) {
				send(0x1005, seq, new Body().lps("Неверный логин или пароль"));
				return;
			}
			if (a.session != null) {
				a.session.send(0x1013, 0, new Body().ul(0x10));
				a.session.socket.close();
			}
			account = a;
			a.session = this;
			a.status = ul();
			send(0x1004, seq, new Body());
			send(0x1015, 0, new Body().lps("MESSAGES.TOTAL").lps(String.valueOf(a.unread))
					.lps("MESSAGES.UNREAD").lps(String.valueOf(a.unread)));
			// what was removed goes for good now, and ids are counted anew
			int[] newGroup = new int[a.groups.size()];
			List<Entry> groups = new ArrayList<>();
			for (int i = 0; i < newGroup.length; i++) {
				newGroup[i] = groups.size();
				if ((a.groups.get(i).flags & REMOVED) == 0) {
					groups.add(a.groups.get(i));
				}
			}
			a.groups = groups;
			a.contacts.removeIf(e -> (e.flags & REMOVED) != 0);
			Body list = new Body().ul(0).ul(groups.size()).lps("us").lps("uussuus");
			for (Entry g : groups) {
				list.ul(g.flags).lps(g.address);
			}
			for (Entry e : a.contacts) {
				if (e.group < newGroup.length) {
					e.group = newGroup[e.group];
				}
				Account c = accounts.get(e.address);
				list.ul(e.flags).ul(e.group).lps(e.address).lps(e.nick).ul(e.serverFlags)
						.ul(c == null ? 0 : seenStatus(c, a)).lps(e.phones);
			}
			send(0x1037, seq, list);
			announce(a);
		}

		void addContact(int seq, int flags, int group, String address, String nick, String phones)
				throws IOException {
			Account a = account;
			if ((flags & GROUP) != 0) {
				boolean full = a.groups.size() >= 20;
				if (!full) {
					a.groups.add(entry(flags, 0, 0, address, "", ""));
				}
				send(0x101A, seq, new Body().ul(full ? 1 : 0).ul(a.groups.size() - 1));
				return;
			}
			Account c = accounts.get(address);
			if ((flags & PHONE) == 0 && (c == null || a.entryFor(address) != null)) {
				send(0x101A, seq, new Body().ul(c == null ? 3 : 5).ul(0));
				return;
			}
			a.contacts.add(entry(flags, group, c == null ? 0 : NOT_AUTHORIZED, address, nick, phones));
			send(0x101A, seq, new Body().ul(0).ul(20 + a.contacts.size() - 1));
			if (c != null) {
				send(0x100F, 0, new Body().ul(seenStatus(c, a)).lps(address));
			}
		}

		void modifyContact(int seq, int id, int flags, int group, String address, String nick,
				String phones) throws IOException {
			Account a = account;
			int status = 0;
			if ((flags & GROUP) != 0) {
				Entry g = id < a.groups.size() ? a.groups.get(id) : null;
				boolean used = false;
				for (Entry e : a.contacts) {
					used |= (e.flags & REMOVED) == 0 && e.group == id;
				}
				if (g == null || ((flags & INVISIBLE_FOR) != 0 && used)) {
					status = 1; // no such group, or it is not empty
				}
				else if ((flags & INVISIBLE_FOR) != 0) {
					g.flags |= REMOVED;
				}
				else {
					g.address = address;
				}
			}
			else if (id >= 20 && id - 20 < a.contacts.size()) {
				Entry e = a.contacts.get(id - 20);
				e.flags = flags | (e.flags & PHONE);
				e.nick = nick;
				e.phones = phones;
				if (group < a.groups.size()) {
					e.group = group;
				}
				Account c = accounts.get(e.address);
				if (c != null && c.session != null) { // the visibility flags change what c sees
					c.session.send(0x100F, 0, new Body().ul(seenStatus(a, c)).lps(a.login));
				}
			}
			else {
				status = 1;
			}
			send(0x101C, seq, new Body().ul(status));
		}
	}

	public static void main(String[] args) throws IOException {
		MessagingServer server = new MessagingServer(Files.readAllLines(
				Paths.get(args.length > 0 ? args[0] : "stubs/accounts.txt"), StandardCharsets.UTF_8));
		int port = server.start(args.length > 1 ? Integer.parseInt(args[1]) : 2042);
		System.out.println("Listening on 127.0.0.1:" + port + "; type: mail <to> <from> <subject>");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.trim().split(" +", 4);
			if (f[0].equals("mail") && f.length == 4) {
				server.mail(f[1], f[2], f[3]);
			}
			else if (!line.trim().isEmpty()) {
				System.out.println("type: mail <to> <from> <subject>");
			}
		}
		while (true) { // no console: serve on
			try {
				Thread.sleep(Long.MAX_VALUE);
			}
			catch (InterruptedException e) {
				return;
			}
		}
	}
}
