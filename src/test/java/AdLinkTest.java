/*
 * Opens the player on a jazz station and fires its AdLink command. It checks that the MIDlet ends
 * at the launcher and that the emulator reports a request to open the banner link.
 */
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;

/** Ends the MIDlet, so it runs in a test JVM of its own. */
public class AdLinkTest {

	@Test
	public void adLinkOnPlayerOpensBannerLinkAndEndsMidlet() throws Exception {
		Vector<String> messages = new Vector<>();
		// The listener is registered before the command so the URL message cannot be missed.
		Message.addListener((level, title, text, cause) -> messages.add(text));
		Handset.command(Handset.playJazz("TSF Jazz"), "AdLink");
		Handset.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		Handset.waitFor(() -> messages.contains(
				"MIDlet requests that the device handle the following URL: http://www.radioapp.example"));
	}
}
