/*
 * Plain holder for one agency; id starts at -1 and the strings start empty.
 */
package info.nornevik.core.util;

public class Agency
{
    public int id = -1;
    public String agencyId = "";
    public String name = "";
    public int sortOrder = 0;
}
