package g2d.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OrderingsTest
{
  private static int compare(String s1, String s2)
  {
    return (Integer.signum(Orderings.UNIQUE_INTEGRAL_SUBSTRING.compare(s1, s2)));
  }


  @Test
  public void digitRunsCompareByValueAndOnlyEqualStringsTie()
  {
    assertEquals(-1, compare("Frame 2", "Frame 10"));
    assertEquals(1, compare("Frame 10", "Frame 9"));
    assertEquals(-1, compare("a9b", "a10a"));
    // Other characters compare as String does, and a string that ends first is the smaller.
    assertEquals(-1, compare("Frame B", "Frame a"));
    assertEquals(-1, compare("Frame 2", "Frame a"));
    assertEquals(-1, compare("Frame", "Frame 1"));
    // Numbers longer than a long still compare by value.
    assertEquals(-1, compare("x99999999999999999999", "x100000000000000000000"));
    // Equal values written differently still get one order, from String.compareTo.
    assertEquals(1, compare("Frame 2", "Frame 02"));
    assertEquals(-1, compare("Frame 02", "Frame 2"));
    assertEquals(1, compare("1a2", "01a2"));
    assertEquals(0, compare("Frame 2", "Frame 2"));

    List<String> titles = Arrays.asList("Frame 10", "Frame 02", "Frame", "Frame 2", "Frame 1b", "Frame 1a");
    titles.sort(Orderings.UNIQUE_INTEGRAL_SUBSTRING);
    assertEquals(Arrays.asList("Frame", "Frame 1a", "Frame 1b", "Frame 02", "Frame 2", "Frame 10"), titles);
    for (String s1 : titles)
    {
      for (String s2 : titles)
      {
        assertTrue(compare(s1, s2) == -compare(s2, s1));
      }
    }
  }
}
