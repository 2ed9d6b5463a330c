/*
 * Walks the screens after activation. A key on the splash opens the category list, and the splash
 * also moves on by itself after five seconds. A category opens its station list, whose Back
 * command returns to the same category list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** The screens behind the activation check, reached by showing a new SplashScreen. */
public class MenuTest {

	private static final String[] CATEGORIES = {"[Urban]", "[Talk]", "[Country]", "[Dance]", "[Decades]",
			"[Jazz]", "[Rock]", "[Top40]", "[World]"};

	@Test
	public void keyOnSplashOpensCategoryList() {
		List categories = Handset.openCategories();
		assertEquals("Category", categories.getTitle());
		assertArrayEquals(CATEGORIES, Handset.entries(categories));
	}

	@Test
	public void splashLeftAloneOpensCategoryListAfterFiveSeconds() throws Exception {
		long shown = System.currentTimeMillis();
		Handset.showSplash();
		// Seeing the splash still current after four seconds shows it does not leave early. The
		// elapsed-time check below is measured from before showSplash, so it is a lower bound of
		// five seconds.
		Thread.sleep(4000);
		assertTrue(Handset.current() instanceof SplashScreen);
		Handset.waitFor(() -> Handset.current() instanceof List);
		assertTrue(System.currentTimeMillis() - shown >= 5000);
		assertArrayEquals(CATEGORIES, Handset.entries((List) Handset.current()));
	}

	@Test
	public void jazzShowsItsStationsAndBackReturns() throws Exception {
		List categories = Handset.openCategories();
		Handset.choose("[Jazz]");
		Handset.waitFor(() -> "[Jazz]".equals(Handset.current().getTitle()));
		List jazz = (List) Handset.current();
		assertEquals(10, jazz.size());
		assertEquals("Hocking Radio", jazz.getString(0));

		Handset.command("Back");
		// This compares identity, so Back must bring back the list shown before, not a rebuilt
		// one.
		Handset.waitFor(() -> Handset.current() == categories);
	}
}
