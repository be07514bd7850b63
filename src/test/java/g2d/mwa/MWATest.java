/*
 * Drives MWAFrame and MWAControl on the Swing event thread and checks frame sizes, nesting in the
 * manager tree, Window menu contents and order, the arrange commands, minimize and zoom passing to
 * children, the tree's popup, closing, and menu bar order. Each Swing step goes through call,
 * which runs a Callable on the event thread, blocks for its result and then lets the Robot wait
 * for idle. The tests share a Robot and a list of uncaught errors. After each test every frame is
 * closed and any error collected fails that test. Screen and window-state checks poll through
 * waitFor, because they settle only after some delay.
 */
package g2d.mwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs under a display (Xvfb). Every Swing call goes through the event thread.
 */
public class MWATest
{
  /**
   * Created only after the listener is registered, so it is still null during that first call.
   */
  private static Robot robot;
  /**
   * Filled by the default uncaught-exception handler set in keepAlive and drained after every
   * test.
   */
  private static final List<Throwable> errors = new ArrayList<Throwable>();

  @BeforeClass
  public static void keepAlive() throws Exception
  {
    // Removing the last listener ends the JVM, so one stays for the whole run.
    call(() ->
    {
      MWAControl.getInstance().addControlListener(new ControlListener()
      {
        public void updateWindows()
        {
        }

        public void close()
        {
        }
      });
      return (null);
    });
    robot = new Robot();
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));
  }


  @After
  public void closeFrames() throws Exception
  {
    call(() ->
    {
      // Frames close before the error check, so the next test starts with an empty tree even when
      // this one fails.
      MWAControl.getInstance().closeAll();
      return (null);
    });
    // The list is copied and cleared before the assertion, so errors are not carried into later
    // tests; comparing against an empty list prints the throwables in the failure message.
    List<Throwable> thrown = new ArrayList<Throwable>(errors);
    errors.clear();
    assertEquals(List.of(), thrown);
  }


  private static <T> T call(Callable<T> task) throws Exception
  {
    // FutureTask.get blocks until the task has run and rethrows anything it threw inside an
    // ExecutionException, so assertions made on the event thread still fail the test.
    FutureTask<T> future = new FutureTask<T>(task);
    SwingUtilities.invokeLater(future);
    T result = future.get();
    // Null only during keepAlive, where the Robot does not exist yet.
    if (robot != null)
    {
      robot.waitForIdle();
    }
    return (result);
  }


  private static MWAFrame show(Callable<MWAFrame> constructor) throws Exception
  {
    return (call(() ->
    {
      MWAFrame frame = constructor.call();
      frame.setVisible(true);
      return (frame);
    }));
  }


  /** A window manager answers on its own time. */
  private static void waitFor(Callable<Boolean> condition) throws Exception
  {
    // Tries up to 100 times, 50 ms apart, so about five seconds plus the idle waits. A condition
    // still false at the end fails on the final check.
    for (int i = 0; (i < 100) && !condition.call(); i++)
    {
      Thread.sleep(50);
      robot.waitForIdle();
    }
    assertTrue(condition.call());
  }


  private static List<String> menuTexts(MWAFrame frame)
  {
    List<String> texts = new ArrayList<String>();
    // JMenu.getItem gives null for a separator, which appears as "-" in the expected lists.
    for (int i = 0; i < frame.windowMenu.getItemCount(); i++)
    {
      JMenuItem item = frame.windowMenu.getItem(i);
      texts.add(item == null ? "-" : item.getText());
    }
    return (texts);
  }


  private static JMenuItem menuItem(MWAFrame frame, String text)
  {
    for (int i = 0; i < frame.windowMenu.getItemCount(); i++)
    {
      JMenuItem item = frame.windowMenu.getItem(i);
      // Separators come back as null and are skipped.
      if ((item != null) && item.getText().equals(text))
      {
        return (item);
      }
    }
    return (null);
  }


  private static DefaultMutableTreeNode node(Object userObject)
  {
    // Matches by identity against each node's user object, root included; a null result shows that
    // a frame has left the tree.
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)MWAControl.getTree().getModel().getRoot();
    for (Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements();)
    {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
      if (node.getUserObject() == userObject)
      {
        return (node);
      }
    }
    return (null);
  }


  private static void pressOnNode(DefaultMutableTreeNode node, int modifiers) throws Exception
  {
    call(() ->
    {
      JTree tree = MWAControl.getTree();
      // The press lands 5 pixels inside the top-left corner of the node's row and is dispatched
      // straight to the tree rather than through the Robot. Modifiers of 0 give a plain press;
      // SHIFT_DOWN_MASK is the press the tests use to open the popup.
      Rectangle row = tree.getPathBounds(new TreePath(node.getPath()));
      tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), modifiers,
        row.x + 5, row.y + 5, 1, false));
      return (null);
    });
  }


  private static JPopupMenu shownPopup(Component component)
  {
    // Only a popup that is showing counts, so hidden popups left over from earlier presses are
    // passed by. The search goes depth first through the component tree.
    if ((component instanceof JPopupMenu) && component.isShowing())
    {
      return ((JPopupMenu)component);
    }
    if (component instanceof Container)
    {
      for (Component child : ((Container)component).getComponents())
      {
        JPopupMenu popup = shownPopup(child);
        if (popup != null)
        {
          return (popup);
        }
      }
    }
    return (null);
  }


  private static void choose(String text) throws Exception
  {
    JPopupMenu found = null;
    for (Window window : Window.getWindows())
    {
      // The first window holding a showing popup wins; later windows cannot replace it.
      found = (found == null) ? shownPopup(window) : found;
    }
    assertNotNull(found);
    final JPopupMenu popup = found;
    List<String> texts = new ArrayList<String>();
    JMenuItem chosen = null;
    for (Component item : popup.getComponents())
    {
      // Every popup entry is cast to JMenuItem, and the entries must be exactly Close, Hide and
      // Open in that order.
      texts.add(((JMenuItem)item).getText());
      chosen = ((JMenuItem)item).getText().equals(text) ? (JMenuItem)item : chosen;
    }
    assertEquals(List.of("Close", "Hide", "Open"), texts);
    final JMenuItem target = chosen;
    call(() ->
    {
      target.doClick();
      // Hidden by hand after the click, so the next choose finds only the newly opened popup.
      popup.setVisible(false);
      return (null);
    });
  }


  private static Color colorAt(MWAFrame frame) throws Exception
  {
    // Samples the screen at the centre of the content pane. Where frames overlap, the colour shows
    // which frame is in front.
    Rectangle bounds = call(() -> frame.getContentPane().getBounds());
    java.awt.Point point = call(() -> frame.getContentPane().getLocationOnScreen());
    return (robot.getPixelColor(point.x + bounds.width / 2, point.y + bounds.height / 2));
  }


  @Test
  public void framesTakeTheDefaultSizeAndNestInTheManagerTree() throws Exception
  {
    MWAFrame top = show(() -> new MWAFrame("Top"));
    MWAFrame child = show(() -> new MWAFrame("Child", top));
    MWAFrame grandChild = show(() -> new MWAFrame("Grandchild", child));

    // Frames made without a size get 400 by 300, children included.
    assertEquals(new Dimension(400, 300), top.getSize());
    assertEquals(new Dimension(400, 300), grandChild.getSize());
    // A top frame's node hangs directly under the root, and each child's node sits under its
    // parent's node.
    assertSame(MWAControl.getTree().getModel().getRoot(), node(top).getParent());
    assertSame(node(top), node(child).getParent());
    assertSame(node(child), node(grandChild).getParent());
    assertSame(top, grandChild.getTopFrame());
  }


  @Test
  public void sizedFramesKeepTheSizeAskedFor() throws Exception
  {
    MWAFrame sized = show(() -> new MWAFrame("Sized", 500, 400));
    MWAFrame sizedChild = show(() -> new MWAFrame("Sized child", 250, 150, sized));
    MWAFrame plain = show(() -> new MWAFrame("Plain"));

    assertEquals(new Dimension(500, 400), sized.getSize());
    assertEquals(new Dimension(250, 150), sizedChild.getSize());
    assertEquals(new Dimension(400, 300), plain.getSize());
  }


  @Test
  public void windowMenuListsVisibleFramesNestedAndSorted() throws Exception
  {
    MWAFrame ten = show(() -> new MWAFrame("Frame 10"));
    MWAFrame two = show(() -> new MWAFrame("Frame 2"));
    MWAFrame childB = show(() -> new MWAFrame("Child 2", two));
    MWAFrame childA = show(() -> new MWAFrame("Child 10", two));
    MWAFrame grandChild = show(() -> new MWAFrame("Grandchild", childB));
    MWAFrame tiler = show(() -> new MWAFrame("Tiler")
    {
      public void updateWindows()
      {
        updateWindows(true);
      }
    });

    // Frame 2 sorts before Frame 10, and Child 2 before Child 10, by numeric order. Children
    // follow their parent, one level deeper. Only a frame whose updateWindows calls
    // updateWindows(true) gets the Tile items, and "*" marks the frame that owns the menu.
    assertEquals(List.of("Minimize", "Zoom", "-", "Cascade", "-", "Frame 2", "Child 2", "Grandchild", "Child 10",
      "Frame 10 *", "Tiler"), menuTexts(ten));
    assertEquals(List.of("Minimize", "Zoom", "-", "Cascade", "Tile Horizontally", "Tile Vertically", "-", "Frame 2",
      "Child 2", "Grandchild", "Child 10", "Frame 10", "Tiler *"), menuTexts(tiler));
    // Tree lines: one 15-pixel column per depth.
    assertEquals(0, menuItem(ten, "Frame 2").getIcon().getIconWidth());
    // Grandchild sits at depth 2, so 2 × 15 = 30.
    assertEquals(30, menuItem(ten, "Grandchild").getIcon().getIconWidth());

    call(() ->
    {
      // Hiding Child 2 also drops its visible Grandchild from the menu. An empty title and a null
      // title both show as "<untitled>", and "<untitled> *" sorts ahead of "Frame 2" because '<'
      // comes before 'F'.
      childB.setVisible(false);
      ten.setTitle("");
      childA.setTitle(null);
      return (null);
    });
    assertEquals("<untitled>", ten.getTitle());
    assertEquals(List.of("Minimize", "Zoom", "-", "Cascade", "-", "<untitled> *", "Frame 2", "<untitled>", "Tiler"),
      menuTexts(ten));

    // Choosing an entry brings its frame to the front.
    call(() ->
    {
      // Both frames sit at the origin, so the pixel at ten's centre belongs to whichever frame is
      // in front. Red first confirms that ten is on top before its menu is used to raise two.
      ten.setLocation(0, 0);
      two.setLocation(0, 0);
      ten.getContentPane().setBackground(Color.RED);
      two.getContentPane().setBackground(Color.BLUE);
      ten.toFront();
      return (null);
    });
    waitFor(() -> colorAt(ten).equals(Color.RED));
    call(() ->
    {
      menuItem(ten, "Frame 2").doClick();
      return (null);
    });
    waitFor(() -> colorAt(ten).equals(Color.BLUE));
  }


  private static void click(MWAFrame frame, String text) throws Exception
  {
    call(() ->
    {
      menuItem(frame, text).doClick();
      return (null);
    });
  }


  private static void place(MWAFrame frame, int x, int y) throws Exception
  {
    call(() ->
    {
      frame.setLocation(x, y);
      return (null);
    });
    waitFor(() -> frame.getLocation().equals(new java.awt.Point(x, y)));
  }


  private static void placed(MWAFrame frame, int x, int y, int width, int height) throws Exception
  {
    waitFor(() -> frame.getBounds().equals(new Rectangle(x, y, width, height)));
  }


  @Test
  public void arrangePlacesVisibleNonIconifiedFramesInScreenOrder() throws Exception
  {
    // This subclass's updateWindows supplies the Tile items that are clicked below.
    MWAFrame left = show(() -> new MWAFrame("Left")
    {
      public void updateWindows()
      {
        updateWindows(true);
      }
    });
    MWAFrame right = show(() -> new MWAFrame("Right"));
    MWAFrame child = show(() -> new MWAFrame("Child", right));
    MWAFrame iconified = show(() -> new MWAFrame("Iconified"));
    // Placed before it is iconified; the last assertion shows that no arrangement moves or resizes
    // it.
    place(iconified, 700, 600);
    call(() ->
    {
      iconified.setExtendedState(Frame.ICONIFIED);
      return (null);
    });
    // The arrangements fill this area.
    Rectangle b = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

    // Cascade and horizontal tiling go by x, then y.
    place(left, 500, 50);
    place(right, 10, 200);
    place(child, 10, 100);
    click(left, "Cascade");
    placed(child, b.x, b.y, 400, 300);
    placed(right, b.x + 30, b.y + 30, 400, 300);
    placed(left, b.x + 60, b.y + 60, 400, 300);

    click(left, "Tile Horizontally");
    // Each of the three frames takes a third of the width less a 1-pixel gap. For example, a width
    // of 1200 gives 399, with frames at offsets 0, 400 and 800.
    int width = b.width / 3 - 1;
    placed(child, b.x, b.y, width, b.height);
    placed(right, b.x + width + 1, b.y, width, b.height);
    placed(left, b.x + 2 * (width + 1), b.y, width, b.height);

    // Vertical tiling goes by y, then x.
    place(left, 300, 10);
    place(right, 0, 500);
    place(child, 100, 300);
    click(left, "Tile Vertically");
    int height = b.height / 3 - 1;
    placed(left, b.x, b.y, b.width, height);
    placed(child, b.x, b.y + height + 1, b.width, height);
    placed(right, b.x, b.y + 2 * (height + 1), b.width, height);
    assertEquals(new Rectangle(700, 600, 400, 300), iconified.getBounds());
  }


  @Test
  public void minimizeAndRestoreFollowTheParentAndZoomToggles() throws Exception
  {
    MWAFrame parent = show(() -> new MWAFrame("Parent"));
    MWAFrame child = show(() -> new MWAFrame("Child", parent));
    MWAFrame grandChild = show(() -> new MWAFrame("Grandchild", child));

    // Minimizing the parent iconifies every descendant; the poll waits on the deepest one.
    click(parent, "Minimize");
    waitFor(() -> grandChild.getExtendedState() == Frame.ICONIFIED);
    assertEquals(Frame.ICONIFIED, child.getExtendedState());
    call(() ->
    {
      // Maximizing the parent brings its children back to NORMAL, not maximized.
      parent.setExtendedState(Frame.MAXIMIZED_BOTH);
      return (null);
    });
    waitFor(() -> grandChild.getExtendedState() == Frame.NORMAL);
    assertEquals(Frame.NORMAL, child.getExtendedState());

    // The parent is still maximized from the step above, so the first Zoom takes it to NORMAL and
    // the second maximizes it again.
    click(parent, "Zoom");
    waitFor(() -> parent.getExtendedState() == Frame.NORMAL);
    click(parent, "Zoom");
    waitFor(() -> parent.getExtendedState() == Frame.MAXIMIZED_BOTH);
  }


  @Test
  public void managerTreeRaisesFramesAndOffersCloseHideOpen() throws Exception
  {
    assertTrue(SwingUtilities.isDescendingFrom(MWAControl.getTree(), MWAControl.getTreeJFrame()));
    MWAFrame red = show(() -> new MWAFrame("Red"));
    MWAFrame child = show(() -> new MWAFrame("Child", red));
    MWAFrame blue = show(() -> new MWAFrame("Blue"));
    call(() ->
    {
      red.getContentPane().setBackground(Color.RED);
      blue.getContentPane().setBackground(Color.BLUE);
      // The manager frame sits to the right of the 400-pixel frames at the origin.
      MWAControl.getTreeJFrame().setLocation(800, 0);
      MWAControl.getTreeJFrame().setVisible(true);
      return (null);
    });
    place(red, 0, 0);
    place(blue, 0, 0);

    // A plain press on a node raises its frame. After blue is raised, the pixel at red's centre
    // turns blue because both frames share the origin.
    pressOnNode(node(red), 0);
    waitFor(() -> colorAt(red).equals(Color.RED));
    pressOnNode(node(blue), 0);
    waitFor(() -> colorAt(red).equals(Color.BLUE));

    // A shift-press opens the popup; Hide iconifies the frame and Open restores it to NORMAL.
    pressOnNode(node(blue), InputEvent.SHIFT_DOWN_MASK);
    choose("Hide");
    waitFor(() -> blue.getExtendedState() == Frame.ICONIFIED);
    pressOnNode(node(blue), InputEvent.SHIFT_DOWN_MASK);
    choose("Open");
    waitFor(() -> blue.getExtendedState() == Frame.NORMAL);

    DefaultMutableTreeNode root = (DefaultMutableTreeNode)MWAControl.getTree().getModel().getRoot();
    // Close on the root closes every frame, which empties the root and hides each frame.
    pressOnNode(root, InputEvent.SHIFT_DOWN_MASK);
    choose("Close");
    waitFor(() -> root.getChildCount() == 0);
    assertFalse(red.isVisible() || child.isVisible() || blue.isVisible());
  }


  @Test
  public void closingTakesFramesAndChildrenOutOfTreeAndMenus() throws Exception
  {
    MWAFrame parent = show(() -> new MWAFrame("Parent"));
    MWAFrame child = show(() -> new MWAFrame("Child", parent));
    MWAFrame grandChild = show(() -> new MWAFrame("Grandchild", child));
    MWAFrame other = show(() -> new MWAFrame("Other"));
    MWAFrame otherChild = show(() -> new MWAFrame("Other child", other));

    call(() ->
    {
      // Closing a frame also closes its descendants and removes their nodes, and other frames'
      // menus stop listing them.
      parent.close();
      return (null);
    });
    assertFalse(parent.isVisible() || child.isVisible() || grandChild.isVisible());
    assertNull(node(parent));
    assertNull(node(grandChild));
    assertEquals(List.of("Minimize", "Zoom", "-", "Cascade", "-", "Other *", "Other child"), menuTexts(other));

    call(() ->
    {
      MWAControl.getInstance().closeAll();
      return (null);
    });
    assertFalse(other.isVisible() || otherChild.isVisible());
    assertEquals(0, ((DefaultMutableTreeNode)MWAControl.getTree().getModel().getRoot()).getChildCount());
  }


  @Test
  public void applicationMenusStayBeforeTheWindowMenu() throws Exception
  {
    MWAFrame frame = show(() -> new MWAFrame("Menus"));
    call(() ->
    {
      JMenuBar bar = frame.getJMenuBar();
      // A new frame's bar holds only the Window menu.
      assertEquals(List.of("Window"), menuNames(bar));
      bar.add(new JMenu("File"));
      bar.add(new JMenu("Edit"));
      frame.setJMenuBar(bar);
      // Menus added after Window end up ahead of it once the bar is set back, as seen through
      // getOrigJMenuBar.
      assertEquals(List.of("File", "Edit", "Window"), menuNames(frame.getOrigJMenuBar()));

      // Asking for the bar, once or again, leaves the shown menus in place.
      frame.getJMenuBar();
      JMenuBar again = frame.getJMenuBar();
      assertEquals(List.of("File", "Edit", "Window"), menuNames(frame.getOrigJMenuBar()));
      frame.setJMenuBar(again);
      assertEquals(List.of("File", "Edit", "Window"), menuNames(frame.getOrigJMenuBar()));
      return (null);
    });
  }


  private static List<String> menuNames(JMenuBar bar)
  {
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < bar.getMenuCount(); i++)
    {
      names.add(bar.getMenu(i).getText());
    }
    return (names);
  }
}
