/**
 * Reads one fixed-size chunk of the stream into the canvas's shared audio buffer on its own
 * thread, records throughput, then drives playback. The first finished chunk starts playback; in
 * two-player mode each later chunk prepares the idle player. advanceOnEnd is false during the
 * read, so a player that ends meanwhile replays instead of advancing.
 */
final class DataLoader implements Runnable {

    private final StreamCanvas canvas;

    DataLoader(StreamCanvas pCanvas) {
        canvas = pCanvas;
    }

	public final void run() {
		try {
			StreamCanvas.setAdvanceOnEnd(canvas, false);
			long start = System.currentTimeMillis();
			StreamCanvas.getInputStream(canvas).readFully(StreamCanvas.getAudioBuffer(canvas));
			// The +1 keeps delta above zero; e.g. 49152 bytes in 3000 ms gives delta 3001 and
			// 393216000 / 3001 / 1024 = 127 kbps.
			int delta = ((int) (System.currentTimeMillis() - start)) + 1;
			canvas.drawSlot(StreamCanvas.getChunkCount(canvas), false);
			StreamCanvas.setKbps(canvas, ((StreamCanvas.getBufferSize() * 8) * 1000 / delta / 1024));
			StreamCanvas.incrementChunkCount(canvas);
			StreamCanvas.addBytes(canvas, StreamCanvas.getBufferSize());
			canvas.log("D: " + StreamCanvas.getChunkCount(canvas) + " " + delta + " msec " +
					StreamCanvas.getKbps(canvas) + "kbps " + StreamCanvas.getTotalBytes(canvas) / 1024 + "kB");
			StreamCanvas.setAdvanceOnEnd(canvas, true);
			if (!StreamCanvas.isStarted(canvas)) {
				StreamCanvas.setStarted(canvas, true);
				if (StreamCanvas.isSinglePlayer(canvas)) {
					StreamCanvas.startPlaying(canvas);
				} else {
					StreamCanvas.createPlayerFor(canvas, 0);
					StreamCanvas.startPlaying(canvas);
				}
			} else if (!StreamCanvas.isSinglePlayer(canvas)) {
				int next = (StreamCanvas.getCurrentPlayer(canvas) + 1) % 2;
				StreamCanvas.createPlayerFor(canvas, next);
			}
		} catch (Exception e) {
			canvas.log("In loadData(): " + e.toString());
			StreamCanvas.showMessage(canvas, "Error: loadData");
		} catch (OutOfMemoryError o) {
			canvas.log("In loadData() " + o.toString());
			StreamCanvas.showMessage(canvas, "OutOfMemoryError");
		}
	}
}
