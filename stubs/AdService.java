import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the ad and activation service, which cannot be had here. It answers as a handset
 * that never bought the activation code, its licence server always refuses, and its ad is a blank
 * placeholder banner (stubs/banner.gif) that links to the product's site.
 */
public final class AdService {

	/**
	 * The handset's PID: never "OK" or "TRIAL", so the activation form shows.
	 */
	public static String getActivationState(boolean check) {
		return Integer.toHexString(String.valueOf(System.getProperty("microedition.platform")).hashCode());
	}

	/**
	 * The licence server: it always refuses, so no entered code matches.
	 */
	public static String getActivationCode(String pid) {
		return null;
	}

	public static void saveActivation(String pid, String code, int days) {
	}

	public static void prepareAdLink() {
	}

	/**
	 * Unpaid: never "OK", so the player screen shows the banner.
	 */
	public static String queryAd(boolean check) {
		return getActivationState(check);
	}

	public static FrameCycle loadBanner(String pid, int kind) {
		GifDecoder decoder = new GifDecoder();
		if (decoder.decode(new DataInputStream(AdService.class.getResourceAsStream("/banner.gif"))) != 0) {
			return null;
		}
		Image[] frames = new Image[decoder.getFrameCount()];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = decoder.getFrame(i);
		}
		return new FrameCycle("http://www.radioapp.example", frames);
	}
}
