import g2d.mwa.MWAControl;
import g2d.mwa.MWAFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Plays an application's part: three top frames, one child, an application menu, and the MWA
 * Manager. Closing the last frame ends it.
 */
public class MWAExample
{
  public static void main(String[] args)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        final MWAFrame editor = new MWAFrame("Editor 2");
        JMenuBar bar = editor.getJMenuBar();
        JMenu file = new JMenu("File");
        JMenuItem close = new JMenuItem("Close");
        close.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent ae)
          {
            editor.close();
          }
        });
        file.add(close);
        bar.add(file);
        editor.setJMenuBar(bar);

        // This frame's Window menu also offers Tile Horizontally and Tile Vertically.
        MWAFrame tiler = new MWAFrame("Editor 10", 400, 250)
        {
          public void updateWindows()
          {
            updateWindows(true);
          }
        };
        MWAFrame notes = new MWAFrame("Notes");
        MWAFrame child = new MWAFrame("Editor 2 Properties", editor);

        editor.setLocation(0, 0);
        tiler.setLocation(420, 0);
        notes.setLocation(0, 320);
        child.setLocation(420, 320);
        MWAControl.getTreeJFrame().setLocation(840, 0);
        editor.setVisible(true);
        tiler.setVisible(true);
        notes.setVisible(true);
        child.setVisible(true);
        MWAControl.getTreeJFrame().setVisible(true);
      }
    });
  }
}
