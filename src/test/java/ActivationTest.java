/*
 * Checks the activation form shown at start-up: its title, banner image, code field and PID line,
 * and how it rejects codes. The form is fetched once and shared by both tests. After each alert,
 * the code test waits for the same form to come back before entering the next code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class ActivationTest {

	/**
	 * Every check below compares the current screen with this one instance, so each test must
	 * leave it current again.
	 */
	private static Form form;

	@BeforeClass
	public static void startHandset() {
		Handset.start();
		form = (Form) Handset.current();
	}

	@Test
	public void startShowsActivationFormWithPidAndBanner() {
		assertEquals("Activation", form.getTitle());
		assertNotNull(((ImageItem) form.get(0)).getImage());
		assertTrue(form.get(1) instanceof TextField);
		// The expected PID comes from the same service call, so the check holds whatever platform
		// name the emulator reports.
		assertEquals("PID: " + AdService.getActivationState(true) + "\n", ((StringItem) form.get(2)).getText());
	}

	@Test
	public void codeMustHaveEightDigitsAndMatch() throws Exception {
		TextField code = (TextField) form.get(1);
		code.setString("123");
		Handset.command("Activate");
		Handset.waitFor(() -> Handset.current() instanceof Alert);
		assertEquals("Activation Code should be 8 digits", ((Alert) Handset.current()).getString());
		Handset.waitFor(() -> Handset.current() == form);

		// Eight digits pass the length check, so this refusal comes from the code lookup, which
		// never matches.
		code.setString("12345678");
		Handset.command("Activate");
		Handset.waitFor(() -> Handset.current() instanceof Alert);
		assertEquals("Invalid activation code", ((Alert) Handset.current()).getString());
		Handset.waitFor(() -> Handset.current() == form);
	}
}
