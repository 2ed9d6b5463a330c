/*
 * Plays an internet audio stream on a MIDP device in fixed 48 KiB chunks and draws progress on a
 * full-screen Canvas. The constructor starts a thread whose run opens the stream by raw socket,
 * direct HTTP or an HTTP proxy, trying them in that order unless a saved setting picks one, and
 * then starts a StreamLoader. Each loader fills dataBuffer, and each chunk is copied into a
 * Player; in double mode two Players alternate, so one is prepared while the other plays.
 * playerUpdate starts the next chunk at end of media, and keyPressed stops everything. All drawing
 * goes to an off-screen image that paint copies to the screen.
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
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class StreamPlayer extends Canvas implements Runnable, PlayerListener
{
   /**
    * Colors are 0xRRGGBB values for Graphics.setColor; activeColor marks status messages and
    * played chunks, and idleColor marks loaded chunks.
    */
   private static int blackColor = 0x000000;
   private static int whiteColor = 0xffffff;
   private static int idleColor = 0x66CCFF;
   private static int activeColor = 0xFF0000;
   private static int lineColor = 0x3300FF;
   private static int loadingColor = 0xFFFFCC;

   private Image welcomeImage = null;
   private Image markerImage = null;

   private int width;
   private int height;

   /**
    * Off-screen image that holds the whole frame; every draw goes here and paint copies it, and
    * its monitor is the lock the drawing methods use.
    */
   private Image buffer = null;
   private Graphics bufferGraphics = null;

   private Font font;

   /**
    * The constructor replaces these with the font height and with the number of 7-pixel squares
    * that fit left of the marker image.
    */
   private int lineHeight = 20;
   private int columnCount = 25;

   private Displayable returnScreen;

   private String title;

   private String hostAddress;
   private String path;
   private String bitrate;

   /**
    * Which of these get filled depends on the connection path: socket fills socket, output and
    * input, while HTTP and proxy fill connection and input. keyPressed closes whichever are
    * non-null.
    */
   private DataInputStream input;
   private DataOutputStream output;
   private HttpConnection connection = null;
   private StreamConnection socket = null;

   private String contentType;
   /**
    * Chunk buffer of bufferSize bytes, written by each StreamLoader and copied by preparePlayer.
    */
   private byte[] dataBuffer;

   /**
    * singlePlayer reuses players[0] for every chunk; otherwise players[0] and players[1]
    * alternate, and currentPlayer is the index now playing.
    */
   private boolean singlePlayer;
   private int currentPlayer = 0;
   private Player[] players;

   /**
    * chunkCount counts chunks loaded and playCount counts chunks started; each picks a square's
    * column in updateDisplay.
    */
   private int chunkCount = 0;
   private int playCount = 0;

   /**
    * Set by the first loader, so only that chunk starts playback from the loader side.
    */
   private boolean started = false;

   private int loadRate = 0;
   private long bytesLoaded = 0;
   private int totalSeconds=0;

   /**
    * stopped keeps playerUpdate from chaining more chunks after a key press; needsClear asks the
    * next updateDisplay to redraw the status bar over a status message.
    */
   private boolean stopped = false;
   private boolean needsClear = false;

   /**
    * Becomes true after a proxy connection opens, which makes beginPlay open a fresh proxy request
    * before each load.
    */
   private boolean reconnect = false;

   /**
    * run tries only the method named here, or all three when it is "NULL".
    */
   private String connectionState = "";

   /**
    * 48 KiB, or 49152 bytes, per chunk; it is static, so every instance shares it.
    */
   private static int bufferSize = 1024*48;

   /**
    * Holds the whole session's log text, appended by log and shown when # is pressed.
    */
   private StringBuffer log = new StringBuffer();

   public StreamPlayer(Displayable returnScreen, String title, 
      String hostAddress, String path, String bitrate, int width, int height)
   {
      this.returnScreen = returnScreen;
      this.title = title;
      this.hostAddress = hostAddress;
      this.path = path;
      this.bitrate = bitrate;
      this.width = width;
      this.height = height;

      setFullScreenMode(true);

      // Both settings are read once from StreamingRadio's static fields.
      singlePlayer = StreamingRadio.singlePlayer;
      connectionState = StreamingRadio.savedSetting;

      players = new Player[2];

      dataBuffer = new byte[bufferSize];

      // The welcome image and the two divider lines above the status bar are drawn once here;
      // updateDisplay and showError later redraw the area above the bar.
      buffer = Image.createImage(width, height);
      bufferGraphics = buffer.getGraphics();

      try 
      {
         welcomeImage = Image.createImage("/welcome.jpg");
         markerImage = Image.createImage("/H.png");
      } 
      catch (Exception e) {}

      bufferGraphics.drawImage(welcomeImage, width / 2, 2,
         Graphics.HCENTER | Graphics.TOP);

      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 
         Font.SIZE_SMALL);

      lineHeight = font.getHeight();
      // Each square takes 7 pixels, 6 wide plus a gap, from x=2 up to the marker image; width 240
      // with a 16-pixel marker gives (240-16-2)/7 = 31 columns.
      columnCount = (width - markerImage.getWidth() - 2) / 7;

      bufferGraphics.setColor(lineColor);
      bufferGraphics.drawLine(0, height - lineHeight - 2, width, 
         height - lineHeight - 2);
      bufferGraphics.drawLine(0, height - lineHeight - 1, width, 
         height - lineHeight - 1);

      showStatus("connecting...");

      log(width + "x" + height + " " + lineHeight + " " + columnCount);

      // Started last, so run sees every field set, and connecting doesn't block the caller.
      new Thread(this).start();
   }

   public final void log(String text)
   {
      // Appends one line; nothing ever trims the buffer.
      log.append(text + "\n");
   }
   
   private void showError(String message)
   {
      // Clears everything above the bar to white and redraws the welcome image and dividers, so
      // the error replaces the stream details; needsClear makes the next square redraw the bar.
      drawStatusBar(activeColor);
      needsClear = true;

      bufferGraphics.setColor(whiteColor);
      bufferGraphics.fillRect(0, 0, width, height - lineHeight);

      bufferGraphics.setColor(lineColor);
      bufferGraphics.drawLine(0, height - lineHeight - 2, width, 
         height - lineHeight - 2);
      bufferGraphics.drawLine(0, height - lineHeight - 1, width, 
         height - lineHeight - 1);

      bufferGraphics.drawImage(welcomeImage, width / 2, 2,
         Graphics.HCENTER | Graphics.TOP);

      synchronized (buffer)
      {
         bufferGraphics.setColor(whiteColor);
         bufferGraphics.drawString(message, width / 2, height,
            Graphics.HCENTER | Graphics.BOTTOM);
      }

      repaint();
   }

   /******************************************************************
   opens the connection using a proxy server
   ******************************************************************/
   private boolean openProxyConnection()
   {
      try
      {
         // hostAddress must be host:port, split at the first colon; without a colon, substring
         // throws and the method returns false.
         int i = hostAddress.indexOf(':');
         String host = hostAddress.substring(0, i);
         String port = hostAddress.substring(i + 1);

         String url = "http://proxy.example:81/va-icy?h=" + host + 
            "&p=" + port + "&f=" + path;
         log("URL: " + url);

         // beginPlay calls this again, so the previous connection and input are closed before they
         // are replaced.
         if (connection != null)
         {
            try
            {
               connection.close();
            }
            catch (Exception e) {}
         }

         connection = (HttpConnection)Connector.open(url);

         connection.setRequestMethod(HttpConnection.GET);
         connection.setRequestProperty("Connection", "Keep-Alive");
         connection.setRequestProperty("Accept", "audio/mpeg");
         connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");

         int response = connection.getResponseCode();
         log("getResponseCode: " + response);

         String responseText = connection.getResponseMessage();
         long contentLength = connection.getLength();

         contentType = connection.getType();

         log("getResponseMessage: " + responseText);
         log("getLength: " + contentLength);
         log("Stream Type: " + contentType);

         // Any code other than 200 is thrown to the catch below, and the method returns false.
         if (response != HttpConnection.HTTP_OK)
         {
            throw new Exception("HTTP Response Code = " + response);
         }

         if (input != null)
         {
            try
            {
               input.close();
            }
            catch (Exception e) {}
         }
         input = new DataInputStream(connection.openInputStream());

         // Only a successful proxy open sets reconnect, which makes every later beginPlay reopen
         // the proxy.
         reconnect = true;

         return true;
      }
      catch (Exception e)
      {
         log("In initConnProxy(): " + e.toString());
      }

      return false;
   }

   /******************************************************************
   opens the http connection at the remote server
   ******************************************************************/
   private boolean openHttpConnection()
   {
      try
      {
         String url = "http://" + hostAddress + path;
         log("URL: " + url);

         connection = (HttpConnection)Connector.open(url);

         connection.setRequestMethod(HttpConnection.GET);
         connection.setRequestProperty("Connection", "Keep-Alive");
         connection.setRequestProperty("Accept", "audio/mpeg");
         connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");

         int response = connection.getResponseCode();
         log("getResponseCode: " + response);

         String responseText = connection.getResponseMessage();
         long contentLength = connection.getLength();

         contentType = connection.getType();

         log("getResponseMessage: " + responseText);
         log("getLength: " + contentLength);
         log("Stream Type: " + contentType);

         // The first five header fields are logged for diagnosis only.
         for (int i = 0; i < 5; i++)
         {
            log("getHeaderField[" + i + "]: " + 
               connection.getHeaderField(i));
         }

         if (response != HttpConnection.HTTP_OK)
         {
            throw new Exception("HTTP Response Code = " + response);
         }

         input = new DataInputStream(connection.openInputStream());

         return true;
      }
      catch (Exception e)
      {
         log("In initConnHTTP(): " + e.toString());
      }

      // Reached only after a failure; the empty catch also absorbs a close on a connection that
      // never opened.
      try
      {
         connection.close();
      }
      catch (Exception e) {}

      return false;
   }

   /******************************************************************
   opens the tcp socket connection at the remote server
   ******************************************************************/
   private boolean openSocketConnection()
   {
      StreamConnection streamConnection = null;

      try
      {
         String url = "socket://" + hostAddress;

         streamConnection = (StreamConnection)Connector.open(url);
         socket = streamConnection;

         output = new DataOutputStream(streamConnection.openOutputStream());
         input = new DataInputStream(streamConnection.openInputStream());

         // A hand-written HTTP/1.1 GET; once the status line and headers are read, input sits at
         // the start of the audio body for the loader.
         String  request = "GET " + path + " HTTP/1.1\r\n" +
               "Host: " + hostAddress + "\r\n" +
               "User-Agent: Profile/MIDP-1.0 Configuration/CLDC-1.0\r\n" +
               "\r\n";

         output.write(request.getBytes());
         output.flush();

         String[] responseCode = readResponseCode();
         // Only the status code field is checked, for example "200" from "HTTP/1.1 200 OK".
         if (!"200".equals(responseCode[1]))
         {
            throw new Exception("Response Code = " + responseCode[1]);
         }

         Hashtable headerFields = readHeaders();

         // readHeaders lowercases the names; without a content-type header, contentType keeps its
         // earlier value.
         if (headerFields.containsKey("content-type"))
         {
            contentType = (String)headerFields.get("content-type");
         }

         log("Stream Type: " + contentType);

         return true;
      }
      catch (Exception e)
      {
         log("In initConnSocket(): " + e.toString());
      }

      // Cleanup after a failure; any exception raised here is ignored.
      try
      {
         streamConnection.close();
         output.close();
         input.close();
      }
      catch (Exception e) {}

      return false;
   }

   /**
    * Reads one line from input a byte at a time. A CR is dropped and arms lastChar, so the next LF
    * ends the line: "HTTP/1.1 200 OK\r\n" returns "HTTP/1.1 200 OK". A LF with no CR before it is
    * kept, and at end of stream the text read so far is returned.
    */
   private String readLine() throws IOException
   {
      char lastChar = '\r';

      StringBuffer buffer = new StringBuffer();
      int c;

      while((c = input.read()) != -1)
      {
         if ('\r' == (char)c)
         {
            lastChar = '\n';
         }
         else if (lastChar == (char)c)
         {
            break;
         }
         else
         {
            buffer.append((char)c);
         }
      }

      log("In readLine(): " + buffer.toString());

      return buffer.toString();
   }

   /**
    * Splits the status line at spaces into up to three fields, keeping only fields followed by a
    * space: "HTTP/1.1 200 OK" gives ["HTTP/1.1", "200", null]. A line without spaces leaves every
    * field null, so the caller's "200" check fails.
    */
   private String[] readResponseCode() throws IOException
   {
      log("In readResponseCode -");

      String[] response = new String[3];
      String line = readLine();

      int next = 0;
      int previous = 0;
      int piece = 0;

      next = line.indexOf(' ');

      while(next != -1 && piece < 3)
      {
         response[piece] = line.substring(previous, next);

         previous = next + 1;
         next = line.indexOf(' ', previous);

         piece++;
      }

      return response;
   }

   /**
    * Reads header lines until the empty line that ends the headers, storing each as a lowercase
    * trimmed name mapped to a trimmed value; a repeated name keeps the last value.
    */
   private Hashtable readHeaders() throws IOException
   {
      log("In readHeaders() -");

      int i;
      Hashtable headerFields = new Hashtable(10);

      String line = readLine();

      while(!"".equals(line))
      {
         i = line.indexOf(':');
         headerFields.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());

         line = readLine();
      }

      return headerFields;
   }

   /**
    * Copies the off-screen frame while holding its lock, so a frame half-drawn inside a locked
    * block is never shown.
    */
   public final void paint(Graphics g)
   {
      synchronized (buffer)
      {
         g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Fills the bottom lineHeight rows with the given color and anchors the marker image at the
    * bottom-right corner.
    */
   private void drawStatusBar(int color)
   {
      synchronized (buffer)
      {
         bufferGraphics.setColor(color);
         bufferGraphics.fillRect(0, height - lineHeight, width, lineHeight);
         bufferGraphics.drawImage(markerImage, width, height, 
            Graphics.BOTTOM | Graphics.RIGHT);
      }
   }

   /**
    * Writes the message in white on a red bar; needsClear makes the next updateDisplay repaint the
    * bar before it draws squares.
    */
   private void showStatus(String message)
   {
      drawStatusBar(activeColor);
      needsClear = true;

      synchronized (buffer)
      {
         bufferGraphics.setColor(whiteColor);
         bufferGraphics.drawString(message, width / 2, height,
               Graphics.HCENTER | Graphics.BOTTOM);
      }

      repaint();
   }

   /**
    * The loader calls this with active false for each loaded chunk, which draws an outlined
    * square; beginPlay calls it with true for each played chunk, which fills the square. It then
    * redraws the text block above the bar.
    */
   public final void updateDisplay(int counter, boolean active)
   {
      int x, y;

      // The counter wraps every columnCount squares; at the start of a row, or after a status
      // message, the bar is cleared.
      x = counter % columnCount;

      if (x == 0 || needsClear)
      {
         drawStatusBar(loadingColor);
         needsClear = false;
      }

      // Centers the 6-pixel square in the bar: lineHeight 20 and height 320 give y = 10 - 3 + 300
      // = 307, and column 2 gives x = 2*7 + 2 = 16.
      y = lineHeight / 2 - 3 + (height - lineHeight);
      x = x * 7 + 2;

      synchronized (buffer)
      {
         if (active)
         {
            bufferGraphics.setColor(activeColor);
            bufferGraphics.fillRect(x, y, 6, 6);
         }
         else
         {
            bufferGraphics.setColor(idleColor);
            bufferGraphics.drawRect(x, y, 5, 5);
         }
      }

      synchronized (buffer)
      {
         bufferGraphics.setColor(blackColor);
         // The whole text block is cleared and rewritten on every call, so the counters shown stay
         // current.
         bufferGraphics.fillRect(0, 0, width, height - lineHeight);

         bufferGraphics.setColor(lineColor);
         bufferGraphics.drawLine(0, height - lineHeight - 2, width, 
            height - lineHeight - 2);
         bufferGraphics.drawLine(0, height - lineHeight - 1, width, 
            height - lineHeight - 1);

         bufferGraphics.setFont(font);
         y = 0;

         bufferGraphics.setColor(activeColor);

         // The lines are drawn in the order title, line1, line3, line2, line4, each lineHeight + 2
         // pixels below the last.
         String line1 = totalSeconds + "sec " + (bytesLoaded / 1024) + "kB";
         String line2 = "Loading " + loadRate + "kbps";
         String line3 = "Playing " + bitrate;
         String line4 = "Single Player";

         if (!singlePlayer)
         {
            line4 = "Double Player";
         }

         bufferGraphics.drawString(title, width / 2, y, 
            Graphics.HCENTER | Graphics.TOP);
         y += lineHeight + 2;

         bufferGraphics.drawString(line1, width / 2, y, 
            Graphics.HCENTER | Graphics.TOP);
         y += lineHeight + 2;

         bufferGraphics.drawString(line3, width / 2, y, 
            Graphics.HCENTER | Graphics.TOP);
         y += lineHeight + 2;

         bufferGraphics.drawString(line2, width / 2, y, 
            Graphics.HCENTER | Graphics.TOP);
         y += lineHeight + 2;

         bufferGraphics.drawString(line4, width / 2, y, 
            Graphics.HCENTER | Graphics.TOP);
         y += lineHeight + 2;

         bufferGraphics.drawString("Press any key to stop", width / 2, y, 
            Graphics.HCENTER | Graphics.TOP);
      }

      repaint();
   }

   /**
    * Tries socket, HTTP and proxy in that order, each only when connectionState names it or is
    * "NULL". With "NULL", the first method that opens is saved for next time. With a saved name,
    * only that one is tried: "http connected" skips socket and proxy and shows "No Connection" if
    * HTTP fails.
    */
   public final void run()
   {
      if (connectionState.equals("socket connected") || connectionState.equals("NULL"))
      {
         if(openSocketConnection())
         {
            if (connectionState.equals("NULL"))
            {
               StreamingRadio.saveSetting("socket connected");
            }

            showStatus("socket connected");

            // Manager must be able to play the content type over http; otherwise no loader starts
            // and playback ends here.
            if (!supportsProtocol("http", contentType))
            {
               showStatus(contentType + " not supported!");
               log("Your phone doesn't support stream type " + contentType);

               StreamingRadio.logCapabilities();

               return;
            }

            startLoader();
            return;
         }
      }
      if (connectionState.equals("http connected") || connectionState.equals("NULL"))
      {
         if(openHttpConnection())
         {
            if (connectionState.equals("NULL"))
            {
               StreamingRadio.saveSetting("http connected");
            }

            showStatus("http connected");

            if (!supportsProtocol("http", contentType))
            {
               showStatus(contentType + " not supported!");
               log("Your phone doesn't support stream type " + contentType);

               StreamingRadio.logCapabilities();

               return;
            }

            startLoader();
            return;
         }
      }
      if (connectionState.equals("proxy connected") || connectionState.equals("NULL"))
      {
         if(openProxyConnection())
         {
            if (connectionState.equals("NULL"))
            {
               StreamingRadio.saveSetting("proxy connected");
            }

            showStatus("proxy connected");

            if (!supportsProtocol("http", contentType))
            {
               showStatus(contentType + " not supported!");
               log("Your phone doesn't support stream type " + contentType);

               StreamingRadio.logCapabilities();

               return;
            }

            startLoader();
            return;
         }
      }

      showStatus("No Connection");
      log("No Connection");
   }

   /**
    * Asks Manager which protocols can deliver this content type and returns true once a returned
    * name, lowercased, equals protocol, so protocol must be given in lowercase.
    */
   private boolean supportsProtocol(String protocol, String type)
   {
      boolean flag = false;

      String[] protocols = Manager.getSupportedProtocols(type);

      for (int i=0; i<protocols.length; i++)
      {
         log(i + ": " + protocols[i]);
         if (protocols[i].toLowerCase().equals(protocol))
         {
            flag = true;
            break;
         }
      }

      return flag;
   }

   /**
    * Any key stops playback: stopped keeps playerUpdate from chaining, players and connections are
    * closed, and the display then shows the log for # or returnScreen for any other key.
    */
   protected final void keyPressed(int keyCode) 
   {
      stopped = true;

      // Each stop has its own try, so a null or failing player doesn't skip the other.
      try {players[0].stop();} catch (Exception e) {}
      try {players[1].stop();} catch (Exception e) {}

      try
      {
         if (players[0] != null)
         {
            players[0].close();
            players[0] = null;
         }
         if (players[1] != null)
         {
            players[1].close();
            players[1] = null;
         }
         if (input != null)
         {
            input.close();
            input = null;
         }

         if (output != null)
         {
            output.close();
            output = null;
         }

         if (socket != null)
         {
            socket.close();
            socket = null;
         }

         if (connection != null)
         {
            connection.close();
            connection = null;
         }
      }
      catch (Exception e) {}

      // Drops the 48 KiB buffer before asking for garbage collection.
      dataBuffer = null;

      System.gc();
      Runtime.getRuntime().gc();

      if (keyCode == KEY_POUND)
      {
         StreamingRadio.showLog(log.toString());
      }
      else
      {
         StreamingRadio.display.setCurrent(returnScreen);
      }
   }

   /**
    * Builds a Player for the current dataBuffer in slot playerId, closing any old one there, then
    * realizes and prefetches it so start can begin quickly, and adds the chunk's seconds to
    * totalSeconds. A failure at each stage is rethrown with its own message.
    */
   private void preparePlayer(int playerId) throws Exception
   {
      try 
      {
         // The player reads its own copy of dataBuffer, so the loader's next readFully can't
         // overwrite bytes this player has not yet read.
         byte[] chunk = new byte[bufferSize];
         System.arraycopy(dataBuffer, 0, chunk, 0, bufferSize);
         ByteArrayInputStream byteArray = 
            new ByteArrayInputStream(chunk);

         if (players[playerId] != null)
         {
            players[playerId].close();
            players[playerId] = null;
         }

         players[playerId] = Manager.createPlayer(byteArray, contentType);
      } 
      catch (Exception e) 
      {
         throw new Exception("Can't createPlayer.");
      }

      try 
      {
         players[playerId].realize();
      } 
      catch (Exception e) 
      {
         throw new Exception("Can't realize.");
      }

      try 
      {
         players[playerId].prefetch();
         // The listener is added to every prepared player, so END_OF_MEDIA from any of them
         // reaches playerUpdate.
         players[playerId].addPlayerListener(this);
      } 
      catch (Exception e) 
      {
         throw new Exception("Can't prefetch.");
      }

      try
      {
         // getDuration is in microseconds. An unknown duration of -1 gives 0 seconds, so the rate
         // division in the log throws and the fallback below adds its estimate too.
         int seconds = (int)(players[playerId].getDuration() / 1000000);
         totalSeconds += seconds;

         log("duration: " + seconds + "sec " + 
               ((bufferSize << 3) / seconds / 1024) + "kbps");
      }
      catch (Exception e)
      {
         // fall back to the bit rate given for the station
         int kbps = Integer.parseInt(
            bitrate.substring(0, bitrate.length() - 4));
         // Assumes the bitrate is the kbps number followed by "kbps", e.g.
         // "128kbps" gives 49152*8/128/1024 = 3 seconds.
         int seconds = ((bufferSize << 3) / kbps / 1024);
         totalSeconds += seconds;

         log("Duration: " + seconds + "sec " + bitrate);
      }
   }

   /**
    * Plays the next chunk and starts the loader for the one after. Double mode starts
    * players[currentPlayer], which a loader has already prepared. Single mode prepares players[0]
    * before starting the loader, so the copy is taken before the next readFully writes into
    * dataBuffer.
    */
   private void beginPlay() 
   {
      try 
      {
         if (!singlePlayer)
         {
            // After a proxy connection, each chunk uses a fresh proxy request; once one fails,
            // reconnect turns false and no further reopen is tried.
            if (reconnect)
               reconnect = openProxyConnection();

            // The loader starts before the player, so loading the next chunk overlaps playback.
            startLoader();

            players[currentPlayer].start();

            // Fills the square for playCount, and playCount then moves on.
            updateDisplay(playCount, true);
            ++playCount;

            log("P: " + playCount + " player: " + currentPlayer + " is playing ...");
         }
         else
         {
            preparePlayer(0);

            if (reconnect)
               reconnect = openProxyConnection();

            startLoader();

            players[0].start();
            updateDisplay(playCount, true);
            ++playCount;

            log("P: " + playCount + " player: 0 is playing ...");
         }
      } 
      catch (Exception e) 
      {
         log("In beginPlay() " + e.toString());
         showError("Error: beginPlay");
      }
      catch (OutOfMemoryError e)
      {
         log("In beginPlay() " + e.toString());
         showError("OutOfMemoryError");
      }
   }

   private void startLoader()
   {
      // Each call starts a new thread that loads exactly one chunk; run and beginPlay call it once
      // per chunk.
      new Thread(new StreamLoader(this)).start();
   }

   /**
    * When a chunk ends and playback is not stopped, double mode switches to the other player,
    * which its loader has prepared, and beginPlay starts it. Free memory is logged before and
    * after a collection request.
    */
   public final void playerUpdate(Player player, String message, 
         Object eventData)
   {
      if (message == PlayerListener.END_OF_MEDIA) 
      {
         if (!stopped)
         {
            if (!singlePlayer)
            {
               currentPlayer = (currentPlayer + 1) % 2;
            }

            beginPlay();
         }

         log("Free Memory: " + Runtime.getRuntime().freeMemory());
         System.gc();
         Runtime.getRuntime().gc();
         log("Free Memory: " + Runtime.getRuntime().freeMemory());
      }
   }

   // helper methods used by the loader class

   static byte[] getDataBuffer(StreamPlayer o)
   {
      return o.dataBuffer;
   }

   static DataInputStream getInput(StreamPlayer o)
   {
      return o.input;
   }

   static int getChunkCount(StreamPlayer o)
   {
      return o.chunkCount;
   }

   static int setLoadRate(StreamPlayer o, int loadRate)
   {
      return o.loadRate = loadRate;
   }

   static int getBufferSize()
   {
      return bufferSize;
   }

   /**
    * Returns the count from before the increment.
    */
   static int incrementChunkCount(StreamPlayer o)
   {
      return o.chunkCount++;
   }

   static long addBytesLoaded(StreamPlayer o, long increment)
   {
      return o.bytesLoaded += increment;
   }

   static int getLoadRate(StreamPlayer o)
   {
      return o.loadRate;
   }

   static long getBytesLoaded(StreamPlayer o)
   {
      return o.bytesLoaded;
   }

   static boolean isStarted(StreamPlayer o)
   {
      return o.started;
   }

   static boolean setStarted(StreamPlayer o, boolean started)
   {
      return o.started = true;
   }

   static boolean isSinglePlayer(StreamPlayer o)
   {
      return o.singlePlayer;
   }

   /**
    * These let StreamLoader call private methods, which then run on the loader's thread.
    */
   static void beginPlayFor(StreamPlayer o)
   {
      o.beginPlay();
   }

   static void preparePlayerFor(StreamPlayer o, int id) throws Exception
   {
      o.preparePlayer(id);
   }

   static int getCurrentPlayer(StreamPlayer o)
   {
      return o.currentPlayer;
   }

   static void showErrorFor(StreamPlayer o, String message)
   {
      o.showError(message);
   }
}
