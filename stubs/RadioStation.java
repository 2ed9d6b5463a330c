import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

/**
 * Stand-in for the radio stations and the radio proxy, which can't be reached from here. It listens
 * on a loopback port as a SOCKS5 endpoint (the JVM's socksProxyHost/socksProxyPort point every
 * connection at it), takes any destination, and then serves each request as a station would: an
 * audio/mpeg answer streaming one MP3 file in a loop until the client closes.
 * Usage: java RadioStation port file.mp3
 */
public final class RadioStation implements Runnable {

	/** The request line of each request served, in order. */
	public final Vector requests = new Vector();
	private final ServerSocket server;
	private final byte[] music;

	public RadioStation(int pPort, String pFile) throws IOException {
		music = Files.readAllBytes(Paths.get(pFile));
		server = new ServerSocket(pPort, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		new RadioStation(Integer.parseInt(args[0]), args[1]).run();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void run() {
		try {
			while (true) {
				final Socket client = server.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(client);
					}
				}).start();
			}
		} catch (IOException e) {
			System.out.println("RadioStation: " + e);
		}
	}

	private void serve(Socket pClient) {
		try {
			DataInputStream in = new DataInputStream(pClient.getInputStream());
			OutputStream out = pClient.getOutputStream();
			/* SOCKS5 greeting: version, then the client's methods; answer "no authentication" */
			in.readUnsignedByte();
			in.skipBytes(in.readUnsignedByte());
			out.write(new byte[] {5, 0});
			/* Request: version, command, reserved, address type, address, port */
			in.readFully(new byte[3]);
			int type = in.readUnsignedByte();
			in.skipBytes(type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte());
			in.readUnsignedShort();
			out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
			/* HTTP request: the request line, then headers up to the blank line */
			String requestLine = readLine(in);
			System.out.println(requestLine);
			requests.addElement(requestLine);
			while (readLine(in).length() > 0) {
			}
			out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes());
			while (true) {
				out.write(music);
			}
		} catch (IOException e) {
			/* the client closed */
		} finally {
			try {
				pClient.close();
			} catch (IOException e) {
			}
		}
	}

	private static String readLine(DataInputStream pIn) throws IOException {
		StringBuffer line = new StringBuffer();
		int c;
		while ((c = pIn.readUnsignedByte()) != '\n') {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}
}
