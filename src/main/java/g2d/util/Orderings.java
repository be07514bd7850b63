package g2d.util;

import java.math.BigInteger;
import java.util.Comparator;

public final class Orderings
{
  /**
   * Runs of digits compare by their numeric value, so "Frame 2" comes before "Frame 10". Other
   * characters compare as String does. Where that finds no difference, as between "Frame 2" and
   * "Frame 02", String.compareTo decides, so only equal strings compare as 0.
   */
  public static final Comparator<String> UNIQUE_INTEGRAL_SUBSTRING = new Comparator<String>()
  {
    public int compare(String s1, String s2)
    {
      int i1 = 0;
      int i2 = 0;
      while ((i1<s1.length()) && (i2<s2.length()))
      {
        int end1 = digitsEnd(s1, i1);
        int end2 = digitsEnd(s2, i2);
        int result;
        if ((end1>i1) && (end2>i2))
        {
          result = new BigInteger(s1.substring(i1, end1)).compareTo(new BigInteger(s2.substring(i2, end2)));
        }
        else
        {
          result = s1.charAt(i1) - s2.charAt(i2);
          end1 = i1+1;
          end2 = i2+1;
        }
        if (result!=0)
        {
          return (result);
        }
        i1 = end1;
        i2 = end2;
      }
      // A string that ends first is the smaller, as with String.
      int result = (s1.length()-i1) - (s2.length()-i2);
      if (result==0)
      {
        result = s1.compareTo(s2);
      }
      return (result);
    }
  };


  private Orderings()
  {
  }


  private static int digitsEnd(String s, int start)
  {
    int end = start;
    while ((end<s.length()) && (s.charAt(end)>='0') && (s.charAt(end)<='9'))
    {
      end++;
    }
    return (end);
  }
}
