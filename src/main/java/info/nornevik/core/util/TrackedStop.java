package info.nornevik.core.util;

public class TrackedStop {
    public int kind = 0;
    public String name = null;
    public String code = null;
    public String ident = null;
    public boolean enabled = true;
    public int sequence = 0;
    public long arrivalTime = 0;
    public int stopIndex = 0;
    public double latitude = 0;
    public double longitude = 0;

    public TrackedStop(String name, String code, String ident, int sequence, long arrivalTime, double latitude, double longitude){
        this.name = name;
        this.code = code;
        this.ident = ident;
        this.sequence = sequence;
        this.arrivalTime = arrivalTime;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
