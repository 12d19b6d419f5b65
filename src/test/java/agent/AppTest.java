package agent;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import lib.store.Prefs;
import server.MessagingServer;

/** Boots the app once in MicroEmulator, headless, beside the stand-in server on loopback */
public abstract class AppTest {

	static MessagingServer server;

	@BeforeClass
	public static void boot() throws Exception {
		if (server == null) {
			server = new MessagingServer(Files.readAllLines(Paths.get("stubs/accounts.txt"), StandardCharsets.UTF_8));
			Prefs.setString(AgentUi.PREF_HOST, "127.0.0.1");
			Prefs.setString(AgentUi.PREF_PORT, String.valueOf(server.start(0)));
			Headless.main(new String[] {"--appclassloader", "system", "agent.JAgent"});
			waitFor(() -> JAgent.display != null && JAgent.display.getCurrent() == AgentUi.mainList);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition c) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; !c.holds(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	static Displayable current() {
		return JAgent.display.getCurrent();
	}

	/** Selects the row with this id and presses fire */
	static void choose(AgentScreen s, int id) throws Exception {
		waitFor(() -> current() == s);
		for (int i = 0; s.getSelected() != id; i++) {
			assertTrue("no row " + id, i < 100);
			s.selectIndex(i);
		}
		s.keyPressed(s.getKeyCode(Canvas.FIRE));
	}

	static void command(Command c, Displayable d) {
		new AgentUi().commandAction(c, d);
	}
}
