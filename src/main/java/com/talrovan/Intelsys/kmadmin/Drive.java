/*
 * Builds one drive from a server JSON row: epoch-second timestamps become Dates, HTML-encoded
 * addresses become plain text, and distances become kilometres. The private distance is left null
 * when it is absent.
 */
package com.talrovan.Intelsys.kmadmin;

import android.text.Html;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class Drive implements Serializable {
    Date start;
    Date end;
    String addressStart;
    String addressEnd;
    Double totalDistance;
    Double privateDistance;
    String fieldId;

    public Drive(JSONObject object) throws JSONException {

        // Seconds times 1000 gives the milliseconds Date takes, so "60" becomes 60000.
        this.start = new Date(Long.parseLong(object.getString("time_begin")) * 1000);
        this.end = new Date(Long.parseLong(object.getString("time_end")) * 1000);

        JSONObject addrInfo = object.getJSONObject("addrinfo");
        this.addressStart = Html.fromHtml(addrInfo.getString("begin")).toString();
        this.addressEnd = Html.fromHtml(addrInfo.getString("end")).toString();
        // Accepts a comma decimal, so "12,5" parses as 12.5.
        this.totalDistance = Double.parseDouble(object.getString("distance").replace(',', '.'));

        JSONObject distanceInfo = object.getJSONObject("route_custom_distance");
        fieldId = distanceInfo.getString("distance_input_id");
        try {
            // Meters to km, so 2500 gives 2.5.
            this.privateDistance = distanceInfo.getDouble("meters") / 1000;
        }
        catch (JSONException | NumberFormatException e) {
            this.privateDistance = null;
        }
    }
}
