/*
 * Plays a jazz station through the local station server and reads the INFO log, which the player
 * shows on a key press. It checks how the saved setting picks socket, HTTP or proxy transport, and
 * it also covers stop, single-player mode and a dead endpoint. Each test keeps its player in a
 * field so the After method can stop it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Playing a station from the [Jazz] list; the station stand-in answers every connection. */
public class PlayTest {

	/**
	 * In the proxy form, the station's host, port and path travel as query parameters, so every
	 * chunk request carries this same line.
	 */
	private static final String PROXY_REQUEST =
			"GET /iRadio/iRadio.php?h=broadcast.infomaniak.net&p=80&f=/tsfjazz-high.mp3 HTTP/1.1";

	private StreamCanvas player;

	@BeforeClass
	public static void startHandset() {
		Handset.start();
	}

	@After
	public void stopPlayer() throws Exception {
		Handset.command(player, "Stop");
	}

	/** Presses '#' on the player until the INFO form's log holds every expected text. */
	private String logHolding(String... expected) throws InterruptedException {
		// The log is polled every 300 ms for up to 20 seconds; on time-out, the last log becomes
		// the failure message.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// The previous round left the INFO form showing, so the player is made current again
			// before each key press.
			StreamingRadio.display.setCurrent(player);
			Handset.waitFor(player::isShown);
			Handset.key(35);
			Handset.waitFor(() -> "INFO".equals(Handset.current().getTitle()));
			String log = ((StringItem) ((Form) Handset.current()).get(0)).getText();
			boolean all = true;
			for (String text : expected) {
				all &= log.contains(text);
			}
			if (all) {
				return log;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(log);
			}
			Thread.sleep(300);
		}
	}

	@Test
	public void playsChunkByChunkOverSocketAndShowsLogOnHash() throws Exception {
		// NULL clears any saved transport, so the plain socket is tried first and its success is
		// then stored as record 1.
		StreamingRadio.saveSetting("NULL");
		Handset.station.requests.clear();
		player = Handset.playJazz("TSF Jazz");
		logHolding("socket connected", "D: 2", "P: 2");
		assertEquals("GET /tsfjazz-high.mp3 HTTP/1.1", Handset.station.requests.firstElement());
		RecordStore setting = RecordStore.openRecordStore("MySetting", false);
		assertEquals("socket connected", new String(setting.getRecord(1)));
		setting.closeRecordStore();
	}

	@Test
	public void stopReturnsToStationList() throws Exception {
		player = Handset.playJazz("TSF Jazz");
		logHolding("P: 1");
		Handset.command(player, "Stop");
		Handset.waitFor(() -> Handset.current() instanceof List && "[Jazz]".equals(Handset.current().getTitle()));
	}

	@Test
	public void savedHttpSettingPlaysOverHttp() throws Exception {
		StreamingRadio.saveSetting("http connected");
		player = Handset.playJazz("TSF Jazz");
		String log = logHolding("URL: http://broadcast.infomaniak.net:80/tsfjazz-high.mp3", "http connected", "P: 2");
		assertFalse(log.contains("socket"));
	}

	@Test
	public void savedProxySettingReconnectsThroughProxyForEachChunk() throws Exception {
		StreamingRadio.saveSetting("proxy connected");
		Handset.station.requests.clear();
		player = Handset.playJazz("TSF Jazz");
		logHolding("proxy connected", "P: 2");
		// Three or more requests show that the proxy connection is made again for each chunk
		// rather than held open.
		assertTrue(Handset.station.requests.size() >= 3);
		for (Object request : Handset.station.requests) {
			assertEquals(PROXY_REQUEST, request);
		}
	}

	@Test
	public void singlePlayerLoadsAndPlaysChunksInTurn() throws Exception {
		StreamingRadio.singlePlayer = true;
		try {
			player = Handset.playJazz("TSF Jazz");
		} finally {
			// Reset in finally so that a failed start cannot leave the flag set for other tests.
			StreamingRadio.singlePlayer = false;
		}
		logHolding("D: 2", "P: 2 player: 0 is playing");
	}

	@Test
	public void nothingAnsweringLogsNoConnection() throws Exception {
		ServerSocket unused = new ServerSocket(0);
		unused.close();
		// A port freed just before use has nothing listening on it, so connections are refused;
		// the finally block restores the server's port.
		System.setProperty("socksProxyPort", String.valueOf(unused.getLocalPort()));
		try {
			player = Handset.playJazz("TSF Jazz");
			logHolding("No Connection");
		} finally {
			System.setProperty("socksProxyPort", String.valueOf(Handset.station.getPort()));
		}
	}
}
