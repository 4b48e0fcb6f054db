/*
 * Plain mutable record for one trip, holding route, service, stop, time, departure and arrival
 * stop fields. Index and pattern fields start at -1, other numbers at 0 and strings empty.
 */
package info.nornevik.core.util;

public class Trip {
    public int id = 0;
    public String tripId = "";
    public int agencyId = 0;
    public int routeId = 0;
    public int routeType = 0;
    public String routeShortName = "";
    public int serviceId = 0;
    public int direction = 0;
    public int time = 0;
    public int stopId = 0;
    public int reverseStopId = 0;
    public String headsign = "";
    public int today = 0;
    public int rollover = 0;
    public String routeColor = "";
    public String routeColorText = "";
    public int stopSequence = 0;
    public int isTerminus = 0;
    public int startDate = 0;
    public int endDate = 0;
    public long arrTime = 0;
    public long depTime = 0;
    public int arrStopIndex = -1;
    public int depStopIndex = -1;
    public int stopPatternId = -1;
    public String depStopIdent = "";
    public String arrStopIdent = "";
    public String depStopName = "";
    public String arrStopName = "";
    public double depLat = 0;
    public double depLon = 0;
    public double arrLat = 0;
    public double arrLon = 0;
    /**
     * These arrays have no initializer and stay null until they are assigned.
     */
    public int[] added;
    public int[] removed;
}
