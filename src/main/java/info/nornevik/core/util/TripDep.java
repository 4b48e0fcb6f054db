/*
 * Plain mutable record for one trip's departure at a stop, with route, service, headsign,
 * departure time and stop name fields; numbers default to 0 and strings to empty.
 */
package info.nornevik.core.util;

public class TripDep {
    public int id = 0;
    public String tripId = "";
    public int agencyId = 0;
    public int routeId = 0;
    public int routeType = 0;
    public String routeShortName = "";
    public int serviceId = 0;
    public int direction = 0;
    public String headsign = "";
    public int today = 0;
    public int rollover = 0;
    public String routeColor = "";
    public String routeColorText = "";
    public int stopSequence = 0;
    public int isTerminus = 0;
    public long depTime = 0;
    public String stopName = "";
    public String stopIdent = "";
}
