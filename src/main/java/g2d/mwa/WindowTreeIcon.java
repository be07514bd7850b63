/*
 * Draws tree-style connector lines before a Window menu item to show a frame's depth: an elbow at
 * its own level plus a vertical line for each listed ancestor level.
 */
package g2d.mwa;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JMenuItem;

public class WindowTreeIcon implements Icon
{

  private int height = 10; // Will be font's height
  private int depth;
  private final static int widthInc = 15;
  private int[] branches;

  public WindowTreeIcon(JMenuItem item, int _depth, int[] _branches)
  {
    depth = _depth;
    FontMetrics fontMetrics = item.getFontMetrics(item.getFont());
    height = fontMetrics.getHeight();
    branches = _branches;
  }

  public void paintIcon(Component c, Graphics g, int x, int y)
  {
    if ((depth<=0) || !(c instanceof JMenuItem))
    {
      return;
    }
    JMenuItem item = (JMenuItem)c;
    int gap = item.getIconTextGap();
    // With depth 2 and a gap of 4, the elbow sits at x+21 and its stroke runs to x+30, the icon's
    // right edge; branch value 1 draws at x+6, the column of a depth-1 elbow.
    int hOffset = (depth-1)*widthInc + gap + 2;
    int xBase = x + hOffset;
    int yMid = y + getIconHeight()/2; // Center
    g.drawPolyline(new int[]{xBase,xBase,x+getIconWidth()},new int[]{y,yMid,yMid},3);
    for (int i=0; i<branches.length; i++)
    {
      xBase = x + (branches[i]-1)*widthInc + gap + 2;
      g.drawPolyline(new int[]{xBase,xBase},new int[]{y,y+getIconHeight()},2);
    }
  }
  
  public int getIconWidth()
  {
    return(depth * widthInc);
  }
  
  public int getIconHeight()
  {
    return(height);
  }

}
