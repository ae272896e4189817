package com.talrovan.Intelsys.kmadmin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Builds the drives of the km admin reply's rows.
 */
class DriveFactory {

    static List<Drive> fromJson(JSONArray rows) throws JSONException {
        List<Drive> drives = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            drives.add(new Drive(rows.getJSONObject(i)));
        }
        return drives;
    }
}
