package g2d.mwa;

/**
 * Told by MWAControl when the set of frames changes, and when all frames are to close.
 */
public interface ControlListener
{
  public void updateWindows();

  public void close();
}
