/*
 * Holds one stop as a map cluster item, with its position built from coordinates stored in
 * micro-degrees. Its default order and its equality both use suburb and name. The nested
 * comparator instead orders stops by name alone, reading runs of digits as numbers so that "Stop
 * 2" comes before "Stop 10".
 */
package info.nornevik.core.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Comparator;

public class Stop implements ClusterItem, Comparable
{
    public int id = 0;
    public int parentId = 0;
    public int reverseId = 0;
    public String stopId = "";
    public String parentStopId = "";
    public double lat = 0;
    public double lon = 0;
    public String name = "";
    public String parentName = "";
    public String suburb = "";
    public int time = 0;
    public int sequence = 0;
    public int isStation = 0;

    public int[] routes;

    public int[] references;
    public boolean isHidden = false;

    /**
     * Compares by suburb first and falls back to name only when the suburbs match.
     */
    public int compareStops(Stop s2)
    {
        int result = suburb.compareTo(s2.suburb);
        if (result == 0)
            result = name.compareTo(s2.name);
        return result;
    }

    @Override
    public int compareTo(Object another)
    {
        return this.compareStops((Stop)another);
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality ignores id and coordinates, so two stops with the same suburb and name are
        // equal.
        return (o instanceof Stop ? (((Stop)o).name.equals(name) &&
                ((Stop)o).suburb.equals(suburb)) : false);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode() * 31 + suburb.hashCode();
    }

    @Override
    public String toString()
    {
        return suburb + " " + name;
    }

    // coordinates are stored in micro-degrees
    @Override
    public LatLng getPosition()
    {
        return new LatLng(lat / 1E6, lon / 1E6);
    }

    public static class NaturalNameComparator
    {
        /**
         * Returns the longest run, starting at pos, made only of digits or only of non-digits. It
         * is non-empty whenever pos < strLen.
         */
        private static final String nextChunk(String s, int strLen, int pos)
        {
            StringBuilder sb = new StringBuilder();
            boolean first = true, isDigit = false;
            char c;
            for (int i = pos; i < strLen; i++, first = false)
            {
                c = s.charAt(i);
                if (first)
                {
                    sb.append(c);
                    isDigit = isDigit(c);
                }
                else if (isDigit == isDigit(c))
                    sb.append(c);
                else break;
            }
            return sb.toString();
        }

        private static final boolean isDigit(char c)
        {
            // Only the ASCII digits 0 to 9 count, not other Unicode digits.
            return (c >= '0' && c <= '9');
        }

        public static Comparator<Stop> naturalOrder = new Comparator<Stop>()
        {
            public int compare(Stop stop1, Stop stop2)
            {
                String s1 = stop1.name;
                String s2 = stop2.name;
                int l1 = s1.length(), l2 = s2.length(), p1 = 0, p2 = 0, result = 0;
                while (p1 < l1 && p2 < l2)
                {
                    String ch1 = nextChunk(s1, l1, p1);
                    p1 += ch1.length();
                    String ch2 = nextChunk(s2, l2, p2);
                    p2 += ch2.length();
                    // A text chunk on either side forces a plain string comparison of the two
                    // chunks.
                    if (!isDigit(ch1.charAt(0)) || !isDigit(ch2.charAt(0)))
                        result = ch1.compareTo(ch2);
                    else
                    {
                        // When both chunks are numeric, the longer run is the larger, so "10" >
                        // "9". Leading zeros count toward length, so "010" > "99". Runs of equal
                        // length are compared digit by digit.
                        result = ch1.length() - ch2.length();
                        if (result != 0) return result;
                        int i = 0, size = ch1.length();
                        char c1, c2;
                        while (i < size)
                        {
                            c1 = ch1.charAt(i);
                            c2 = ch2.charAt(i++);
                            result = c1 - c2;
                            if (result != 0) return result;
                        }
                    }
                    if (result != 0) return result;
                }
                // Equal so far, so the shorter name sorts first. An empty name skips the loop and
                // also lands here.
                return (l1 - l2);
            }
        };
    }
}
