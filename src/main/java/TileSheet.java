/*
 * Cuts a sheet image into equal tiles stored row by row, and gives static helpers that pick a
 * colour or grayscale image for the display and stretch an image to a new size. Every load goes
 * through the static Event.loader, so it must be set before these helpers or the constructor's
 * caller load images.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class TileSheet {
	public Image[] tiles;
	public int tileWidth;
	public int tileHeight;
	
	public TileSheet(Image sourceImage, int tileWidth, int tileHeight) {
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		splitSheet(sourceImage);
	}
	
	public static Image loadForDisplay(MIDlet midlet, String colorPath, String grayscalePath) {
		// More than 255 colours on a colour screen tries the colour file first. Otherwise the
		// grayscale file is tried first, and each falls back to the other when it fails to load.
		if ((Display.getDisplay(midlet).numColors() > 255) 
		&& Display.getDisplay(midlet).isColor()) {
			Image image = loadImage(colorPath);
			return image != null ? image : loadImage(grayscalePath);
		}
		else {
			Image image = loadImage(grayscalePath);
			return image != null ? image : loadImage(colorPath);
		}
	}
	
	public static final Image loadImage(String colorPath) {
		return Event.loader.loadImage(colorPath);
	}
	
	// scales column by column, then row by row, with 20.12 fixed-point steps
	public static Image stretchImage(Image image, int w, int h, boolean exactsize) {
		int iw = image.getWidth();
		int ih = image.getHeight();
		int maxh = Math.max(ih, h);
		Image result = Image.createImage(w, maxh);
		int i, s;
		// s is the source step per output pixel in 20.12. When shrinking it is rounded so the last
		// column stays inside: iw=10, w=5 gives s=9011, and x=4 maps to column 8. Growing iw=5 to
		// w=10 gives s=2048, and x=9 maps to column 4.
		s = (w <= iw) ? (((iw + 1) << 12) - 1) / w : (iw << 12) / w;
		Graphics graphics = result.getGraphics();
		// The picture sits at the bottom of a maxh-tall buffer, so in the row pass every source
		// row lies at or below the row being written. That lets the second pass copy within the
		// same image from top to bottom.
		for (int x = 0, inset = maxh - ih; x < w; x++) {
			i = (x * s) >> 12;
			graphics.setClip(x, 0, 1, maxh);
			graphics.drawImage(image, x - i, inset, Graphics.TOP | Graphics.LEFT);
		}
		s = (h <= ih) ? (((ih + 1) << 12) - 1) / h : (ih << 12) / h;
		for (int y = 0, inset = maxh - ih; y < h; y++) {
			i = ((y * s) >> 12) + inset;
			graphics.setClip(0, y, w, 1);
			graphics.drawImage(result, 0, y - i, Graphics.TOP | Graphics.LEFT);
		}
		// The width is always w, so a crop happens only when h is less than ih and the buffer kept
		// ih rows.
		if (exactsize && ((result.getWidth() != w) || (result.getHeight() != h))) {
			Image cropped = Image.createImage(w, h);
			graphics = cropped.getGraphics();
			graphics.drawImage(result, 0, 0, Graphics.TOP | Graphics.LEFT);
			result = cropped;
		}
		return result;
	}
	
	protected void splitSheet(Image sourceImage) {
		// Partial tiles at the right or bottom edge are dropped by the integer division.
		int tileCount = (sourceImage.getWidth() / tileWidth) * (sourceImage.getHeight() / tileHeight);
		tiles = new Image[tileCount];
		for (int i = 0; i < tileCount; i++) {
			tiles[i] = cropTileByIndex(i, sourceImage);
		}
	}
	
	protected Image cropTileByIndex(int idx, Image image) {
		int tilesPerWidth = image.getWidth() / tileWidth;
		int tilesPerHeight = image.getHeight() / tileHeight;
		int x = idx % tilesPerWidth;
		// With 4 tiles across, index 6 is column 2, row 1.
		int y = (idx / tilesPerWidth) % tilesPerHeight;	
		return cropTile(x, y, image);
	}
	
	protected Image cropTile(int x, int y, Image source) {
		Image crop = Image.createImage(tileWidth, tileHeight);
		Graphics g = crop.getGraphics();
		// Filling black first makes transparent sheet pixels come out black.
		g.setColor(0);
		g.fillRect(0, 0, tileWidth, tileHeight);
		g.drawImage(source, -x * tileWidth, -y * tileHeight, 
		Graphics.TOP | Graphics.LEFT);
		return crop;
	}
	
	public Image[] getTiles(int startIdx, int count){
		Image[] result = new Image[count];
		// Copies count consecutive tiles starting at startIdx, and the range must lie inside
		// tiles.
		for(int i = 0, idx = startIdx; idx < startIdx + count; idx++)
			result[i++] = tiles[idx];
		return result;
	}
}
