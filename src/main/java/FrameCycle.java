/*
 * Cycles through a fixed array of images, returning the next on each call and wrapping to the
 * first.
 */
import javax.microedition.lcdui.Image;

public final class FrameCycle {
	public String name;
	private Image[] frames;
	private int frameIndex = -1;

	public FrameCycle(String pName, Image[] pFrames) {
		name = pName;
		frames = pFrames;
	}

	public final Image nextFrame() {
		frameIndex++;
		if (frameIndex >= frames.length) {
			frameIndex = 0;
		}
		return frames[frameIndex];
	}
}
