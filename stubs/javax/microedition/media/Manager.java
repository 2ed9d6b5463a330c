package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.sound.midi.MidiSystem;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

/**
 * Stand-in for the handset's media engine, ahead of MicroEmulator's own Manager on the class path
 * (that one supports no protocol, and its players need a sound line these machines don't have).
 * It takes audio/mpeg and audio/midi over http; its players play in silence for the length of
 * their data and then report END_OF_MEDIA.
 */
public final class Manager {

	private static final String[] TYPES = {"audio/mpeg", "audio/midi"};

	public static String[] getSupportedContentTypes(String protocol) {
		return TYPES;
	}

	private static boolean supports(String type) {
		return TYPES[0].equals(type) || TYPES[1].equals(type);
	}

	public static String[] getSupportedProtocols(String type) {
		if (type == null || supports(type)) {
			return new String[] {"http"};
		}
		return new String[0];
	}

	/**
	 * Reads the stream whole at once, as handsets do, so its source can be reused at once.
	 */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (!supports(type)) {
			throw new MediaException(type + " not supported");
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] block = new byte[4096];
		int n;
		while ((n = stream.read(block)) != -1) {
			data.write(block, 0, n);
		}
		return new SilentPlayer(data.toByteArray(), type);
	}

	/**
	 * Plays in silence on its own thread: start lets the data's duration pass, stop pauses.
	 */
	private static final class SilentPlayer implements Player, Runnable {

		private final byte[] data;
		private final String type;
		private final Vector listeners = new Vector();
		private int state = UNREALIZED;
		private long duration = TIME_UNKNOWN;
		/** Media time in microseconds while not started. */
		private long position = 0;
		/** Milliseconds at which media time 0 was, while started. */
		private long origin;
		private Thread playing;

		SilentPlayer(byte[] pData, String pType) {
			data = pData;
			type = pType;
		}

		public synchronized void realize() throws MediaException {
			if (state == CLOSED) {
				throw new MediaException("closed");
			}
			if (state == UNREALIZED) {
				duration = measure();
				state = REALIZED;
			}
		}

		private long measure() throws MediaException {
			if (type.equals("audio/midi")) {
				try {
					return MidiSystem.getSequence(new ByteArrayInputStream(data)).getMicrosecondLength();
				} catch (Exception e) {
					throw new MediaException(e.toString());
				}
			}
			Bitstream frames = new Bitstream(new ByteArrayInputStream(data));
			float ms = 0;
			int count = 0;
			try {
				Header header;
				while ((header = frames.readFrame()) != null) {
					ms += header.ms_per_frame();
					count++;
					frames.closeFrame();
				}
			} catch (Exception e) {
				/* a frame cut off at the end of the data */
			}
			if (count == 0) {
				throw new MediaException("no MP3 frames");
			}
			return (long) (ms * 1000);
		}

		public synchronized void prefetch() throws MediaException {
			realize();
			if (state == REALIZED) {
				state = PREFETCHED;
			}
		}

		public synchronized void start() throws MediaException {
			prefetch();
			if (state == STARTED) {
				return;
			}
			if (position >= duration) {
				position = 0;
			}
			origin = System.currentTimeMillis() - position / 1000;
			state = STARTED;
			playing = new Thread(this);
			playing.start();
		}

		public void run() {
			synchronized (this) {
				while (state == STARTED && playing == Thread.currentThread()) {
					long left = origin + duration / 1000 - System.currentTimeMillis();
					if (left <= 0) {
						position = duration;
						state = PREFETCHED;
						break;
					}
					try {
						wait(left);
					} catch (InterruptedException e) {
						return;
					}
				}
				if (position < duration || playing != Thread.currentThread()) {
					return;
				}
			}
			for (int i = 0; i < listeners.size(); i++) {
				((PlayerListener) listeners.elementAt(i)).playerUpdate(this, PlayerListener.END_OF_MEDIA,
						Long.valueOf(duration));
			}
		}

		public synchronized void stop() {
			if (state == STARTED) {
				position = getMediaTime();
				state = PREFETCHED;
				notifyAll();
			}
		}

		public synchronized void deallocate() {
			stop();
			if (state == PREFETCHED) {
				state = REALIZED;
			}
		}

		public synchronized void close() {
			state = CLOSED;
			notifyAll();
		}

		public long setMediaTime(long time) throws MediaException {
			throw new MediaException("setMediaTime not supported");
		}

		public synchronized long getMediaTime() {
			if (state == STARTED) {
				return Math.min(duration, (System.currentTimeMillis() - origin) * 1000);
			}
			return position;
		}

		public int getState() {
			return state;
		}

		public long getDuration() {
			return duration;
		}

		public String getContentType() {
			return type;
		}

		public void setLoopCount(int count) {
		}

		public void addPlayerListener(PlayerListener listener) {
			listeners.addElement(listener);
		}

		public void removePlayerListener(PlayerListener listener) {
			listeners.removeElement(listener);
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public Control getControl(String name) {
			return null;
		}
	}
}
