/*
 * Keeps one shared controller for a family of MWAFrame windows. It mirrors their parent/child
 * hierarchy as nodes in a JTree shown in its own manager frame, and tracks which parentless frames
 * are currently shown. It rebuilds every frame's Window menu whenever a frame is shown, hidden or
 * retitled. Frames call addMWAFrame and removeMWAFrame as they are built and closed, call
 * frameShown, frameHidden and frameTitleChanged from their listeners, and register as
 * ControlListeners; each change loops over the listeners so each one rebuilds its menu through
 * buildWindowsMenu. The Window menu lists frames as an indented tree and offers cascading and
 * tiling, which ArrangeWindowsAction carries out over the shown frames.
 */
package g2d.mwa;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public final class MWAControl
{

  //
  // singleton pattern code
  //
  private static final class AppControlHolder
  {
    /**
     * Created by the holder class's initialization on the first getInstance call, which the JVM
     * runs once; building it also builds the tree and the manager frame and loads the default
     * frame size.
     */
    static final MWAControl INSTANCE = new MWAControl();
  }

  public static MWAControl getInstance()
  {
    return AppControlHolder.INSTANCE;
  }
  //
  // end singleton pattern code
  //

  //
  // start MWATree JTree code
  //
  private final class MWATree extends JTree
  {

    /**
     * A shift-press on a row opens the Close/Hide/Open popup for that node; a plain press brings
     * the node's frame to the front.
     */
    private final class MWATreeMouseListener extends MouseAdapter
    {

      public void mousePressed(MouseEvent e)
      {
        int x = e.getX();
        int y = e.getY();
        // getRowForLocation gives -1 when the point is not on a row, and no popup is shown then.
        int row = MWATree.this.getRowForLocation(x,y);
        TreePath path  = getPathForLocation (x, y);
        if (path != null)
        {
          DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
          if (e.isShiftDown())
          {
            MWATreePopupMenu menu = new MWATreePopupMenu(node);
            if (row != -1)
            {
              menu.show(MWATree.this, x, y);
            }
          }
          else
          {
            // A press on the root or any other non-frame node does nothing, because toFront checks
            // the user object.
            toFront(node);
          }
        }
      }
    } // MWATree.MWATreeMouseListener


    private class MWATreePopupMenu extends JPopupMenu
    {
      /**
       * The labels double as commands: doToFrame compares the chosen item's label against these
       * constants.
       */
      private final String items[] = { CLOSE, HIDE, OPEN };

      public MWATreePopupMenu(final DefaultMutableTreeNode node)
      {
        for (int i = 0; i < items.length; i++)
        {
          final String item = items[i];
          add(new AbstractAction(item)
          {
            @Override
            public void actionPerformed(ActionEvent e)
            {
              doSelection(node, item);
            }
          });
        }
      }

      /**
       * A frame node acts on that frame only; the root node, whose user object is a String,
       * applies the command to every parentless shown frame in the control's topFrames list.
       */
      public void doSelection(DefaultMutableTreeNode node,String selection)
      {
        Object o = node.getUserObject();
        if (o instanceof MWAFrame)
        {
          doToFrame((MWAFrame)o,selection);
        }
        else
        {
          doToAll(selection);
        }
      }
    }


    public final static String CLOSE = "Close";
    public final static String HIDE = "Hide";
    public final static String OPEN = "Open";
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("MWA Tree");
    private final DefaultTreeModel model = new DefaultTreeModel(root);
    /**
     * Maps each registered frame to its tree node, so children can be inserted under their
     * parent's node and nodes can be removed by frame.
     */
    private final HashMap<MWAFrame, DefaultMutableTreeNode> position = new HashMap<MWAFrame, DefaultMutableTreeNode>();

    MWATree()
    {
      super();
      this.setModel(model);
      this.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      this.setShowsRootHandles(true);
      addMouseListener(new MWATreeMouseListener());
      // A fixed row height of 20 pixels goes with the large-model hint, which Swing uses only when
      // rows have a fixed height.
      this.setLargeModel(true);
      this.setRowHeight(20);
    }

    /**
     * Places the frame under its parent's node, or under the root if the parent is null or was
     * never registered. The parent must therefore be set before this is called, which is why
     * frames with a parent register only after setParentFrame. The new node goes last among its
     * siblings and is scrolled into view.
     */
    public void addMWAFrame(MWAFrame mwaFrame)
    {
      DefaultMutableTreeNode parentNode;
      MWAFrame parentFrame = mwaFrame.getParentFrame();
      parentNode = position.get(parentFrame);
      if ( parentNode == null )
      {
        parentNode = root;
      }
      DefaultMutableTreeNode leafNode = newNode(mwaFrame);
      model.insertNodeInto(leafNode, parentNode, parentNode.getChildCount());
      this.scrollPathToVisible(new TreePath(leafNode.getPath()));
    }

    public void removeMWAFrame(MWAFrame mwaFrame)
    {
      // A frame with no entry gives null here and is ignored, so a second removal of the same
      // frame does nothing.
      DefaultMutableTreeNode leafNode = position.remove(mwaFrame);
      if (leafNode != null)
      {
        model.removeNodeFromParent(leafNode);
      }
    }

    private DefaultMutableTreeNode newNode(MWAFrame mwaFrame)
    {
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(mwaFrame);
      position.put(mwaFrame, node);
      return (node);
    }

    private void toFront(DefaultMutableTreeNode node)
    {
      if ( node != null )
      {
        Object userObject = node.getUserObject();
        if(userObject instanceof MWAFrame)
        {
          ((MWAFrame)userObject).toFront();
        }
      }
    }

    /**
     * Acts on parentless frames only; for CLOSE, each top frame's own closing handler then closes
     * its children.
     */
    private void doToAll(String selection)
    {
      for (Iterator<MWAFrame> iter = topFrames.iterator(); iter.hasNext();)
      {
        MWAFrame mwaFrame = iter.next();
        doToFrame(mwaFrame,selection);
      }
    }

    /**
     * HIDE iconifies rather than hiding, and OPEN switches between normal and maximized through
     * MWAFrame.toggle; any other string is ignored.
     */
    private void doToFrame(MWAFrame mwaFrame, String selection)
    {
      if (CLOSE.equals(selection))
      {
        mwaFrame.close();
      }
      else if (HIDE.equals(selection))
      {
        mwaFrame.setExtendedState(Frame.ICONIFIED);
      }
      else if (OPEN.equals(selection))
      {
        mwaFrame.toggle();
      }
    }
  } // MWAControl.MWATree
  //
  // end MWATree JTree code
  //

  //
  // start MWAManager JFrame code
  //
  private final class MWAManager extends JFrame
  {
    /**
     * loadDefaults must run before getInitialSize is read, since loadDefaults is what sets the
     * shared initial size from the properties file.
     */
    MWAManager()
    {
      super("MWA Manager Frame");
      loadDefaults();
      getContentPane().add(new JScrollPane(MWAControl.this.tree), BorderLayout.CENTER);
      setPreferredSize(MWAFrame.getInitialSize());
      pack();
    }
  }
  //
  // end MWAManager JFrame code
  //

  //
  // start MWAControl code
  //
  private MWATree tree = new MWATree();
  /**
   * Must stay after tree: field initializers run top to bottom and the manager's constructor reads
   * tree, so swapping the two would leave the scroll pane with a null view.
   */
  private JFrame treeFrame = new MWAManager();

  /**
   * getResourceAsStream resolves this name relative to the package of MWAControl, so the file sits
   * beside it on the classpath.
   */
  private static final String DEFAULTS_FILE = "default.properties";
  private static final int CASCADE = 0;  // stack
  private static final int TILE_HORIZONTALLY = 1;
  private static final int TILE_VERTICALLY = 2;

  /**
   * Parentless frames that are currently shown, added by frameShown and removed by frameHidden.
   * The menu and arrange code iterate it inside synchronized(topFrames), as synchronized lists
   * need for iteration. It is separate from the public MWAFrame.topFrames, which follows window
   * open and close instead.
   */
  private final List<MWAFrame> topFrames = Collections.synchronizedList(new ArrayList<MWAFrame>());

  /**
   * Filled by each MWAFrame from createMWAFrame; a HashSet, so adding the same listener twice
   * keeps one entry.
   */
  private Set<ControlListener> listeners = new HashSet<ControlListener>();


  /**
   * Both static accessors go through the holder, so they create the controller if it does not
   * exist yet.
   */
  public static JTree getTree()
  {
    return AppControlHolder.INSTANCE.tree;
  }

  public static JFrame getTreeJFrame()
  {
    return AppControlHolder.INSTANCE.treeFrame;
  }


  protected void addMWAFrame(MWAFrame mwaFrame)
  {
    tree.addMWAFrame(mwaFrame);
  }


  protected void removeMWAFrame(MWAFrame mwaFrame)
  {
    tree.removeMWAFrame(mwaFrame);
  }


  /**
   * Falls back to 300 by 200 when the file or a key is missing, or the file can't be read, after
   * printing a message. A present but non-integer value makes parseInt throw
   * NumberFormatException, which is not caught here.
   */
  private void loadDefaults()
  {
    Properties properties = new Properties();
    try
    {
      InputStream inStream = getClass().getResourceAsStream(DEFAULTS_FILE);
      if (inStream == null)
      {
        throw new FileNotFoundException(DEFAULTS_FILE);
      }
      properties.load(inStream);
      inStream.close();
    }
    catch (FileNotFoundException ex)
    {
      System.err.println("Can't find defaults properties file. ");
    }
    catch (IOException ex)
    {
      System.err.println("Can't read defaults properties file. ");
    }

    int width = Integer.parseInt(properties.getProperty("window.width", "300"));
    int height = Integer.parseInt(properties.getProperty("window.height", "200"));

    MWAFrame.setInitialSize(new Dimension(width, height));
  }


  private MWAControl()
  {
  }


  /**
   * Only parentless frames enter topFrames, since menus and arrangements reach child frames
   * through their parent's children. Listeners are notified for every shown frame, child or not,
   * so every Window menu picks up the change.
   */
  public void frameShown(MWAFrame mwaFrame, MWAFrame parent)
  {
    if (mwaFrame==null)
    {
      throw new NullPointerException("Cannot add NULL as frame");
    }
    if (parent==null)
    {
      synchronized (topFrames)
      {
        topFrames.add(mwaFrame);
      }
    }
    notifyAboutWindows();
  }


  /**
   * List.remove takes out only the first occurrence and does nothing for a frame that was never
   * added.
   */
  public void frameHidden(MWAFrame mwaFrame)
  {
    if (mwaFrame==null)
    {
      throw new NullPointerException("Cannot remove NULL as frame");
    }
    synchronized (topFrames)
    {
      topFrames.remove(mwaFrame);
    }
    notifyAboutWindows();
  }


  public void frameTitleChanged()
  {
    notifyAboutWindows();
  }


  public void addControlListener(ControlListener listener)
  {
    listeners.add(listener);
  }


  /**
   * Removing the last listener ends the JVM with status 0, so closing the last MWAFrame quits even
   * while the manager frame is open.
   */
  public void removeControlListener(ControlListener listener)
  {
    listeners.remove(listener);
    if (listeners.isEmpty())
    {
      System.exit(0);
    }
  }


  /**
   * For MWAFrame listeners, close only queues a WINDOW_CLOSING event, so the set is not changed
   * while this loop runs; each listener leaves the set later, when its closing handler runs.
   */
  public void closeAll()
  {
    for (Iterator<ControlListener> iter = listeners.iterator(); iter.hasNext();)
    {
      ControlListener listener = iter.next();
      listener.close();
    }
  }


  private void notifyAboutWindows()
  {
    for (Iterator<ControlListener> iter = listeners.iterator(); iter.hasNext();)
    {
      ControlListener listener = iter.next();
      listener.updateWindows();
    }
  }


  protected void buildWindowsMenu(MWAFrame frame)
  {
    buildWindowsMenu(frame, false);
  }


  /**
   * Rebuilds the menu from scratch on each call. It holds Minimize (menu shortcut key plus M),
   * Zoom, the arrange items, and then every shown top frame with its visible descendants. The two
   * tiling items appear only when tile is true; the no-argument overload and updateWindows() pass
   * false.
   */
  protected void buildWindowsMenu(final MWAFrame frame, boolean tile)
  {
    JMenu windowMenu = frame.windowMenu;
    windowMenu.removeAll();

    JMenuItem miniItem = new JMenuItem("Minimize");
    miniItem.setAccelerator(
      KeyStroke.getKeyStroke(
      KeyEvent.VK_M,
      Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    miniItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        frame.setExtendedState(Frame.ICONIFIED);
      }
    });
    windowMenu.add(miniItem);

    JMenuItem zoomItem = new JMenuItem("Zoom");
    zoomItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        frame.toggle();
      }
    });
    windowMenu.add(zoomItem);

    windowMenu.addSeparator();

    JMenuItem item;
    item = windowMenu.add(new ArrangeWindowsAction("Cascade", MWAControl.CASCADE));
    item.setMnemonic(KeyEvent.VK_C);

    if (tile)
    {
      item = windowMenu.add(new ArrangeWindowsAction("Tile Horizontally", MWAControl.TILE_HORIZONTALLY));
      item.setMnemonic(KeyEvent.VK_H);
      item = windowMenu.add(new ArrangeWindowsAction("Tile Vertically", MWAControl.TILE_VERTICALLY));
      item.setMnemonic(KeyEvent.VK_V);
    }

    frame.windowMenu.addSeparator();

    synchronized (topFrames)
    {
      // A null comparator sorts by MWAFrame.compareTo, that is by title. The sort reorders the
      // shared list itself, which is one reason it runs under the lock.
      Collections.sort(topFrames, null);
      Iterator<MWAFrame> iter = topFrames.iterator();
      while (iter.hasNext())
      {
        MWAFrame topFrame = iter.next();
        // Each top frame starts at depth 0 with no branch lines.
        traverse(windowMenu, frame, topFrame, 0, new int[] {});
      }
    }
  }


  /**
   * A frame that is not visible is skipped together with all its descendants, because the return
   * comes before the children are visited. The entry for the current frame gets a trailing " *".
   * For a top T with sorted children A and B, A is drawn at depth 1 with branches [1], so a
   * vertical line runs on past it to B. B is the last child, so it reuses T's empty branches and
   * the line ends there. A child of A at depth 2 then gets [1] or [1, 2].
   */
  private void traverse(JMenu menu, MWAFrame current, final MWAFrame top, final int depth, int[] branches)
  {
    if (top.isVisible()==false)
    {
      return;
    }

    StringBuffer sb = new StringBuffer();
    sb.append(top.getTitle());
    if (top.equals(current))
    {
      sb.append(" *");
    }

    JMenuItem item = new JMenuItem(sb.toString());
    item.setIcon(new WindowTreeIcon(item, depth, branches));
    item.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        top.toFront();
      }
    });
    menu.add(item);

    MWAFrame[] mwaFrames = top.getChildrenFrames();
    List<MWAFrame> mwaFrameList = Arrays.asList(mwaFrames);
    // Children are ordered by title, like the top level.
    Collections.sort(mwaFrameList, null);

    int size =  mwaFrameList.size();
    if (size>0)
    {
      // All children but the last keep a branch line at this depth
      Iterator<MWAFrame> mwaFrameIter = mwaFrameList.subList(0, size-1).iterator();
      while (mwaFrameIter.hasNext())
      {
        MWAFrame mwaFrame = mwaFrameIter.next();
        int[] newBranches = new int[branches.length+1];
        System.arraycopy(branches, 0, newBranches, 0, branches.length);
        newBranches[newBranches.length-1] = depth+1;
        traverse(menu, current, mwaFrame, depth+1, newBranches);
      }
      traverse(menu, current, mwaFrameList.get(size-1), depth+1, branches);
    }
  }


  class ArrangeWindowsAction extends AbstractAction
  {

    /**
     * The mode is kept as an action property under the key "MODE", boxed to Integer and unboxed
     * again in actionPerformed.
     */
    public ArrangeWindowsAction(String name, int mode)
    {
      super(name);
      this.putValue("MODE",mode);
    }


    /**
     * Compares the points lexicographically: the primary coordinate (x when byX is true) decides,
     * and the other breaks ties. Comparing (10,50) with (10,20) by x gives 1, because x ties and
     * 50 > 20.
     */
    private int comparePoints(Point p1, Point p2, boolean byX)
    {
      double pri1, pri2, sec1, sec2;
      if (byX)
      {
        pri1 = p1.getX();
        pri2 = p2.getX();
        sec1 = p1.getY();
        sec2 = p2.getY();
      }
      else
      {
        pri1 = p1.getY();
        pri2 = p2.getY();
        sec1 = p1.getX();
        sec2 = p2.getX();
      }

      int result;
      if (pri1 < pri2)
      {
        result = -1;
      }
      else if (pri1 > pri2)
      {
        result = 1;
      }
      else // Equal pri
      {
        if (sec1 < sec2) // Equal pri, less sec
        {
          result = -1;
        }
        else if (sec1 > sec2) // Equal pri, greater sec
        {
          result = 1;
        }
        else // Equal pri, equal sec, equal
        {
          result = 0;
        }
      }
      return result;
    }


    /**
     * Unlike the menu's traverse, this still visits the children of an iconified or hidden frame.
     * It collects only frames that are themselves visible and not iconified, in depth-first order.
     */
    private void traverse(List<MWAFrame> frames, MWAFrame frame)
    {
      if ((frame.getExtendedState()!=Frame.ICONIFIED) && (frame.isVisible()))
      {
        frames.add(frame);
      }
      List<MWAFrame> children = Arrays.asList(frame.getChildrenFrames());
      for (Iterator<MWAFrame> iter = children.iterator(); iter.hasNext();)
      {
        MWAFrame mwaFrame = iter.next();
        traverse(frames, mwaFrame);
      }
    }


    @Override
    public void actionPerformed(ActionEvent ae)
    {
      int mode = (Integer)getValue("MODE");

      List<MWAFrame> mwaFrames = new ArrayList<MWAFrame>();

      synchronized (topFrames)
      {
        for (Iterator<MWAFrame> iter = topFrames.iterator(); iter.hasNext();)
        {
          MWAFrame mwaFrame = iter.next();
          // Get all the children comprising a Window (recursively)
          traverse(mwaFrames, mwaFrame);
        }
      }

      Comparator<MWAFrame> comparator = null;

      // Cascading and horizontal tiling order frames left to right, then top to bottom; vertical
      // tiling orders them top to bottom, then left to right. Frames thus keep roughly their
      // current relative order. Any other mode leaves the comparator null, which sorts by title.
      switch (mode)
      {
        case CASCADE:
        {
          comparator = new Comparator<MWAFrame>()
          {
            public int compare(MWAFrame frame1, MWAFrame frame2)
            {
              return comparePoints(frame1.getLocationOnScreen(), frame2.getLocationOnScreen(), true);
            }
          };
          break;
        }
        case TILE_HORIZONTALLY:
        {
          comparator = new Comparator<MWAFrame>()
          {
            public int compare(MWAFrame frame1, MWAFrame frame2)
            {
              return comparePoints(frame1.getLocationOnScreen(), frame2.getLocationOnScreen(), true);
            }
          };
          break;
        }
        case TILE_VERTICALLY:
        {
          comparator = new Comparator<MWAFrame>()
          {
            public int compare(MWAFrame frame1, MWAFrame frame2)
            {
              return comparePoints(frame1.getLocationOnScreen(), frame2.getLocationOnScreen(), false);
            }
          };
          break;
        }
      }

      Collections.sort(mwaFrames, comparator);

      // The usable desktop area, excluding things such as taskbars; placement starts at its
      // top-left corner.
      Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
      Point point = bounds.getLocation();
      Dimension size = MWAFrame.getInitialSize();

      // Cascading keeps each frame's size and steps 30 px right and down per frame. Tiling splits
      // the area evenly with a one-pixel gap: for a 1200-wide area and 3 frames, each gets width
      // 399 and steps by 400, landing at x offsets 0, 400 and 800. With no frames collected,
      // tiling divides by zero and throws ArithmeticException, while cascading places nothing.
      int xIncrement = 0;
      int yIncrement = 0;
      switch (mode)
      {
        case CASCADE:
          xIncrement = 30;
          yIncrement = 30;
          break;
        case TILE_HORIZONTALLY:
          size = new Dimension( (bounds.width / mwaFrames.size()) - 1, bounds.height);
          xIncrement = size.width + 1;
          break;
        case TILE_VERTICALLY:
          size = new Dimension(bounds.width, (bounds.height / mwaFrames.size()) - 1);
          yIncrement = size.height + 1;
          break;
      }

      for (Iterator<MWAFrame> iter = mwaFrames.iterator(); iter.hasNext();)
      {
        MWAFrame mwaFrame = iter.next();
        // point comes from bounds.getLocation and is translated in place after each frame, so each
        // frame starts where the previous step ended.
        mwaFrame.setLocation(point);
        if (mode!=CASCADE)
        {
          mwaFrame.setSize(size);
        }
        point.translate(xIncrement, yIncrement);
      }
    }
  } // MWAControl.ArrangeWindowsAction
}
//
// end MWAControl code
//
