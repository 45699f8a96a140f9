/*
 * Full-screen canvas that paints a logo centred on white; run creates the game canvas, stores it
 * on the midlet and switches it to screen 11.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas implements Runnable
{
  private MainMidlet midlet;
  public Thread thread;
  private Image logoImage;

  public SplashScreen(MainMidlet midlet)
  {
    setFullScreenMode(true);

    this.midlet = midlet;
    try
    {
      // If loading fails the error is printed and logoImage stays null.
      this.logoImage = Image.createImage("/CompanyLogo.i");
    }
    catch (Exception e)
    {
      System.out.println("logo image not found\n" + e);
    }
  }

  public final void paint(Graphics graphics)
  {
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    // The bottom edge sits half a logo below centre, so the logo ends up centred.
    graphics.drawImage(this.logoImage, getWidth() / 2, getHeight() / 2 + this.logoImage.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
  }

  public final void run()
  {
    this.midlet.gameState = new GameCanvas(this.midlet);
    this.midlet.gameState.changeScreen(11);
    System.gc();
  }
}
