package com.talrovan.Intelsys.fences;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads a document whose root is "fences" into FenceLegacy objects.
 */
public class FencesParser {
    private static final String TAG = FencesParser.class.getName();

    XmlPullParser parser;

    /**
     * Leaves the parser on the root start tag. Throws if the first element is not "fences".
     */
    public FencesParser(String input) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        parser = factory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(input));
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "fences");
    }

    public ArrayList<FenceLegacy> readAll() throws XmlPullParserException, IOException {
        ArrayList<FenceLegacy> fences = new ArrayList<>();

        // Ends at the first END_TAG at this level, which is "</fences>". Non-"fence" children are
        // skipped whole.
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                break;
            }
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("fence")) {
                // A fence with a malformed number is logged and left out, and reading continues
                // after its end tag.
                try {
                    fences.add(new FenceLegacy(readFence()));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "could not parse fence", e);
                    skip();
                }
            } else {
                skip();
            }
        }

        return fences;
    }

    /**
     * Precondition: the parser is on a "fence" start tag. A missing id, area or cars_inside
     * attribute reaches parseInt as null and throws NumberFormatException before the parser
     * moves, which the caller catches. Otherwise this ends on the fence's end tag.
     */
    public FenceLegacy.Builder readFence() throws XmlPullParserException, NumberFormatException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "fence");

        FenceLegacy.Builder builder = new FenceLegacy.Builder();

        builder.id(Integer.parseInt(parser.getAttributeValue(null,"id")));
        builder.area(Long.parseLong(parser.getAttributeValue(null,"area")));
        builder.carCount(Integer.parseInt(parser.getAttributeValue(null, "cars_inside")));
        builder.name(parser.getAttributeValue(null, "name"));
        builder.description(parser.getAttributeValue(null, "description"));
        builder.carNames(parser.getAttributeValue(null, "car_names"));

        // child elements of a fence are not parsed
        skip();

        return builder;

    }

    /**
     * Consumes the current element and all of its descendants, ending on its matching END_TAG.
     * Throws IllegalStateException unless called on a start tag.
     */
    private void skip() throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    --depth;
                    break;
                case XmlPullParser.START_TAG:
                    ++depth;
                    break;
            }
        }
    }
}
