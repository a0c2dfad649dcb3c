import javax.microedition.lcdui.Image;

/**
 * Supplies images and layout events from the host.
 */
public interface Loader
{
  /**
   * Returns the image for the given resource name.
   * @param image the name of the image resource to be loaded.
   */
  public Image loadImage(String image);

  public void attach(Event event);

  /**
   * @param width the width of the screen.
   * @param height the height of the screen.
   */
  public void onSizeChanged(int width, int height);
}
