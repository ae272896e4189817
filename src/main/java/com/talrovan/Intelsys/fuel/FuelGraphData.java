/*
 * Parses a chart description in JSON into x axes, y axes, lines, markings and filled areas, and
 * hands them to FuelChartActivity through its ChartDataObject, ChartLine, ChartDataPoint and
 * ChartAxisConfig interfaces. The JSON constructor reads the x axes first because the first x
 * axis's offset is passed into every Graph, Area and Point, so each point's time is reported
 * relative to that axis's start. An Area is a Graph with an extra fill color. Every class also
 * implements Parcelable, and each constructor that reads a Parcel must read fields in the same
 * order its writeToParcel writes them.
 */
package com.talrovan.Intelsys.fuel;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.github.mikephil.charting.components.YAxis;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.views.fuel.FuelChartActivity;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds five lists filled either by the JSON constructor or by the Parcel constructor; the getters
 * only read them, and markings reuse the Graph type.
 */
public class FuelGraphData implements FuelChartActivity.ChartDataObject, Parcelable {
    private static final String TAG = FuelGraphData.class.getName();
    private ArrayList<Graph> graphs = new ArrayList<>();
    private ArrayList<Area> areas = new ArrayList<>();
    private ArrayList<Graph> markings = new ArrayList<>();
    private ArrayList<Axis> xAxes = new ArrayList<>();
    private ArrayList<Axis> yAxes = new ArrayList<>();


    //PARCELABLE

    protected FuelGraphData(Parcel in) {
        // Rebuilds the five lists from a Parcel; Area.CREATOR is used for areas so each area also
        // reads the fill color its writeToParcel appends.
        graphs = in.createTypedArrayList(Graph.CREATOR);
        areas = in.createTypedArrayList(Area.CREATOR);
        markings = in.createTypedArrayList(Graph.CREATOR);
        xAxes = in.createTypedArrayList(Axis.CREATOR);
        yAxes = in.createTypedArrayList(Axis.CREATOR);
    }

