package info.nornevik.core.util;

/**
 * One agency, route, stop or trip an alert applies to; global 1 means it applies everywhere.
 */
public class InformedEntity {
    public String agencyId = "";
    public String routeId = "";
    public String stopId = "";
    public String tripId = "";
    public int global = 0;
}
