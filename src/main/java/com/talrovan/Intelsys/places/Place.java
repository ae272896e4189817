/*
 * Turns place records from a JSON payload into objects holding an id, a name, an optional
 * description, group ids, an image id and coordinates. parsePlaces walks a JSON array and builds
 * one Place per element through the constructor. It skips elements whose numeric strings fail to
 * parse, logging and reporting each one, while JSON structure errors still reach the caller.
 * getLocation joins the two coordinates into a LatLng for map use.
 */
package com.talrovan.Intelsys.places;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talrovan.Intelsys.Identifiable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place implements Identifiable {
    private static final String TAG = Place.class.getName();

    public Integer id;
    public String name;
    public String description;
    public List<Integer> groupIds = new ArrayList<>();
    public Integer imageId;
    public Double lat;
    public Double lng;

    /**
     * The id, image id and coordinates arrive as strings and are parsed here, so "12" works but ""
     * or "abc" throws NumberFormatException, and a missing key throws JSONException.
     */
    public Place(JSONObject object) throws JSONException, NumberFormatException {
        this.id = Integer.parseInt(object.getString("id"));
        this.name = object.getString("name");
        // A missing or JSON-null description leaves the field null rather than holding the text
        // "null".
        if (!object.isNull("description")) {
            this.description = object.getString("description");
        }
        JSONArray groupIdsArray = object.getJSONArray("group_ids");
        int groupIdsLength = groupIdsArray.length();
        for (int i = 0; i < groupIdsLength; i++) {
            this.groupIds.add(groupIdsArray.getInt(i));
        }
        this.imageId = Integer.parseInt(object.getString("image_id"));
        this.lat = Double.parseDouble(object.getString("lat"));
        // The coordinate is read from the key "lon" but stored in lng.
        this.lng = Double.parseDouble(object.getString("lon"));
    }

    @Override
    public Integer getId() {
        return this.id;
    }

    public int getImageId() {
        return this.imageId;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public LatLng getLocation() {
        // The constructor always sets both values, but the fields are public, so callers must
        // handle a null result if either is cleared later.
        if (lat == null || lng == null) return null;
        return new LatLng(this.lat, this.lng);
    }

    public static ArrayList<Place> parsePlaces(JSONArray content) throws JSONException, NumberFormatException {
        ArrayList<Place> results = new ArrayList<>();
        JSONObject curElement;
        Place curPlace;
        int placesArrayLength = content.length();
        for (int i = 0; i < placesArrayLength; i++) {
            curElement = content.getJSONObject(i);
            // Only NumberFormatException is caught per element, so with three elements where the
            // second has "lat":"x" the result holds two places, while a JSONException aborts the
            // whole parse.
            try {
                curPlace = new Place(curElement);
                results.add(curPlace);
            } catch (NumberFormatException e) {
                Log.e(TAG, "failed parse place", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return results;
    }
}
