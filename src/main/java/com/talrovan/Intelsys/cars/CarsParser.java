/*
 * Turns an XML string with a "nums" root into a list of CarLegacy objects, one per "num" element.
 * The constructor places a single shared pull parser on the root start tag, and readAll then walks
 * it forward, so readAll can only run once per instance. readAll hands each "num" to readCar,
 * which copies the attributes and then sends each child element to a small reader. Each reader,
 * together with its caller, leaves the parser on that element's end tag, so the loop's next()
 * reaches the following sibling; skip passes over unknown elements.
 */
package com.talrovan.Intelsys.cars;

import android.util.Log;
import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CarsParser {
    private static final String TAG = CarsParser.class.getName();
    XmlPullParser parser;

    /**
     * Throws if the first tag is not "nums", and on return the parser sits on that start tag,
     * which readAll needs. Namespace processing is off, so getName gives the raw tag name and
     * attributes are looked up with a null namespace.
     */
    public CarsParser(String input) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        parser = factory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(input));
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "nums");
    }

    public ArrayList<CarLegacy> readAll() throws XmlPullParserException, IOException {
        ArrayList<CarLegacy> cars = new ArrayList<>();

        // The loop ends at the first END_TAG seen at this level, which is the closing "nums",
        // because readCar or skip consumes every nested element up to its own end tag. The
        // continue passes over text and whitespace events.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("num")) {
                cars.add(readCar());
            } else {
                skip();
            }
        }

        return cars;

    }

    /**
     * Precondition: the parser is on a "num" start tag; it returns on that element's end tag.
     * Missing attributes come back null and reach the setters as null, except for the two flags.
     */
    public CarLegacy readCar() throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "num");
        CarLegacy car = new CarLegacy();

        car.setLat(parser.getAttributeValue(null, "lat"));
        car.setLon(parser.getAttributeValue(null, "lon"));
        car.setCarName(parser.getAttributeValue(null, "car"));
        car.setHydr(parser.getAttributeValue(null, "hydr"));

        String ignition = parser.getAttributeValue(null, "ignition");
        // True only for the exact string "1"; a missing attribute or a value such as "true" gives
        // false.
        car.setIgnition(ignition != null && ignition.equals("1"));

        car.setIgnitionDate(parser.getAttributeValue(null, "ignition_date"));

        String cheapOp = parser.getAttributeValue(null, "on_cheap_op");
        car.setOnCheapOp(cheapOp != null && cheapOp.equals("1"));

        car.setSpeed(parser.getAttributeValue(null, "speed"));
        car.setUdate(parser.getAttributeValue(null, "udate"));
        car.setLasttimeAnydata(parser.getAttributeValue(null, "lasttime_anydata"));
        car.setDeviceRemoved(parser.getAttributeValue(null, "device_removed"));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // vcar_id and fuel_in_tank readers finish on their own end tags; the extended_car_info
            // readers only read attributes, so the nextTag below moves to the end tag, which
            // assumes that element is empty.
            if (name.equals("vcar_id")) {
                car.setVCarId(readVCarId());
            } else if (name.equals("fuel_in_tank")) {
                Pair<String, String> fuelInTank = readFuelInTank();
                car.setFuelInTank(fuelInTank.first);
                car.setFuelTime(fuelInTank.second);
            } else if (name.equals("extended_car_info")) {
                car.setDriverName(readDriverName());
                car.setDriverSurname(readDriverSurname());
                car.setCarModel(readCarModel());
                car.setCarUserName(readCarUserName());
                parser.nextTag();
            } else if (name.equals("iotype")) {
                car.addIOType(readIoType());
            } else if (name.equals("temperature")) {
                // A temperature whose numbers throw NumberFormatException is reported and dropped
                // instead of failing the whole car; readTemperature never moves the parser, so the
                // nextTag below reaches the end tag either way.
                try {
                    car.addTemperatureSensor(readTemperature());
                } catch (NumberFormatException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e(TAG, "invalid temperature sensor data");
                }
                parser.nextTag();
            } else if (name.equals("external_voltage")) {
                // Parse errors here are not caught, so a bad voltage or time ends readCar and
                // readAll with the exception.
                Pair<Float, Long> extVoltage = readExternalVoltage();
                car.setVoltage(extVoltage.first);
                car.setVoltageTime(extVoltage.second);
            } else {
                skip();
            }
        }
        return car;
    }

    private Pair<Float, Long> readExternalVoltage() throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "external_voltage");
        float voltage = Float.parseFloat(parser.getAttributeValue(null, "voltage"));
        // Scaled by 1000 like the Date values in readIoType and readTemperature, which take
        // milliseconds: 1500000000 becomes 1500000000000.
        long time = Long.parseLong(parser.getAttributeValue(null, "time")) * 1000;
        parser.nextTag();
        return new Pair<>(voltage, time);
    }

    private IOType readIoType() throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "iotype");
        IOType ioType = new IOType();

        ioType.type = parser.getAttributeValue(null, "type");
        ioType.subtype = Integer.parseInt(parser.getAttributeValue(null, "subtype"));
        ioType.time = new Date(Long.parseLong(parser.getAttributeValue(null, "time")) * 1000);
        // A missing state attribute throws NullPointerException here, unlike the null-checked
        // flags in readCar.
        ioType.state = parser.getAttributeValue(null, "state").equals("1");

        parser.nextTag();

        return ioType;
    }

    private Temperature readTemperature() throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "temperature");

        Temperature temp = new Temperature();
        temp.sensorId = Integer.parseInt(parser.getAttributeValue(null, "sensor_id"));
        temp.time = new Date(Long.parseLong(parser.getAttributeValue(null, "time")) * 1000);
        temp.value = Float.parseFloat(parser.getAttributeValue(null, "value"));
        temp.displaySensorId = parser.getAttributeValue(null, "display_sensor_id");

        return temp;
    }

    /**
     * readText leaves the parser on the end tag, which the require confirms. An empty element
     * yields "", so parseInt throws NumberFormatException, which readCar does not catch.
     */
    public int readVCarId() throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "vcar_id");
        String result = readText();
        parser.require(XmlPullParser.END_TAG, null, "vcar_id");
        return Integer.parseInt(result);
    }

    /**
     * Both values stay strings and may be null; nextTag moves from the start tag to the end tag,
     * which the require checks.
     */
    public Pair<String, String> readFuelInTank() throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "fuel_in_tank");
        String liters = parser.getAttributeValue(null, "liters");
        String time = parser.getAttributeValue(null, "time");
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, "fuel_in_tank");
        return new Pair<>(liters, time);
    }

    /**
     * These four readers only check the position and read one attribute, so readCar can call them
     * in any order without moving the parser.
     */
    public String readDriverName() throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "extended_car_info");
        return parser.getAttributeValue(null, "driverName");
    }

    public String readDriverSurname() throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "extended_car_info");
        return parser.getAttributeValue(null, "driverSurname");
    }

    public String readCarModel() throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "extended_car_info");
        return parser.getAttributeValue(null, "carModel");
    }

    public String readCarUserName() throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "extended_car_info");
        return parser.getAttributeValue(null, "carUserName");
    }

    /**
     * Counts depth from the current start tag and stops on its matching end tag: for <a><b/></a>
     * depth goes 1, 2 at <b>, 1 at </b>, 0 at </a>.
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

    /**
     * With text, it returns that text and moves to the end tag; on an empty element next() already
     * lands on the end tag and "" is returned. Either way the caller ends on the end tag.
     */
    private String readText() throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

}