    public static final Creator<FuelGraphData> CREATOR = new Creator<FuelGraphData>() {
        @Override
        public FuelGraphData createFromParcel(Parcel in) {
            return new FuelGraphData(in);
        }

        @Override
        public FuelGraphData[] newArray(int size) {
            return new FuelGraphData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here must match the read order in FuelGraphData(Parcel): graphs, areas,
        // markings, xAxes, then yAxes.
        parcel.writeTypedList(graphs);
        parcel.writeTypedList(areas);
        parcel.writeTypedList(markings);
        parcel.writeTypedList(xAxes);
        parcel.writeTypedList(yAxes);
    }

    @Override
    public int describeContents() {
        return 0;
    }




    //ENDOF PARCELABLE

    public FuelGraphData(String jsonString) {
        // Each axis, graph, marking or area that fails to parse is logged, reported to Crashlytics
        // and skipped, so the lists keep only entries that parsed. A failure outside those inner
        // loops, such as a missing "xaxes" or "yaxes" array, jumps to the outer catch and keeps
        // whatever was parsed before it; a missing "yaxes" array therefore leaves graphs loaded
        // but no y axes.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Log.d(TAG, "parsing graph data");
            JSONArray xAxesArray = jsonObject.getJSONArray("xaxes");
            for (int i = 0; i < xAxesArray.length(); i++) {
                try {
                    xAxes.add(new Axis(xAxesArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e(TAG, "could not parse xaxis", e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            // At least one x axis must have parsed: with an empty list get(0) throws
            // IndexOutOfBoundsException, which the JSONException handlers here do not catch. Its
            // offset, 0 unless its mode is "time", is shifted out of every point's time below.
            Axis firstXAxis = xAxes.get(0);
            // "graphs", "markings" and "areas" are optional; isNull is true both when the key is
            // absent and when it holds JSON null, so either case leaves that list empty.
            if(!jsonObject.isNull("graphs")){
                JSONArray graphsArray = jsonObject.getJSONArray("graphs");
                for (int i = 0; i < graphsArray.length(); i++) {
                    try {
                        graphs.add(new Graph(graphsArray.getJSONObject(i), firstXAxis.getOffset()));
                    } catch (JSONException e) {
                        Log.e(TAG, "could not parse graph", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }


            if(!jsonObject.isNull("markings")){
                JSONArray markingsArray = jsonObject.getJSONArray("markings");
                for (int i = 0; i < markingsArray.length(); i++) {
                    try {
                        markings.add(new Graph(markingsArray.getJSONObject(i), firstXAxis.getOffset()));
                    } catch (JSONException e) {
                        Log.e(TAG, "could not parse marking", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }


            if(!jsonObject.isNull("areas")) {
                JSONArray areasArray = jsonObject.getJSONArray("areas");
                for (int i = 0; i < areasArray.length(); i++) {
                    try {
                        areas.add(new Area(areasArray.getJSONObject(i), firstXAxis.getOffset()));
                    } catch (JSONException e) {
                        Log.e(TAG, "could not parse area", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
            // Y axes are parsed last and need no offset; getYLeftConfig and getYRightConfig later
            // pick them by position.
            JSONArray yAxesArray = jsonObject.getJSONArray("yaxes");

            for (int i = 0; i < yAxesArray.length(); i++) {
                try {
                    yAxes.add(new Axis(yAxesArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e(TAG, "could not parse yaxis", e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "could not parse root object", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Returns the first y axis whose position is "left", or null if there is none; an axis with an
     * unrecognized position string has a null position and is never picked, here or in
     * getYRightConfig.
     */
    @Override
    public FuelChartActivity.ChartAxisConfig getYLeftConfig() {
        for (Axis axis : yAxes) {
            if (axis.getPosition() == Axis.Position.LEFT) {
                return axis;
            }
        }
        return null;
    }

    @Override
    public FuelChartActivity.ChartAxisConfig getYRightConfig() {
        for (Axis axis : yAxes) {
            if (axis.getPosition() == Axis.Position.RIGHT) {
                return axis;
            }
        }
        return null;
    }

    /**
     * Only the first x axis is used, the same one whose offset was applied to the points; like the
     * JSON constructor, this throws if no x axis parsed.
     */
    @Override
    public FuelChartActivity.ChartAxisConfig getXConfig() {
        return xAxes.get(0); // We only support one xAxis
    }

    /**
     * Copies into a new list typed by the interface, since an ArrayList<Graph> cannot be returned
     * as ArrayList<ChartLine>; changes to the returned list do not touch the stored graphs.
     * getAreas and getMarkings work the same way.
     */
    @Override
    public ArrayList<FuelChartActivity.ChartLine> getLines() {
        ArrayList<FuelChartActivity.ChartLine> lines = new ArrayList<>();
        for (FuelGraphData.Graph graph : graphs) {
            lines.add(graph);
        }
        return lines;
    }

    @Override
    public ArrayList<FuelChartActivity.ChartLine> getAreas() {
        ArrayList<FuelChartActivity.ChartLine> lines = new ArrayList<>();
        for (FuelGraphData.Area a : areas) {
            lines.add(a);
        }
        return lines;
    }

    @Override
    public ArrayList<FuelChartActivity.ChartLine> getMarkings() {
        ArrayList<FuelChartActivity.ChartLine> lines = new ArrayList<>();
        for (FuelGraphData.Graph graph : markings) {
            lines.add(graph);
        }
        return lines;
    }

    /**
     * One line series: its points plus display settings read from the JSON object. Used directly
     * for graphs and markings, and as the base of Area.
     */
    public static class Graph implements FuelChartActivity.ChartLine, Parcelable {
        private String name;
        protected ArrayList<Point> points = new ArrayList<>();
        private int color;
        private boolean onXAxis1;
        private boolean onYAxis1;
        private float width;
        private String className;
        private boolean tooltipEnabled;
        private String tooltipLabel;

        /**
         * "name", "data", "xaxis", "yaxis" and "class_name" are required: a missing one throws
         * JSONException, which the caller catches, dropping the whole graph. "color", "width",
         * "tooltip" and "tooltip_label" are optional.
         */
        public Graph(JSONObject graphObject, long offset) throws JSONException {
            this.name = graphObject.getString("name");
            JSONArray pointsArray = graphObject.getJSONArray("data");
            for (int i = 0; i < pointsArray.length(); i++) {
                try {
                    // Null entries in "data" are skipped, and a point that fails to parse is
                    // skipped alone, so there can be fewer points than array entries, but they
                    // keep their order.
                    if (!pointsArray.isNull(i)) {
                        this.points.add(new Point(pointsArray.getJSONArray(i), offset));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "could not parse Point", e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            // Without a color the field stays 0, which as an Android color int is fully
            // transparent.
            if (graphObject.has("color") && !graphObject.isNull("color")) {
                this.color = Color.parseColor(graphObject.getString("color"));
            }

            // Only the value 1 sets each flag; 0, 2 or any other number clears it.
            onXAxis1 = graphObject.getInt("xaxis") == 1;
            onYAxis1 = graphObject.getInt("yaxis") == 1;
            if (graphObject.has("width")) {
                width = (float) graphObject.getDouble("width");
            } else {
                width = 0;
            }
            className = graphObject.getString("class_name");
            if (graphObject.has("tooltip")) {
                tooltipEnabled = graphObject.getBoolean("tooltip");
            } else {
                tooltipEnabled = false;
            }
            if (graphObject.has("tooltip_label")) {
                tooltipLabel = graphObject.getString("tooltip_label");
            }
        }

        @Override
        public ArrayList<FuelChartActivity.ChartDataPoint> getValues() {
            ArrayList<FuelChartActivity.ChartDataPoint> list = new ArrayList<>();
            for (Point p : points) {
                list.add(p);
            }
            return list;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public int getFillColor() {
            return 0;
        }

        /**
         * yaxis 1 maps to the right axis and every other value to the left one.
         */
        @Override
        public YAxis.AxisDependency getAxisDependency() {
            if (!onYAxis1) {
                return YAxis.AxisDependency.LEFT;
            } else {
                return YAxis.AxisDependency.RIGHT;
            }
        }

        @Override
        public int getColor() {
            return this.color;
        }

        @Override
        public float getWidth() {
            return width;
        }

        /**
         * Picks a button style by an exact match on class_name; any other value, including one
         * differing only in case, gets the default ChartButton style.
         */
        @Override
        public Integer getButtonStyle() {
            switch (className) {
                case "fuel_170292-180":
                    return R.style.ChartFuelButton;
                case "speed_170292-180":
                    return R.style.ChartSpeedButton;
                case "ignition_170292-180":
                    return R.style.ChartIgnitionButton;
                case "speeding_170292-180":
                    return R.style.ChartViolationsButton;
                default:
                    return R.style.ChartButton;
            }
        }

        @Override
        public String getLineId() {
            return className;
        }

        @Override
        public boolean hasTooltip() {
            return tooltipEnabled;
        }

        @Override
        public String getTooltipLabel() {
            return tooltipLabel;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes name, className, tooltipLabel, points, color, three flag bytes, then width;
         * Graph(Parcel) reads in this order and Area appends its fill after it, so a field
         * inserted here must be mirrored in both.
         */
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(name);
            parcel.writeString(className);
            parcel.writeString(tooltipLabel);
            parcel.writeTypedList(points);
            parcel.writeInt(color);
            parcel.writeByte((byte) (onXAxis1 ? 1 : 0));
            parcel.writeByte((byte) (onYAxis1 ? 1 : 0));
            parcel.writeByte((byte) (tooltipEnabled ? 1 : 0));
            parcel.writeFloat(width);
        }

        public static final Creator<Graph> CREATOR = new Creator<Graph>() {
            @Override
            public Graph createFromParcel(Parcel in) {
                return new Graph(in);
            }

            @Override
            public Graph[] newArray(int size) {
                return new Graph[size];
            }
        };

        protected Graph(Parcel in) {
            name = in.readString();
            className = in.readString();
            tooltipLabel = in.readString();
            points = in.createTypedArrayList(Point.CREATOR);
            color = in.readInt();
            onXAxis1 = in.readByte() != 0;
            onYAxis1 = in.readByte() != 0;
            tooltipEnabled = in.readByte() != 0;
            width = in.readFloat();
        }

        /**
         * One sample: a time held as a Date built from seconds, a float value, and the offset of
         * the first x axis when it was parsed.
         */
        public static class Point implements FuelChartActivity.ChartDataPoint, Parcelable {
            private Date time;
            private float value;
            private long offset;




            public Point(JSONArray pointArray, long offset) throws JSONException {
                this.offset = offset;
                // Index 0 is read as seconds and stored as milliseconds, index 1 as the value; an
                // array with fewer than two entries throws and skips only this point.
                this.time = new Date(pointArray.getLong(0) * 1000);
                this.value = (float) pointArray.getDouble(1);
            }

            /**
             * Converts back to seconds and subtracts the offset. Example: a point at 1000 s with
             * an axis offset of 400 gives 1000000 / 1000 - 400 = 600. The subtraction happens in
             * long arithmetic before the float conversion, which keeps the value small; a float
             * holds integers exactly only up to 16777216.
             */
            @Override
            public float getTime() {
               return time.getTime() / 1000 - this.offset;
            }

            @Override
            public float getValue() {
                return this.value;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {
                parcel.writeFloat(value);
                parcel.writeLong(time != null ? time.getTime() : -1);
                parcel.writeLong(offset);
            }

            public static final Creator<Point> CREATOR = new Creator<Point>() {
                @Override
                public Point createFromParcel(Parcel in) {
                    return new Point(in);
                }

                @Override
                public Point[] newArray(int size) {
                    return new Point[size];
                }
            };

            protected Point(Parcel in) {
                value = in.readFloat();
                long tmpTime = in.readLong();
                time = tmpTime == -1 ? null : new Date(tmpTime);
                offset = in.readLong();
            }
        }
    }

    /**
     * A Graph that also carries a fill color, which Graph itself reports as 0.
     */
    public static class Area extends Graph {
        private int fill;

        /**
         * "fill" is required here, so an area without it throws JSONException after the Graph
         * fields are parsed and is dropped by the caller.
         */
        public Area(JSONObject graphObject, long offset) throws JSONException {
            super(graphObject, offset);
            this.fill = parseFillColor(graphObject.getString("fill"));
        }

        /**
         * Compares the whole string exactly, so spacing matters: only the two literals shown map
         * to their colors, and any other string, including the same color written with different
         * spaces, gets the default.
         */
        public static int parseFillColor(String fillString) {
            if (fillString.equals("rgba(255,0,0,0.2)")) {
                return Color.RED; // solid red instead of the translucent one
            } else if (fillString.equals("rgba(213, 255, 94, 0.3)")) {
                return Color.parseColor("#D5FF5E");
            } else {
                return Color.parseColor("#3285C6");
            }
        }

        @Override
        public int getFillColor() {
            return fill;
        }

        /**
         * Fill is written after everything Graph writes, matching Area(Parcel), which calls
         * super(in) before reading it.
         */
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            parcel.writeInt(fill);
        }

        public static final Creator<Area> CREATOR = new Creator<Area>() {
            @Override
            public Area createFromParcel(Parcel in) {
                return new Area(in);
            }

            @Override
            public Area[] newArray(int size) {
                return new Area[size];
            }
        };

        protected Area(Parcel in) {
            super(in);
            fill = in.readInt();
        }
    }

    /**
     * One axis: range, offset, step and label read from JSON, with time-mode axes rebased so they
     * start at 0.
     */
    public static class Axis implements FuelChartActivity.ChartAxisConfig, Parcelable {
        private static final String MODE_TIME = "time";


        private enum Position {
            LEFT, RIGHT, TOP, BOTTOM
        }


        private String mode;
        private long min;
        private long max;
        /**
         * Stays 0 for non-time axes, so their points are not shifted; timeStep likewise stays 0
         * for them.
         */
        private long offset = 0;
        private int timeStep;
        private String label;
        private Position position;

        protected Axis(Parcel in) {
            min = in.readLong();
            max = in.readLong();
            offset = in.readLong();
            timeStep = in.readInt();
            int tmpPosition = in.readInt();
            // -1 marks a null position; other values index Position.values(), so reordering the
            // enum changes how ordinals already written are read back.
            position = tmpPosition == -1 ? null : Position.values()[tmpPosition];
            mode = in.readString();
            label = in.readString();
        }

        /**
         * "mode", "min", "max", "position" and "axisLabel" are required, and "time_step" too in
         * time mode; a missing one throws and the caller skips the axis.
         */
        public Axis(JSONObject axisObject) throws JSONException {
            mode = axisObject.getString("mode");
            min = axisObject.getLong("min");
            if (mode.equals(MODE_TIME)) { // Time starts at 0 not at the minimum timestamp
                offset = min;
                timeStep = axisObject.getInt("time_step");
            }
            max = axisObject.getLong("max");
            // A position string other than the four handled leaves position null; the y-axis
            // getters then skip this axis.
            String posString = axisObject.getString("position");
            switch (posString) {
                case "left":
                    position = Position.LEFT;
                    break;
                case "right":
                    position = Position.RIGHT;
                    break;
                case "bottom":
                    position = Position.BOTTOM;
                    break;
                case "top":
                    position = Position.TOP;
                    break;
            }
            label = axisObject.getString("axisLabel");
        }

        public Position getPosition() {
            return this.position;
        }

        /**
         * Time axes report 0 as their minimum because their points were shifted by the same
         * offset.
         */
        @Override
        public float getMin() {
            if (mode.equals(MODE_TIME)) {
                return 0;
            }
            return min;
        }

        /**
         * Example: a time axis with min 1000 and max 4600 has offset 1000 and reports a range of 0
         * to 3600; a non-time axis reports min and max unchanged.
         */
        @Override
        public float getMax() {
            if (mode.equals(MODE_TIME)) {
                return max - offset;
            }
            return max;
        }

        @Override
        public long getOffset() {
            return this.offset;
        }

        @Override
        public int getStep() {
            return timeStep;
        }

        @Override
        public String getLabel() {
            return this.label;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeLong(min);
            parcel.writeLong(max);
            parcel.writeLong(offset);
            parcel.writeInt(timeStep);
            parcel.writeInt(position == null ? -1 : position.ordinal());
            parcel.writeString(mode);
            parcel.writeString(label);
        }

        public static final Creator<Axis> CREATOR = new Creator<Axis>() {
            @Override
            public Axis createFromParcel(Parcel in) {
                return new Axis(in);
            }

            @Override
            public Axis[] newArray(int size) {
                return new Axis[size];
            }
        };
    }
}
