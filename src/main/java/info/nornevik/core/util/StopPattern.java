/*
 * Plain holder for a stop pattern with its departure and arrival stops, their parent stops,
 * coordinates and distances. Ids start at -1 and distances at -1, while coordinates start at 0.
 */
package info.nornevik.core.util;

public class StopPattern
{
    public int id = -1;
    public int start = -1;
    public int end = -1;
    public String depStopIdent = "", arrStopIdent = "";
    public String depStopName = "", arrStopName = "";
    public String parentDepStopIdent = "", parentArrStopIdent = "";
    public String parentDepStopName = "", parentArrStopName = "";
    public double depLat = 0.0, depLon = 0.0;
    public double arrLat = 0.0, arrLon = 0.0;
    public double depDistance = -1, arrDistance = -1;
    public double parentDepLat = 0.0, parentDepLon = 0.0;
    public double parentArrLat = 0.0, parentArrLon = 0.0;
    public double parentDepDistance = -1, parentArrDistance = -1;
    public int tally = 0;

    /**
     * Stays null until it is assigned.
     */
    public Route[] routes;
}
