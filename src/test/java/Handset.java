import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts StreamingRadio in a headless MicroEmulator, once per test JVM, and presses its keys as a
 * user would.
 */
final class Handset {

	/** The station stand-in: every connection of this JVM goes to it through the SOCKS setting. */
	static RadioStation station;

	static void start() {
		if (StreamingRadio.midlet == null) {
			try {
				station = new RadioStation(0, "stubs/station.mp3");
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			Thread serving = new Thread(station);
			serving.setDaemon(true);
			serving.start();
			System.setProperty("socksProxyHost", "127.0.0.1");
			System.setProperty("socksProxyPort", String.valueOf(station.getPort()));
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "StreamingRadio"});
		}
		waitFor(() -> StreamingRadio.display != null && StreamingRadio.display.getCurrent() != null);
	}

	static Displayable current() {
		return StreamingRadio.display.getCurrent();
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void key(int code) {
		DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		access.keyPressed(code);
		access.keyReleased(code);
	}

	/** Chooses an entry of the current IMPLICIT list with the select key. */
	static void choose(String entry) {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
				key(-5);
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	/** Presses the soft key of the current screen's command with this label. */
	static void command(String label) throws Exception {
		command(current(), label);
	}

	static void command(Displayable screen, String label) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(screen)) {
			if (((Command) c).getLabel().equals(label)) {
				((CommandListener) listener.invoke(screen)).commandAction((Command) c, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	/** Shows a new splash screen, as activation does, and waits until the handset shows it. */
	static void showSplash() {
		start();
		SplashScreen splash = new SplashScreen(StreamingRadio.display);
		StreamingRadio.display.setCurrent(splash);
		waitFor(splash::isShown);
	}

	static List openCategories() {
		showSplash();
		key(49);
		waitFor(() -> current() instanceof List);
		return (List) current();
	}

	/** Opens the [Jazz] list and chooses a station on it; the player screen is current then. */
	static StreamCanvas playJazz(String station) {
		openCategories();
		choose("[Jazz]");
		waitFor(() -> "[Jazz]".equals(current().getTitle()));
		choose(station);
		waitFor(() -> current() instanceof StreamCanvas);
		return (StreamCanvas) current();
	}

	static String[] entries(List list) {
		String[] entries = new String[list.size()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = list.getString(i);
		}
		return entries;
	}
}
