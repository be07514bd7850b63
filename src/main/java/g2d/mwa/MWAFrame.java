/*
 * A Swing frame that takes part in the shared MWAControl. It registers as a control listener and
 * as a node in the control's tree, keeps parent/child links to other such frames, and always
 * carries a Window menu at the end of its bar, which the control rebuilds on each change. Its own
 * listeners pass shown and hidden events to the control and iconify or close its children along
 * with it. On closing they detach the frame from its parent and unregister it, which ends the
 * program once no frame is left. compareTo orders frames by title for the Window menus.
 */
package g2d.mwa;

import g2d.swing.IOPFrame;
import g2d.util.Orderings;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

public class MWAFrame extends IOPFrame implements ControlListener, Comparable<MWAFrame>, ComponentListener, WindowListener
{
  @SuppressWarnings("CollectionWithoutInitialCapacity")
  public static final List<MWAFrame> topFrames = Collections.synchronizedList(new ArrayList<MWAFrame>());

  private MWAFrame parent = null;

  /**
   * Filled by each child's setParentFrame; a child still attached removes itself here when it
   * closes.
   */
  private HashSet<MWAFrame> children = new HashSet<MWAFrame>();

  /**
   * The shared default size for new frames; it stays null until the first MWAControl is built and
   * loads it.
   */
  protected static Dimension initialSize = null;
  protected JMenu windowMenu = new JMenu("Window");

  private void removeTopFrame()
  {
    topFrames.remove(this);
  }


  private void addTopFrame()
  {
    if (getParentFrame()==null)
    {
      topFrames.add(this);
    }
  }


  public MWAFrame(String title)
  {
    this(title,false);
  }


  /**
   * delegate true puts off registering with the control until the caller has set the parent, so
   * the tree node lands under the parent's node; the four-argument constructor below works the
   * same way.
   */
  private MWAFrame(String title, boolean delegate)
  {
    super(title);
    createMWAFrame(title);
    if (delegate==false)
    {
      MWAControl.getInstance().addMWAFrame(this);
    }
  }


  public MWAFrame(String title, int width, int height)
  {
    this(title,width,height,false);
  }


  private MWAFrame(String title, int width, int height, boolean delegate)
  {
    super(title, width, height);
    createMWAFrame(title);
    // Replaces the shared initial size set in createMWAFrame.
    setSize(width, height);
    if (delegate==false)
    {
      MWAControl.getInstance().addMWAFrame(this);
    }
  }


  public MWAFrame(String title, MWAFrame parentFrame)
  {
    this(title, true);
    setParentFrame(parentFrame);
    MWAControl.getInstance().addMWAFrame(this);
  }


  public MWAFrame(String title, int width, int height, MWAFrame parentFrame)
  {
    this(title, width, height, true);
    setParentFrame(parentFrame);
    MWAControl.getInstance().addMWAFrame(this);
  }


  private void createMWAFrame(String title)
  {
    windowMenu.setMnemonic(KeyEvent.VK_W);
    // Goes through the overriding setJMenuBar, which turns null into a new bar holding only the
    // Window menu.
    this.setJMenuBar(null); // Gets window menu
    if (initialSize==null)
    {
      // Called only for its side effect: the first getInstance builds the control, whose manager
      // frame loads the defaults and sets initialSize before the setSize below reads it.
      MWAControl.getInstance();
    }
    this.setSize(initialSize);
    this.setTitle(title);
    addComponentListener(this);
    addWindowListener(this);
    // Registered after setTitle, so the title notification above reaches only frames registered
    // earlier.
    MWAControl.getInstance().addControlListener(this);
  }


  public MWAFrame getParentFrame()
  {
    return (parent);
  }


  public MWAFrame getTopFrame()
  {
    MWAFrame top = this;
    MWAFrame loop;
    while ((loop = top.getParentFrame()) != null)
    {
      top = loop;
    }
    return (top);
  }


  /**
    * Do not modify any part of the returned array!
  **/
  public MWAFrame[] getChildrenFrames()
  {
    return children.toArray(new MWAFrame[0]);
  }


  /**
   * Does not unlink from a previous parent; passing null detaches a child without touching the old
   * parent's set.
   */
  private void setParentFrame(MWAFrame mwaFrame)
  {
    if (mwaFrame!=null)
    {
      mwaFrame.addChild(this);
    }
    parent = mwaFrame;
  }


  private void addChild(MWAFrame mwaFrame)
  {
    if (mwaFrame==null)
    {
      throw new NullPointerException("Cannot add NULL as a child");
    }
    children.add(mwaFrame);
  }


  private void removeChild(MWAFrame mwaFrame)
  {
    if (mwaFrame==null)
    {
      throw new NullPointerException("Cannot remove NULL as a child");
    }
    children.remove(mwaFrame);
  }


  public static Dimension getInitialSize()
  {
    return(initialSize);
  }


  public static void setInitialSize(Dimension initialSize)
  {
    MWAFrame.initialSize = initialSize;
  }


