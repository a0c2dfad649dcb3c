/*
 * Draws one image from a frame array at a 20.12 fixed-point position, choosing the frame from the
 * time elapsed since start at frameRate frames per second. The play and restart methods set the
 * start time and unpause. pause and resume shift the start time so that time spent paused is
 * skipped. A one-shot run holds its last frame and clears playing once time runs past the end.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
	public int posX;
	public int posY;
	public Image[] frames;
	public int frame;
	public boolean playing;
	public int frameRate;
	protected long startTime;
	protected long pauseStart;
	protected boolean looping;
	protected boolean paused;
	
	/**
	 * Starts paused at frame 0 with playing set, so draw shows the first frame until a play or
	 * restart call.
	 */
	public AnimatedSprite() {
		frameRate = 10;
		initState();
	}
	
	protected void initState() {
		paused = true;
		playing = true;
	}
	
	public void draw(Graphics g) {
		if (!paused) {
			// Frame index comes from wall time since start; startTime is shifted by each pause so
			// paused time is skipped.
			frame = ((int)(System.currentTimeMillis() - startTime) * frameRate / 1000);
			// At 10 fps, 350 ms elapsed gives frame 3. With 3 frames, a loop wraps to frame 0,
			// while a one-shot clamps to frame 2 and skips drawing on this call.
			if (frame >= frames.length) {
				if (!looping) {
					frame = frames.length - 1;
					playing = false;
					return;
				}
				else frame %= frames.length;
			}
		}
		// Positions carry 12 fractional bits, and shifting right by 12 gives whole pixels.
		g.drawImage(frames[frame], posX >> 12, posY >> 12,
		Graphics.TOP | Graphics.LEFT);
	}
	
	public void setFrames(Image[] images) {
		frame = 0;
		frames = images;
	}
	
	public void setPosition(int col, int row) {
		posX = col << 12;
		posY = row << 12;
	}
	
	public void pause() {
		if (paused) return;
		pauseStart = System.currentTimeMillis();
		paused = true;
	}
	
	public void resume() {
		if (!paused) return;
		// Moving startTime forward by the paused span keeps the frame where it stopped.
		startTime += (System.currentTimeMillis() - pauseStart);
		paused = false;
	}
	
	public void playOnce(int frameRate) {
		this.frameRate = frameRate;
		restartOnce();
	}
	
	public void restartOnce() {
		startTime = System.currentTimeMillis();
		frame = 0;
		playing = true;
		looping = false;
		paused = false;
	}
	
	public void playLoop(int frameRate) {
		this.frameRate = frameRate;
		restartLoop();
	}
	
	public void restartLoop() {
		startTime = System.currentTimeMillis();
		frame = 0;
		playing = true;
		looping = true;
		paused = false;
	}
}
