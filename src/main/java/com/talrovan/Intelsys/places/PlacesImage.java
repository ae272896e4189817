/*
 * Holds image metadata parsed from JSON and builds the image's full URL by prefixing a fixed base
 * address to its relative path. parse turns a JSON array into a map keyed by image id for lookup
 * by id.
 */
package com.talrovan.Intelsys.places;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesImage {
    private static final String TAG = PlacesImage.class.getName();

    final int id;
    final String path;
    public final int width;
    public final int height;

    private static final String IMAGES_BASE_URL = "https://fleet.example/client_www/images/objects/";

    public PlacesImage(JSONObject object) throws JSONException, NumberFormatException {
        this.id = Integer.parseInt(object.getString("id"));
        this.path = object.getString("path");
        this.width = Integer.parseInt(object.getString("width"));
        this.height= Integer.parseInt(object.getString("height"));
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        // The stored path is relative, so callers get the absolute address, for example the base
        // followed by "a/b.png".
        return IMAGES_BASE_URL + path;
    }

    public static HashMap<Integer, PlacesImage> parse(JSONArray imagesArray) throws JSONException, NumberFormatException {
        HashMap<Integer, PlacesImage> imagesHashMap = new HashMap<>();
        PlacesImage curImage;
        int length = imagesArray.length();
        for (int i = 0; i < length; i++) {
            curImage = new PlacesImage(imagesArray.getJSONObject(i));
            // A duplicate id replaces the earlier entry, and any NumberFormatException aborts the
            // whole parse, unlike Place.parsePlaces.
            imagesHashMap.put(curImage.id, curImage);
        }
        return imagesHashMap;
    }
}
