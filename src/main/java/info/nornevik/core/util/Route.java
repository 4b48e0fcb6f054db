/*
 * Holds one route and orders routes by agency name, then by short name, optionally padded so that
 * numeric short names sort by value. compareTo delegates to compareRoutes. equals and hashCode
 * both use only shortName and agencyName, so they agree with each other. Route numbers, colours
 * and stop patterns play no part in ordering or equality.
 */
package info.nornevik.core.util;

import java.util.Arrays;

public class Route implements Comparable
{
    public int id = 0;
    public String routeId = "";
    public int type = 0;
    public int agency = 0;			// references the id of the Agency
    public String agencyName = "";
    public String shortName = "";
    public String longName = "";
    public String routeColor = "";
    public String routeColorText = "";
    public int[] stopPatterns;

    /**
     * Only the receiver's flag is read, so a.compareTo(b) and b.compareTo(a) can differ if the two
     * routes disagree on it.
     */
    public boolean padShortNames = false;

    public int compareRoutes(Route r2)
    {
        // The agency order wins, and the short names are consulted only on a tie.
        int result = agencyName.compareTo(r2.agencyName);
        int l1 = shortName.length(), l2 = r2.shortName.length();
        String n1 = shortName, n2 = r2.shortName;
        // left-pad short names to 12 characters so numeric names sort by value
        if (padShortNames)
        {
            if (l1 < 12)
            {
                char[] padding = new char[12 - l1];
                // Digit-led names get '0' padding and others get 'A', so "7" vs "12" becomes
                // "000000000007" vs "000000000012", and 7 sorts first. Unpadded, "12" < "7". Names
                // of 12 or more characters stay as they are.
                if (l1 > 0 && Character.isDigit(shortName.charAt(0)))
                    Arrays.fill(padding, '0');
                else Arrays.fill(padding, 'A');
                n1 = new String(padding) + shortName;
            }
            if (l2 < 12)
            {
                char[] padding = new char[12 - l2];
                if (l2 > 0 && Character.isDigit(n2.charAt(0)))
                    Arrays.fill(padding, '0');
                else Arrays.fill(padding, 'A');
                n2 = new String(padding) + r2.shortName;
            }
        }
        if (result == 0)
            result = n1.compareTo(n2);
        return result;
    }

    @Override
    public int compareTo(Object another)
    {
        // Any non-Route argument throws ClassCastException from the cast.
        return this.compareRoutes((Route)another);
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof Route? (((Route)o).shortName.equals(shortName) &&
                ((Route)o).agencyName.equals(agencyName)) : false);
    }

    @Override
    public int hashCode()
    {
        return shortName.hashCode() * 31 + agencyName.hashCode();
    }

    @Override
    public String toString()
    {
        return agencyName + " " + shortName;
    }
}
