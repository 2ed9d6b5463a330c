/*
 * Checks the GIF decoder on tiny in-memory images: the frame count and each frame's ARGB colour,
 * zero alpha for a transparent index, and status 1 for input that is not a GIF. A successful
 * decode returns 0.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class GifDecoderTest {

	/** 1x1 pixels, two colours (red, blue); frame 1 is colour 0, frame 2 colour 1. */
	private static final int[] TWO_FRAMES = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0x80, 0, 0,
			0xFF, 0, 0, 0, 0, 0xFF,
			0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 0x01, 0,
			0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 0x01, 0,
			0x3B};

	/** 1x1 pixels in colour 0, which the graphic control extension marks transparent. */
	private static final int[] TRANSPARENT = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0x80, 0, 0,
			0xFF, 0, 0, 0, 0, 0xFF,
			0x21, 0xF9, 4, 1, 0, 0, 0, 0,
			0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 0x01, 0,
			0x3B};

	@BeforeClass
	public static void startHandset() {
		Handset.start();
	}

	/**
	 * Each int is narrowed to a byte, so table values up to 0xFF become the signed bytes the
	 * decoder reads back; the tables can then be written without casts.
	 */
	private static DataInputStream stream(int[] values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	@Test
	public void decodesEachFrameWithItsColour() {
		GifDecoder decoder = new GifDecoder();
		assertEquals(0, decoder.decode(stream(TWO_FRAMES)));
		assertEquals(2, decoder.getFrameCount());
		int[] pixel = new int[1];
		// Copies the single pixel into the array: offset 0, scan length 1, a 1x1 region at the
		// origin.
		decoder.getFrame(0).getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// The top byte 0xFF means the frame comes back fully opaque.
		assertEquals(0xFFFF0000, pixel[0]);
		decoder.getFrame(1).getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0xFF0000FF, pixel[0]);
	}

	@Test
	public void transparentPixelsStayTransparent() {
		GifDecoder decoder = new GifDecoder();
		assertEquals(0, decoder.decode(stream(TRANSPARENT)));
		int[] pixel = new int[1];
		decoder.getFrame(0).getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// Only the alpha byte is checked; the unsigned shift yields 0 to 255 without sign
		// extension.
		assertEquals(0, pixel[0] >>> 24);
	}

	@Test
	public void streamThatIsNoGifGivesStatusOne() {
		// The first bytes fail the signature check, and the decoder reports that as 1.
		assertEquals(1, new GifDecoder().decode(stream(new int[] {'P', 'N', 'G', 0, 0, 0, 0, 0})));
	}
}
