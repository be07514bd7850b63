/*
 * A JFrame whose constructors take a title and, optionally, a starting width and height.
 */
package g2d.swing;

import javax.swing.JFrame;

public class IOPFrame extends JFrame
{
  public IOPFrame(String title)
  {
    super(title);
  }


  public IOPFrame(String title, int width, int height)
  {
    super(title);
    setSize(width, height);
  }
}
