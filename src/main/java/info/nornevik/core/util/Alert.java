package info.nornevik.core.util;

import java.util.List;

/**
 * A service alert as the database and push messages carry it: its text, the time it applies
 * (epoch seconds) and the agencies, routes, stops and trips it informs. Missing values default as
 * in ServiceAlertProvider.storeAlertJson: no start, no end and empty text.
 */
public class Alert {
    public String hash = "";
    public long start = 0;
    public long end = Long.MAX_VALUE;
    public String header = "";
    public String description = "";
    public String url = "";
    public List<InformedEntity> informedEntities;

    public List<InformedEntity> getInformedEntities() {
        return informedEntities;
    }
}
