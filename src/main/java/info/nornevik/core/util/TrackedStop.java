/*
 * A plain holder for one stop being tracked: its name, nick and suburb, route count, position and
 * the time tracking began. The constructor sets only those values; notificationId, alert and
 * routeType keep their defaults of 0, true and 0 until they are set from outside.
 */
package info.nornevik.core.util;

public class TrackedStop {
    public int notificationId = 0;
    public String name = null;
    public String nick = null;
    public String suburb = null;
    public boolean alert = true;
    public int routeCount = 0;
    public long startedMillis = 0;
    public int routeType = 0;
    public double latitude = 0;
    public double longitude = 0;

    public TrackedStop(String name, String nick, String suburb, int routeCount, long startedMillis, double latitude, double longitude){
        this.name = name;
        this.nick = nick;
        this.suburb = suburb;
        this.routeCount = routeCount;
        this.startedMillis = startedMillis;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
