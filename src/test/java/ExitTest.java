import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Ends the MIDlet, so it runs in a test JVM of its own. */
public class ExitTest {

	@Test
	public void exitOnCategoryListEndsMidlet() throws Exception {
		Handset.openCategories();
		Handset.command("Exit");
		Handset.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		assertTrue(StreamingRadio.display == null);
	}
}
