/*
 * Downloads the SIRI stop-monitoring JSON for one stop from the Adelaide Metro realtime service
 * and inserts its monitored visits into an in-process content provider. fetchRealtimeDepartures
 * and fetchRealtimeNextTrips both call downloadStopMonitoring and, when text came back, pass it to
 * their own store method. The two store methods walk StopMonitoringDelivery, MonitoredStopVisit
 * and MonitoredVehicleJourney the same way and differ only in the provider they insert into and
 * the URIs they notify. Each fetch returns the count of inserted rows, 0 when nothing was
 * downloaded, or -1 when the JSON cannot be parsed.
 */
package info.nornevik.adl.util;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.text.TextUtils;

import info.nornevik.core.provider.DepartureProvider;
import info.nornevik.core.provider.NextTripProvider;
import info.nornevik.core.util.TMApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdlApplicationBase extends TMApplication {
    
    // Downloads the stop monitoring JSON for the given stop; returns an empty string on failure.
    private String downloadStopMonitoring(String stopId) {
        InputStream is = null;
        // stopId is concatenated into the query string as is.
        String remoteUrl = "http://realtime.adelaidemetro.com.au/SiriWebServiceSAVM/SiriStopMonitoring.svc/json/SM?MonitoringRef="
                + stopId
                + "&PreviewInterval=60&StopMonitoringDetailLevel=normal&MaximumStopVisits=100&Item=1";
        StringBuilder responseText = new StringBuilder();
		// conn is declared outside the try so the cleanup below can disconnect it.
		HttpURLConnection conn = null;
		try {
			URL url;
			url = new URL(remoteUrl);
			conn = (HttpURLConnection) url.openConnection();

			is = conn.getInputStream();

			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = rd.readLine()) != null) {
				responseText.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Cleanup runs after the catch, so the stream is closed and the connection released on
		// success and on failure alike.
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (conn != null) {
			conn.disconnect();
		}
 
        return responseText.toString();
    }  
       
    private int storeDepartures(String jsonText) {
        int res=0;
        try {
            // If the provider cannot be acquired the null client throws, the last catch swallows
            // it and the method returns 0 without notifying.
            ContentProviderClient client = getContentResolver().acquireContentProviderClient(DepartureProvider.realtimeUri);
            DepartureProvider departureProvider = (DepartureProvider) client.getLocalContentProvider();
            // the provider lives in this process: the client is not needed to call it
            client.release();
            JSONObject json = new JSONObject(jsonText);
            if (null !=json) {  
                // getJSONArray, getJSONObject, getBoolean and getString throw JSONException for a
                // missing key, so one absent required field ends the whole parse with -1 while
                // rows already inserted stay in the provider.
                JSONArray serviceDeliveries = json.getJSONArray("StopMonitoringDelivery");
                if (null !=serviceDeliveries && serviceDeliveries.length()>0) {
                    // Every delivery and every visit inside it is processed; an empty array simply
                    // inserts nothing.
                    for (int i=0;i<serviceDeliveries.length();i++) {
                        JSONObject sm = serviceDeliveries.getJSONObject(i);
                        if (null!=sm) {
                            JSONArray visits = sm.getJSONArray("MonitoredStopVisit");
                            if (null != visits && visits.length()>0) {
                                for (int j=0;j<visits.length();j++) {
                                    JSONObject visit = visits.getJSONObject(j);
                                    if (visit != null) {
                                        JSONObject mv = visit.getJSONObject("MonitoredVehicleJourney");
                                        if (null != mv) {
                                            long latestExpectedDepartureTime = 0;
                                            // Visits not flagged Monitored are skipped by the
                                            // check below.
                                            boolean available = mv.getBoolean("Monitored");
                                            
                                            JSONObject fv = mv.getJSONObject("FramedVehicleJourneyRef");
                                            String tripId =  null;
                                            if (null != fv) {
                                                tripId = fv.getString("DatedVehicleJourneyRef");
                                            }
                                            
                                            JSONObject mc = mv.getJSONObject("MonitoredCall");
                                            if (null != mc) {
                                                // LatestExpectedArrivalTime is used as the predicted
                                                // departure. A value such as
                                                // '/Date(1500000000000+0930)/' loses its '/Date('
                                                // prefix and then everything from the '+', leaving
                                                // '1500000000000'. Without a '+' the trailing ')/'
                                                // remains, Long.valueOf fails and the time stays 0,
                                                // so the visit is skipped.
                                                String adjustedTime = mc.getString("LatestExpectedArrivalTime").replaceFirst("/Date\\(", "").replaceAll("\\+.*", "");
                                                try {
                                                    latestExpectedDepartureTime = Long.valueOf(adjustedTime);
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            String vehicleId = null;
                                            // DriverRef is read only when present, since getString
                                            // would throw on a missing key; without it vehicleId
                                            // stays null and the visit is not stored.
                                            if (mv.has("DriverRef")) {
                                                vehicleId = mv.getString("DriverRef");
                                            }
                                            // A row is written only when all four values were
                                            // found and the time is positive.
                                            if (available && tripId != null && latestExpectedDepartureTime > 0 && vehicleId != null) {
                                                // Truncates to the start of the minute:
                                                // 1500000059999 / 60000 = 25000000, times 60000
                                                // gives 1500000000000.
                                                long roundedRealDeparture =
                                                        (latestExpectedDepartureTime / 60000) * 60000;
                                                ContentValues values = new ContentValues();
                                                values.put("trip_identifier", tripId);
                                                values.put("vehicle_id", vehicleId);
                                                values.put("predicted_departure",
                                                        roundedRealDeparture);
                                                departureProvider.insert(
                                                        DepartureProvider.realtimeUri, values);
                                                // res counts inserted rows and becomes the fetch's
                                                // return value.
                                                res++; 
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Observers of both departure URIs are told to reload; this is skipped when any
            // exception left the try.
            getContentResolver().notifyChange(DepartureProvider.departureUri, null);
            getContentResolver().notifyChange(DepartureProvider.depviewUri, null);
        } catch (JSONException e) {
            e.printStackTrace();
            // -1 tells the caller of fetchRealtimeDepartures that the JSON could not be parsed.
            res=-1;
        } catch (Exception e) {}
        
        // Any other exception returns the count inserted before it was thrown.
        return res;
    }

    /**
     * Same parse, filters and minute rounding as storeDepartures, but inserts into
     * NextTripProvider's realtime table and notifies its URIs; returns the count, -1 on JSON
     * errors, or the partial count on other exceptions.
     */
    private int storeNextTrips(String jsonText) {
        int res=0;
        try {
            ContentProviderClient client = getContentResolver().acquireContentProviderClient(NextTripProvider.realtimeUri);
            NextTripProvider nextTripProvider = (NextTripProvider) client.getLocalContentProvider();
            // the provider lives in this process: the client is not needed to call it
            client.release();
            JSONObject json = new JSONObject(jsonText);
            if (null !=json) {  
                JSONArray serviceDeliveries = json.getJSONArray("StopMonitoringDelivery");
                if (null !=serviceDeliveries && serviceDeliveries.length()>0) {
                    for (int i=0;i<serviceDeliveries.length();i++) {
                        JSONObject sm = serviceDeliveries.getJSONObject(i); 
                        if (null!=sm) {
                            JSONArray visits = sm.getJSONArray("MonitoredStopVisit");
                            if (null != visits && visits.length()>0) {
                                for (int j=0;j<visits.length();j++) {
                                    JSONObject visit = visits.getJSONObject(j);
                                    if (visit != null) {
                                        JSONObject mv = visit.getJSONObject("MonitoredVehicleJourney");
                                        if (null != mv) {
                                            long latestExpectedDepartureTime = 0;
                                            boolean available = mv.getBoolean("Monitored");
                                            
                                            JSONObject fv = mv.getJSONObject("FramedVehicleJourneyRef");
                                            String tripId =  null;
                                            if (null != fv) {
                                                tripId = fv.getString("DatedVehicleJourneyRef");
                                            }
                                            
                                            JSONObject mc = mv.getJSONObject("MonitoredCall");
                                            if (null != mc) {
                                                // Same '/Date(...)' stripping as in storeDepartures.
                                                String adjustedTime = mc.getString("LatestExpectedArrivalTime").replaceFirst("/Date\\(", "").replaceAll("\\+.*", "");
                                                try {
                                                    latestExpectedDepartureTime = Long.valueOf(adjustedTime);
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            String vehicleId = null;
                                            if (mv.has("DriverRef")) {
                                                vehicleId = mv.getString("DriverRef");
                                            }
                                            // Same four conditions as in storeDepartures.
                                            if (available && tripId != null && latestExpectedDepartureTime > 0 && vehicleId != null) {
                                                long roundedRealDeparture =
                                                        (latestExpectedDepartureTime / 60000) * 60000;
                                                ContentValues values = new ContentValues();
                                                values.put("trip_identifier", tripId);
                                                values.put("vehicle_id", vehicleId);
                                                values.put("predicted_departure",
                                                        roundedRealDeparture);
                                                nextTripProvider.insert(
                                                        NextTripProvider.realtimeUri, values);
                                                res++; 
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Notification is skipped if an exception left the try block.
            getContentResolver().notifyChange(NextTripProvider.departureUri, null);
            getContentResolver().notifyChange(NextTripProvider.depviewUri, null);
        } catch (JSONException e) {
            e.printStackTrace();
            res=-1;
        } catch (Exception e) {
        }
        
        return res;
    }
    

    @Override
    public int fetchRealtimeDepartures(String stopNumString) {
        // Stays 0 when the download yields nothing, so the caller cannot tell a network failure
        // from a stop with no monitored visits.
        int result = 0;
        String realtimeJson = downloadStopMonitoring(stopNumString);
        if (!TextUtils.isEmpty(realtimeJson)) {
            result = storeDepartures(realtimeJson);
        }
        
        return result;
    }
    
    @Override
    public int fetchRealtimeNextTrips(String stopNumString) {
        int result = 0;
        // Downloads the same feed as fetchRealtimeDepartures; only the storing target differs.
        String realtimeJson = downloadStopMonitoring(stopNumString);
        if (!TextUtils.isEmpty(realtimeJson)) {
            result = storeNextTrips(realtimeJson);
        }
        
        return result;
    }

}