  public void setTitle(String title)
  {
    // A null or empty title becomes "<untitled>"; the control is told only when the title really
    // changes, and then every Window menu is rebuilt.
    if ( (title==null) || ("".equals(title)) )
    {
      title = "<untitled>";
    }
    boolean different = !title.equals(getTitle());
    super.setTitle(title);
    if (different)
    {
      MWAControl.getInstance().frameTitleChanged();
    }
  }


  /**
   * Ignores the argument: closing always just hides the frame, which fires componentHidden, while
   * windowClosing does the unregistering.
   */
  public void setDefaultCloseOperation(int dontCare)
  {
    super.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
  }


  public JMenuBar getOrigJMenuBar()
  {
    return(super.getJMenuBar());
  }


  /**
   * The bar shown, with the Window menu last. A menu belongs to one bar only, so the menus are not
   * copied to another. Menus added here go after the Window menu until the bar is passed back to
   * setJMenuBar.
   */
  public JMenuBar getJMenuBar()
  {
    return(super.getJMenuBar());
  }


  public void setJMenuBar(JMenuBar jmenubar)
  {
    if (jmenubar==null)
    {
      jmenubar =  new JMenuBar();
    }
    // The Window menu always goes last, also when the bar is the one getJMenuBar returned.
    jmenubar.add(windowMenu);
    super.setJMenuBar(jmenubar);
  }


  /**
   * ControlListener callback: rebuilds this frame's Window menu without the tiling items.
   */
  public void updateWindows()
  {
    MWAControl.getInstance().buildWindowsMenu(this,false);
  }


  public void updateWindows(boolean tile)
  {
    MWAControl.getInstance().buildWindowsMenu(this,tile);
  }


  /**
   * Queues WINDOW_CLOSING on the event thread instead of dispatching it now, so callers looping
   * over frames or listeners are not disturbed by the closing handler's changes.
   */
  public void close()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        MWAFrame.this.dispatchEvent(new WindowEvent(MWAFrame.this, WindowEvent.WINDOW_CLOSING));
      }
    });
  }


  @Override
  public int compareTo(MWAFrame mwaFrame)
  {
    return(Orderings.UNIQUE_INTEGRAL_SUBSTRING.compare(this.getTitle(),mwaFrame.getTitle()));
  }


  public void componentResized(ComponentEvent event)
  {
  }


  public void componentMoved(ComponentEvent event)
  {
  }


  public void componentShown(ComponentEvent event)
  {
    MWAControl.getInstance().frameShown(this,parent);
  }


  public void componentHidden(ComponentEvent event)
  {
    MWAControl.getInstance().frameHidden(this);
  }


  public void windowOpened(WindowEvent event)
  {
    addTopFrame();
  }

  /**
   * Closes the whole subtree at once through dispatchEvent, detaches from the parent, then
   * unregisters. Removing the last control listener exits before the tree node is removed.
   */
  public void windowClosing(WindowEvent event)
  {
    removeTopFrame();
    for (Iterator<MWAFrame> iter = children.iterator(); iter.hasNext();)
    {
      MWAFrame mwaFrame = iter.next();
      // Detach first so the closing child does not remove itself from children while iterating.
      mwaFrame.setParentFrame(null);
      mwaFrame.dispatchEvent(new WindowEvent(mwaFrame, WindowEvent.WINDOW_CLOSING));
    }
    if (parent!=null)
    {
      parent.removeChild(this);
    }
    MWAControl.getInstance().removeControlListener(this);
    MWAControl.getInstance().removeMWAFrame(this);
  }

  public void windowClosed(WindowEvent event)
  {
    removeTopFrame();
  }

  public void windowIconified(WindowEvent event)
  {
    for (Iterator<MWAFrame> iter = children.iterator(); iter.hasNext();)
    {
      MWAFrame mwaFrame = iter.next();
      mwaFrame.setExtendedState(Frame.ICONIFIED);
    }
  }

  /**
   * Restores children to NORMAL even if they were maximized before.
   */
  public void windowDeiconified(WindowEvent event)
  {
    for (Iterator<MWAFrame> iter = children.iterator(); iter.hasNext();)
    {
      MWAFrame mwaFrame = iter.next();
      mwaFrame.setExtendedState(Frame.NORMAL);
    }
  }

  public void windowActivated(WindowEvent event)
  {
  }

  public void windowDeactivated(WindowEvent event)
  {
  }


  /**
   * The JTree labels frame nodes with this text, since tree nodes render their user object's
   * toString.
   */
  public String toString()
  {
    return(getTitle());
  }


  /**
   * Any state other than NORMAL, such as maximized or iconified, goes back to NORMAL.
   */
  public void toggle()
  {
    if (getExtendedState()==Frame.NORMAL)
    {
      setExtendedState(MAXIMIZED_BOTH);
    }
    else
    {
      setExtendedState(NORMAL);
    }
  }
}
