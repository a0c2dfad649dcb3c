/*
 * Plain MIDP counterpart of the full-screen canvas: it has no options menu, passes every key code
 * through unchanged and ignores size changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Standard canvas that forwards painting, visibility and key events to the controller.
 */

public class PlainCanvas extends Canvas implements Loader {
	
	private Event controller;
	
	public Image loadImage(String filepath) {
		// Image load failures come back as null rather than as an exception.
		try { return Image.createImage(filepath); }
		catch (Exception e) { return null; }
	}
	
	public void onSizeChanged(int width, int height) { }
	
	public void attach(Event child) { controller = child; }
	
	public void paint(Graphics graphics) {
		controller.render(graphics); 
	}
	
	protected void showNotify() {
		controller.onShow();
	}
	
	protected void hideNotify() {
		controller.onHide();
	}
	
	public void keyPressed(int keyCode) {
		controller.handleKeyPress(keyCode);
	}
	
	public void keyReleased(int keyCode) {
		controller.handleKeyRelease(keyCode);
	}
}
