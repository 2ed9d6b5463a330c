/*
 * Plays an audio stream by downloading it in fixed-size chunks and feeding each chunk to an MMAPI
 * Player, while drawing status and progress into an off-screen image that paint copies to the
 * screen. The constructor prepares the drawing state and starts a thread running run, which
 * connects by raw socket, HTTP or a proxy URL, checks that the content type is playable, then
 * starts a DataLoader. Each loader fills audioBuffer; beginPlay starts a player and the next
 * loader, and playerUpdate calls beginPlay again at end of media once a chunk is ready,
 * alternating two players unless singlePlayer is set. Stop closes players and streams and returns
 * to the previous screen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class StreamCanvas extends Canvas implements Runnable,
		CommandListener, PlayerListener {

	private Command stopCommand = new Command("Stop", Command.EXIT, 1);
	private Command adLinkCommand = new Command("AdLink", Command.ITEM, 1);
	private static int colorBlack = 0x00000000;
	private static int colorWhite = 0x00FFFFFF;
	private static int colorLightBlue = 0x0066CCFF;
	private static int colorRed = 0x00FF0000;
	private static int colorDarkBlue = 0x003300FF;
	private static int colorLightYellow = 0x00FFFFCC;
	private Image welcomeImage = null;
	private Image logoImage = null;
	private int width, height;
	private Image bufferImage = null;
	private Graphics bufferGraphics = null;
	private Font font;
	/**
	 * Replaced by the font height in the constructor; the status bar is this tall at the bottom of
	 * the screen.
	 */
	private int lineHeight = 20;
	/**
	 * Number of 7-pixel progress slots that fit left of the logo; recomputed in the constructor
	 * from the width.
	 */
	private int slotCount = 25;
	private Displayable returnDisplay;
	/**
	 * bitrate is shown as text and, when a player gives no usable duration, parsed by dropping its
	 * last four characters.
	 */
	private String title, host, path, bitrate;
	private DataInputStream inputStream;
	private DataOutputStream outputStream;
	private HttpConnection connection = null;
	private StreamConnection socket = null;
	private String contentType;
	/**
	 * Filled by loader threads and copied by createPlayer; set to null on stop.
	 */
	private byte[] audioBuffer;
	private boolean singlePlayer;
	/**
	 * Index of the playing player in two-player mode; playerUpdate flips it before each beginPlay.
	 */
	private int currentPlayer = 0;
	private Player players[];
	/**
	 * chunkCount counts chunks downloaded and playCount chunks started; each picks a progress slot
	 * through drawSlot.
	 */
	private int chunkCount = 0, playCount = 0;
	/**
	 * Set by the first DataLoader to finish, so only that one starts playback.
	 */
	private boolean started = false;
	private int kbps = 0;
	private long totalBytes = 0;
	private int totalSeconds = 0;
	private boolean stopped = false;
	/**
	 * False while a DataLoader is reading, so playerUpdate replays the finished player rather than
	 * advancing to an incomplete chunk.
	 */
	private boolean advanceOnEnd = false;
	/**
	 * Set after a status message so the next drawSlot repaints the status bar before drawing its
	 * slot.
	 */
	private boolean needsClear = false;
	/**
	 * True after a successful proxy connection; beginPlay then reconnects before each new loader
	 * and keeps the result.
	 */
	private boolean needsReconnect = false;
	/**
	 * Saved connection method, or "NULL" to try every method; run compares it with the same
	 * strings it saves.
	 */
	private String connectionState = "";
	/**
	 * Bytes per chunk: 49152, that is 393216 bits.
	 */
	private static int bufferSize = 48 * 1024;
	private StringBuffer logBuffer = new StringBuffer();

	public StreamCanvas(Displayable pDisplay, String pTitle, String pHost,
			String pPath, String pBitrate) {

		returnDisplay = pDisplay;
		title = pTitle;
		host = pHost;
		path = pPath;
		bitrate = pBitrate;
		width = getWidth();
		height = getHeight();

		/* Add commands and ad banner into display */
		addCommand(stopCommand);

		// The shared banner is loaded once, from the code queryAd returned, and AdLink is offered
		// only when a banner exists.
		String returnCode;
		if ((returnCode = AdService.queryAd(false)) != "OK") {
			if (StreamingRadio.banner == null) {
				StreamingRadio.banner = AdService.loadBanner(returnCode, 2);
			}

			if (StreamingRadio.banner != null) {
				addCommand(adLinkCommand);
			}
		}

		/* Set this class as command listener */
		setCommandListener(this);

		/* Initialize buffers, frames and vars */
		singlePlayer = StreamingRadio.singlePlayer;
		connectionState = StreamingRadio.savedSetting;
		players = new Player[2];
		audioBuffer = new byte[bufferSize];
		// All drawing goes to this off-screen image; paint only copies it.
		bufferImage = Image.createImage(width, height);
		bufferGraphics = bufferImage.getGraphics();
		try {
			welcomeImage = Image.createImage("/welcome.jpg");
			logoImage = Image.createImage("/H.png");
		} catch (Exception e) {
		}
		bufferGraphics.drawImage(welcomeImage, width / 2, 2, Graphics.TOP
				| Graphics.HCENTER);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		lineHeight = font.getHeight();
		// E.g. width 176 and a 36-pixel logo give (176 - 36 - 2) / 7 = 19 slots.
		slotCount = (width - logoImage.getWidth() - 2) / 7;

		bufferGraphics.setColor(colorDarkBlue);
		bufferGraphics.drawLine(0, height - lineHeight - 2, width, height
				- lineHeight - 2);
		bufferGraphics.drawLine(0, height - lineHeight - 1, width, height
				- lineHeight - 1);

		showStatusMessage("connecting...");

		log(width + "x" + height + " " + lineHeight + " " + slotCount);

		/* Start connection thread */
		// Started last, so buffers, fonts and images are ready before the connection thread draws.
		new Thread(this).start();
	}

	/**
	 * Stop sets stopped first so a pending end-of-media event does not restart play, stops each
	 * player in its own try so one failure does not skip the other, then closes players, streams
	 * and connections in one try, where a failure skips the rest.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == stopCommand) {
			stopped = true;
			try {
				players[0].stop();
			} catch (Exception ex) {
			}
			try {
				players[1].stop();
			} catch (Exception ex) {
			}
			try {
				if (players[0] != null) {
					players[0].close();
					players[0] = null;
				}
				if (players[1] != null) {
					players[1].close();
					players[1] = null;
				}
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
				if (outputStream != null) {
					outputStream.close();
					outputStream = null;
				}
				if (socket != null) {
					socket.close();
					socket = null;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Exception ex) {
			}
			// Dropping the chunk buffer before leaving lets the collector reclaim it.
			audioBuffer = null;
			System.gc();
			Runtime.getRuntime().gc();
			StreamingRadio.display.setCurrent(returnDisplay);
		} else if (c == adLinkCommand) {
			// AdLink opens the banner's target through the platform, then ends the MIDlet whether
			// or not the request succeeded.
			try {
				AdService.prepareAdLink();
				StreamingRadio.midlet.platformRequest(StreamingRadio.banner.name);
			} catch (Exception e) {
			}
			StreamingRadio.midlet.notifyDestroyed();
		}
	}

	/**
	 * Only appends; the buffer grows for the life of the canvas and is shown by the pound key.
	 */
	public final void log(String pLine) {
		logBuffer.append(pLine + "\n");
	}

	/**
	 * Clears the info area to white, redraws the separator and welcome image, and writes the
	 * message on a red status bar; needsClear makes the next drawSlot restore the bar.
	 */
	private void showFullMessage(String pMessage) {
		drawStatusBar(colorRed);
		needsClear = true;
		bufferGraphics.setColor(colorWhite);
		bufferGraphics.fillRect(0, 0, width, height - lineHeight);
		bufferGraphics.setColor(colorDarkBlue);
		bufferGraphics.drawLine(0, height - lineHeight - 2, width, height
				- lineHeight - 2);
		bufferGraphics.drawLine(0, height - lineHeight - 1, width, height
				- lineHeight - 1);
		bufferGraphics.drawImage(welcomeImage, width / 2, 2, Graphics.TOP
				| Graphics.HCENTER);
		synchronized (bufferImage) {
			bufferGraphics.setColor(colorWhite);
			bufferGraphics.drawString(pMessage, width / 2, height,
					Graphics.HCENTER | Graphics.BOTTOM);
		}
		repaint();
	}

	/**
	 * Requests the stream from a fixed proxy URL, passing host name, port and path as query
	 * parameters; host must be "name:port", otherwise substring throws and false is returned.
	 * Earlier connection and input stream are closed first because beginPlay calls this again for
	 * every chunk. A failure here leaves connectionState unchanged.
	 */
	private boolean connectProxy() {
		try {
			int colon = host.indexOf(':');
			String hostName = host.substring(0, colon);
			String port = host.substring(colon + 1);
			String url = "http://radio-proxy.example/iRadio/iRadio.php?h="
					+ hostName + "&p=" + port + "&f=" + path;

			if (connection != null) {
				try {
					connection.close();
				} catch (Exception ex) {
				}
			}
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Accept", "audio/mpeg");
			connection.setRequestProperty("User-Agent",
					"Profile/MIDP-2.0 Configuration/CLDC-1.0");
			int rc = connection.getResponseCode();
			log("getResponseCode: " + rc);
			String rm = connection.getResponseMessage();
			long length = connection.getLength();
			contentType = connection.getType();
			log("getResponseMessage: " + rm);
			log("getLength: " + length);
			log("Stream Type: " + contentType);
			// Headers are logged before the status check so a failed response still shows them.
			if (rc != HttpConnection.HTTP_OK)
				throw new Exception("HTTP Response Code = " + rc);
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex) {
				}
			}
			inputStream = new DataInputStream(connection.openInputStream());
			needsReconnect = true;
			return true;
		} catch (Exception e) {
			log("In initConnProxy(): " + e.toString());
		}
		return false;
	}

	/**
	 * Opens the stream with a direct HTTP GET to host plus path. On any failure connectionState
	 * becomes "NULL", which lets run's next branch try the proxy even when the saved method was
	 * http.
	 */
	private boolean connectHttp() {
		try {
			String url = "http://" + host + path;
			log("URL: " + url);
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Accept", "audio/mpeg");
			connection.setRequestProperty("User-Agent",
					"Profile/MIDP-2.0 Configuration/CLDC-1.0");
			int rc = connection.getResponseCode();
			log("getResponseCode: " + rc);
			String rm = connection.getResponseMessage();
			long length = connection.getLength();
			contentType = connection.getType();
			log("getResponseMessage: " + rm);
			log("getLength: " + length);
			log("Stream Type: " + contentType);
			// Logs the first five header fields; positions past the last header give null.
			for (int i = 0; i < 5; i++) {
				log("getHeaderField[" + i + "]: " + connection.getHeaderField(i));
			}
			if (rc != HttpConnection.HTTP_OK)
				throw new Exception("HTTP Response Code = " + rc);
			inputStream = new DataInputStream(connection.openInputStream());
			return true;
		} catch (Exception e) {
			connectionState = "NULL";
			log("In initConnHTTP(): " + e.toString());
			try {
				connection.close();
			} catch (Exception ex) {
			}
			return false;
		}
	}

	/**
	 * Opens a raw socket to host with timeouts requested, sends a GET and accepts only status
	 * "200"; contentType comes from the content-type header when present, else keeps its earlier
	 * value. Failure sets connectionState to "NULL" so run falls through to the HTTP branch.
	 */
	private boolean connectSocket() {
		StreamConnection streamConnection = null;
		Hashtable headers;
		try {
			streamConnection = (StreamConnection) Connector.open("socket://" + host,
					Connector.READ_WRITE, true);
			socket = streamConnection;
			outputStream = new DataOutputStream(streamConnection.openOutputStream());
			inputStream = new DataInputStream(streamConnection.openInputStream());
			// Request written by hand over the socket; the status line and headers are then parsed
			// by readResponseCode and readHeaders.
			String line = "GET " + path
					+ " HTTP/1.1\r\nHost: " + host
					+ "\r\nUser-Agent: Profile/MIDP-1.0 Configuration/CLDC-1.0\r\n\r\n";
			outputStream.write(line.getBytes());
			outputStream.flush();
			String[] statusLine = readResponseCode();
			if (!"200".equals(statusLine[1])) {
				throw new Exception("Response Code = " + statusLine[1]);
			}
			headers = readHeaders();
			if (headers.containsKey("content-type")) {
				contentType = (String) headers.get("content-type");
			}
			log("Stream Type: " + contentType);
			return true;
		} catch (Exception e) {
			connectionState = "NULL";
			log("In initConnSocket(): " + e.toString());
			try {
				streamConnection.close();
				outputStream.close();
				inputStream.close();
				return false;
			} catch (Exception ex) {
			}
		}
		return false;
	}

	/**
	 * Reads one line byte by byte. ret starts as '\r' and becomes '\n' once a '\r' is seen; '\r'
	 * bytes are dropped and the first '\n' after a '\r' ends the line, while a '\n' before any
	 * '\r' is kept as text. End of stream also ends the line, so a closed stream yields "".
	 */
	private String readLine() throws IOException {
		StringBuffer buffer = new StringBuffer();
		int ret = '\r';
		int ch;
		while ((ch = inputStream.read()) != -1) {
			if ('\r' == (char) ch) {
				ret = '\n';
				continue;
			}
			if (ret == (char) ch) {
				break;
			}
			buffer.append((char) ch);
		}
		log("In readLine(): " + buffer.toString());
		return buffer.toString();
	}

	/**
	 * Splits the status line at spaces into at most three tokens, each kept only when a space
	 * follows it: "HTTP/1.1 200 OK" gives "HTTP/1.1", "200" and null. The caller reads index 1 as
	 * the status code.
	 */
	private String[] readResponseCode() throws IOException {
		log("In readResponseCode -");
		String res[] = new String[3];
		String statusLine = readLine();
		int k = 0;
		int p = statusLine.indexOf(' ');
		for (int i = 0; p != -1 && i < 3; i++) {
			res[i] = statusLine.substring(k, p);
			k = p + 1;
			p = statusLine.indexOf(' ', k);
		}
		return res;
	}

	/**
	 * Reads lines up to the first empty one into a table keyed by the trimmed, lowercased name
	 * with the trimmed value; a repeated name keeps its last value, and a line without ':' makes
	 * substring throw, which connectSocket catches.
	 */
	private Hashtable readHeaders() throws IOException {
		log("In readHeaders() -");
		Hashtable ret = new Hashtable(10);
		String line = readLine();
		while (!"".equals(line)) {
			int c = line.indexOf(':');
			ret.put(line.substring(0, c).trim().toLowerCase(), line
					.substring(c + 1).trim());
			line = readLine();
		}
		return ret;
	}

	/**
	 * Copies the off-screen image under its lock so it is not copied while another thread draws
	 * inside a locked section.
	 */
	public final void paint(Graphics pGraphics) {
		synchronized (bufferImage) {
			pGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP
					| Graphics.LEFT);
		}
	}

	/**
	 * Fills the bottom strip with pColor and draws the logo at its right end.
	 */
	private void drawStatusBar(int pColor) {
		synchronized (bufferImage) {
			bufferGraphics.setColor(pColor);
			bufferGraphics.fillRect(0, height - lineHeight, width, lineHeight);
			bufferGraphics.drawImage(logoImage, width, height, Graphics.BOTTOM
					| Graphics.RIGHT);
		}
	}

	/**
	 * needsClear makes the next drawSlot redraw the bar in yellow before drawing its slot.
	 */
	private void showStatusMessage(String pMessage) {
		drawStatusBar(colorRed);
		needsClear = true;
		synchronized (bufferImage) {
			bufferGraphics.setColor(colorWhite);
			bufferGraphics.drawString(pMessage, width / 2, height,
					Graphics.HCENTER | Graphics.BOTTOM);
		}
		repaint();
	}

	/**
	 * Marks chunk pNumber in the status bar and redraws the info area. Slots wrap every slotCount
	 * chunks and the bar is cleared at slot 0 so each row starts empty. Downloaded chunks get a
	 * blue outline and played ones a red square in the same place; e.g. with 19 slots chunk 21
	 * lands at x = 2 + 2 * 7 = 16.
	 */
	public final void drawSlot(int pNumber, boolean pFill) {
		int slot = pNumber % slotCount;
		if (slot == 0 || needsClear) {
			drawStatusBar(colorLightYellow);
			needsClear = false;
		}
		// Centers the 6-pixel square in the bar: height 208 and lineHeight 16 give y = 208 - 16 +
		// 8 - 3 = 197.
		int y = height - lineHeight + lineHeight / 2 - 2 - 1;
		int x = 2 + slot * 7;
		synchronized (bufferImage) {
			if (pFill) {
				bufferGraphics.setColor(colorRed);
				bufferGraphics.fillRect(x, y, 6, 6);
			} else {
				bufferGraphics.setColor(colorLightBlue);
				bufferGraphics.drawRect(x, y, 5, 5);
			}
		}

		// The info panel is redrawn in full on each call from counters that loader threads and
		// player events update.
		synchronized (bufferImage) {
			bufferGraphics.setColor(colorBlack);
			bufferGraphics.fillRect(0, 0, width, height - lineHeight);
			bufferGraphics.setColor(colorDarkBlue);
			bufferGraphics.drawLine(0, height - lineHeight - 2, width, height
					- lineHeight - 2);
			bufferGraphics.drawLine(0, height - lineHeight - 1, width, height
					- lineHeight - 1);
			bufferGraphics.setFont(font);
			bufferGraphics.setColor(colorRed);
			int linepos = 0;
			String line1 = totalSeconds + "sec " + totalBytes / 1024 + "kB";
			String line2 = "Loading " + kbps + "kbps";
			String line3 = "Playing " + bitrate;
			String line4 = "Single Player";
			if (!singlePlayer) {
				line4 = "Double Player";
			}
			bufferGraphics.drawString(title, width / 2, linepos,
					Graphics.HCENTER | Graphics.TOP);
			linepos = linepos + lineHeight + 2;
			bufferGraphics.drawString(line1, width / 2, linepos, Graphics.HCENTER
					| Graphics.TOP);
			linepos = linepos + lineHeight + 2;
			bufferGraphics.drawString(line3, width / 2, linepos, Graphics.HCENTER
					| Graphics.TOP);
			linepos = linepos + lineHeight + 2;
			bufferGraphics.drawString(line2, width / 2, linepos, Graphics.HCENTER
					| Graphics.TOP);
			linepos = linepos + lineHeight + 2;
			bufferGraphics.drawString(line4, width / 2, linepos, Graphics.HCENTER
					| Graphics.TOP);
			linepos = linepos + lineHeight + 2;
			// Each call advances the banner animation by one frame.
			if (StreamingRadio.banner != null) {
				bufferGraphics.drawImage(StreamingRadio.banner.nextFrame(), width / 2,
						linepos, Graphics.HCENTER | Graphics.TOP);
			}
		}
		this.repaint();
	}

	/**
	 * Tries socket, HTTP and proxy in order, each only when the saved method names it or is
	 * "NULL". A failed socket or HTTP attempt sets connectionState to "NULL", so the later
	 * conditions allow the remaining methods; e.g. a saved "socket connected" that fails leads on
	 * to HTTP, then proxy. The first success saves its method if none was saved, checks the type
	 * and starts the first loader.
	 */
	public final void run() {
		if ((connectionState.equals("socket connected") || connectionState
				.equals("NULL"))
				&& connectSocket()) {
			log("socket connected");
			if (connectionState.equals("NULL")) {
				StreamingRadio.saveSetting("socket connected");
			}
			showStatusMessage("socket connected");
			// Checks that the device can play contentType over http before any chunk is
			// downloaded.
			if (!supportsProtocol("http", contentType)) {
				showStatusMessage(contentType + " not supported!");
				log("Your phone doesn't support stream type " + contentType);
				StreamingRadio.logCapabilities();
				return;
			}
			startLoader();
		} else if ((connectionState.equals("http connected") || connectionState
				.equals("NULL"))
				&& connectHttp()) {
			log("http connected");
			if (connectionState.equals("NULL")) {
				StreamingRadio.saveSetting("http connected");
			}
			showStatusMessage("http connected");
			if (!supportsProtocol("http", contentType)) {
				showStatusMessage(contentType + " not supported!");
				log("Your phone doesn't support stream type " + contentType);
				StreamingRadio.logCapabilities();
				return;
			}
			startLoader();
		} else if ((connectionState.equals("proxy connected") || connectionState
				.equals("NULL"))
				&& connectProxy()) {
			log("proxy connected");
			if (connectionState.equals("NULL")) {
				StreamingRadio.saveSetting("proxy connected");
			}
			showStatusMessage("proxy connected");
			if (!supportsProtocol("http", contentType)) {
				showStatusMessage(contentType + " not supported!");
				log("Your phone doesn't support stream type " + contentType);
				StreamingRadio.logCapabilities();
				return;
			}
			startLoader();
		} else {
			showStatusMessage("No Connection");
			log("No Connection");
			return;
		}
	}

	/**
	 * Returns whether any protocol Manager lists for the type equals protocol, ignoring case,
	 * logging each one.
	 */
	private boolean supportsProtocol(String protocol, String type) {
		String[] support = Manager.getSupportedProtocols(type);
		boolean result = false;
		for (int i = 0; i < support.length; i++) {
			log(i + ": " + support[i]);
			if (support[i].toLowerCase().equals(protocol)) {
				result = true;
				break;
			}
		}
		return result;
	}

	protected final void keyPressed(int pKeyCode) {
		if (pKeyCode == KEY_POUND)
		{
			StreamingRadio.showLog(logBuffer.toString());
		}
	}

	/**
	 * Builds a player for pIndex from a copy of the current chunk, closing any player already
	 * there, then realizes and prefetches it and registers this as listener; each failing step
	 * throws an Exception naming that step. The chunk's duration is added to totalSeconds.
	 */
	private void createPlayer(int pIndex) throws Exception {
		try {
			// A copy, so the loader can read the next chunk into audioBuffer while this one plays.
			byte[] chunk = new byte[bufferSize];
			System.arraycopy(audioBuffer, 0, chunk, 0, bufferSize);
			ByteArrayInputStream bais = new ByteArrayInputStream(chunk);
			if (players[pIndex] != null) {
				players[pIndex].close();
				players[pIndex] = null;
			}
			players[pIndex] = Manager.createPlayer(bais, contentType);
		} catch (Exception e) {
			throw new Exception("Can't createPlayer.");
		}
		try {
			players[pIndex].realize();
		} catch (Exception e) {
			throw new Exception("Can't realize.");
		}
		try {
			players[pIndex].prefetch();
			players[pIndex].addPlayerListener(this);
		} catch (Exception e) {
			throw new Exception("Can't prefetch.");
		}
		int durationSeconds = 0;
		try {
			// getDuration is in microseconds. A value under one second, including TIME_UNKNOWN
			// (-1), gives 0 seconds, so the kbps division in the log throws and the bitrate
			// fallback runs.
			long durationMicroSeconds = players[pIndex].getDuration();
			durationSeconds = (int) (durationMicroSeconds / 1000000);
			totalSeconds += durationSeconds;
			log("duration: " + durationSeconds + "sec "
					+ ((bufferSize * 8) / durationSeconds / 1024) + "kbps");
		} catch (Exception e) {
			// Fall back to the bitrate given for the station, e.g. "128kbps"
			int kbps = Integer.parseInt(bitrate.substring(0, bitrate
					.length() - 4));
			// E.g. "128kbps" gives kbps 128 and 393216 / 128 / 1024 = 3 seconds.
			durationSeconds = (bufferSize * 8) / kbps / 1024;
			totalSeconds += durationSeconds;
			log("Duration: " + durationSeconds + "sec " + bitrate);
		}
	}

	/**
	 * Starts the next chunk. In two-player mode players[currentPlayer] was prepared by an earlier
	 * loader; in single mode player 0 is rebuilt from audioBuffer here, before the new loader
	 * starts refilling it. A proxy stream is reopened first, then the loader starts, then the
	 * player starts and its slot is filled.
	 */
	private void beginPlay() {
		try {
			if (!singlePlayer) {
				if (needsReconnect) {
					needsReconnect = connectProxy();
				}
				startLoader();
				players[currentPlayer].start();
				drawSlot(playCount, true);
				playCount++;
				log("P: " + playCount + " player: " + currentPlayer + " is playing ...");
			} else {
				createPlayer(0);
				if (needsReconnect) {
					needsReconnect = connectProxy();
				}
				startLoader();
				players[0].start();
				drawSlot(playCount, true);
				playCount++;
				log("P: " + playCount + " player: 0 is playing ...");
			}
		} catch (Exception e) {
			log("In beginPlay() " + e.toString());
			showFullMessage("Error: beginPlay");
		} catch (OutOfMemoryError o) {
			log("In beginPlay() " + o.toString());
			showFullMessage("OutOfMemoryError");
		}
	}

	/**
	 * Each chunk is read on a new thread.
	 */
	private void startLoader() {
		new Thread(new DataLoader(this)).start();
	}

	/**
	 * At end of media, unless stopped: if the next chunk is loaded, switch players in two-player
	 * mode and start it; if a loader is still reading, replay the finished player so sound
	 * continues. Memory is collected after each end event.
	 */
	public final void playerUpdate(Player pPlayer, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA) {
			if (!stopped) {
				if (advanceOnEnd) {
					if (!singlePlayer) {
						currentPlayer = (currentPlayer + 1) % 2;
					}
					beginPlay();
				} else {
					try {
						pPlayer.start();
					} catch (Exception e) {
					}
				}
			}
			log("Free Memory: " + Runtime.getRuntime().freeMemory());
			System.gc();
			Runtime.getRuntime().gc();
			log("Free Memory: " + Runtime.getRuntime().freeMemory());
		}
	}

	/**
	 * These static accessors let DataLoader reach this canvas's private state; the setters return
	 * the value assigned.
	 */
	static boolean setAdvanceOnEnd(StreamCanvas canvas, boolean value) {
		return canvas.advanceOnEnd = value;
	}

	static byte[] getAudioBuffer(StreamCanvas canvas) {
		return canvas.audioBuffer;
	}

	static DataInputStream getInputStream(StreamCanvas canvas) {
		return canvas.inputStream;
	}

	static int getChunkCount(StreamCanvas canvas) {
		return canvas.chunkCount;
	}

	static int setKbps(StreamCanvas canvas, int value) {
		return canvas.kbps = value;
	}

	static int getBufferSize() {
		return bufferSize;
	}

	/**
	 * Returns the count from before the increment.
	 */
	static int incrementChunkCount(StreamCanvas canvas) {
		return canvas.chunkCount++;
	}

	static long addBytes(StreamCanvas canvas, long bytes) {
		return canvas.totalBytes += bytes;
	}

	static int getKbps(StreamCanvas canvas) {
		return canvas.kbps;
	}

	static long getTotalBytes(StreamCanvas canvas) {
		return canvas.totalBytes;
	}

	static boolean isStarted(StreamCanvas canvas) {
		return canvas.started;
	}

	static boolean setStarted(StreamCanvas canvas, boolean value) {
		return canvas.started = true;
	}

	static boolean isSinglePlayer(StreamCanvas canvas) {
		return canvas.singlePlayer;
	}

	/**
	 * Entry points for DataLoader to start playback or prepare a player.
	 */
	static void startPlaying(StreamCanvas canvas) {
		canvas.beginPlay();
	}

	static void createPlayerFor(StreamCanvas canvas, int value) throws Exception {
		canvas.createPlayer(value);
	}

	static int getCurrentPlayer(StreamCanvas canvas) {
		return canvas.currentPlayer;
	}

	/**
	 * Shows a full-screen error message on behalf of DataLoader.
	 */
	static void showMessage(StreamCanvas canvas, String message) {
		canvas.showFullMessage(message);
	}
}
