/*
 * Plain holder for a suburb id (initially -1) and its name.
 */
package info.nornevik.core.util;

public class Suburb
{
    public int suburbId = -1;
    public String name = "";
}
