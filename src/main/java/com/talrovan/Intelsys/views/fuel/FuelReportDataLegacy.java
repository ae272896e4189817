/*
 * Builders make one row per table line from raw cell strings, addRow collects the rows, and the
 * FuelReport totals sum the rows' parsed values. Numbers are parsed from the stored text on every
 * get, so an unreadable cell counts as missing rather than failing the report. The report and its
 * rows both travel through Parcels, and each writeToParcel must mirror its reading constructor
 * field for field.
 */
package com.talrovan.Intelsys.views.fuel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rows of the older fuel table, as read from the server's HTML table or XLS sheet. The cell
 * texts are kept and read as numbers when asked for.
 */
public class FuelReportDataLegacy implements FuelTableActivity.FuelReport, Parcelable {
	private ArrayList<FuelReportRowData> rows = new ArrayList<>();

	public FuelReportDataLegacy() {
	}

	protected FuelReportDataLegacy(Parcel in) {
		// Reads the list that writeToParcel wrote with writeTypedList, using the row CREATOR.
		rows = in.createTypedArrayList(FuelReportRowData.CREATOR);
	}

	public void addRow(FuelReportRowData row) {
		rows.add(row);
	}

	@Override
	public ArrayList<FuelTableActivity.FuelRow> getRows() {
		// Returns a new list, so callers cannot add or remove the report's own rows; the row
		// objects themselves are shared.
		return new ArrayList<>(rows);
	}

	@Override
	public float getTotalFuelUsed() {
		float sum = 0;
		// A row with an empty or unreadable fuel cell adds nothing, and a report with no rows sums
		// to 0.
		for (FuelReportRowData row : rows) if (row.getFuelUsed() != null) sum += row.getFuelUsed();
		return sum;
	}

	/** Litres per 100 km over all rows, 0 without distance. */
	@Override
	public float getTotalAvgConsumption() {
		float distance = getTotalDistance();
		// For example, 30 litres over 400 km gives 30 / 400 * 100 = 7.5.
		return distance > 0 ? getTotalFuelUsed() / distance * 100 : 0;
	}

	@Override
	public float getTotalDistance() {
		float sum = 0;
		for (FuelReportRowData row : rows) if (row.getDistance() != null) sum += row.getDistance();
		return sum;
	}

	@Override
	public float getTotalFuelDrain() {
		float sum = 0;
		// Drain and fill split the signed tank changes. Changes of -5, +20 and -3 give a drain of
		// 8, with the negatives added as positive, and in getTotalFuelFill a fill of 20. Zero and
		// unreadable changes count in neither total.
		for (FuelReportRowData row : rows) if (row.getFuelChange() != null && row.getFuelChange() < 0) sum -= row.getFuelChange();
		return sum;
	}

	@Override
	public float getTotalFuelFill() {
		float sum = 0;
		for (FuelReportRowData row : rows) if (row.getFuelChange() != null && row.getFuelChange() > 0) sum += row.getFuelChange();
		return sum;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeTypedList(rows);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<FuelReportDataLegacy> CREATOR = new Creator<FuelReportDataLegacy>() {
		@Override
		public FuelReportDataLegacy createFromParcel(Parcel in) {
			return new FuelReportDataLegacy(in);
		}

		@Override
		public FuelReportDataLegacy[] newArray(int size) {
			return new FuelReportDataLegacy[size];
		}
	};

	public static class FuelReportRowData implements FuelTableActivity.FuelRow, Parcelable {
		/** The coordinates in a map link such as "open_map_in_dialog(52.1, 5.2); return false;". */
		private static final Pattern COORDS = Pattern.compile("\\(\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)");

		/**
		 * Cells are stored as the text that was read; only the time and the receipt flag are
		 * typed, and any field may be null.
		 */
		private final Date time;
		private final String driveTime;
		private final String fuelUsed;
		private final String tankSurplusBefore;
		private final String fuelChange;
		private final String tankSurplus;
		private final Boolean receipt;
		private final String distance;
		private final String consumption;
		private final String eventType;
		private final String location;

		public FuelReportRowData(FuelReportRowDataBuilder b) {
			time = b.time;
			driveTime = b.driveTime;
			fuelUsed = b.fuelUsed;
			tankSurplusBefore = b.tankSurplusBefore;
			fuelChange = b.fuelChange;
			tankSurplus = b.tankSurplus;
			receipt = b.receipt;
			distance = b.distance;
			consumption = b.consumption;
			eventType = b.eventType;
			location = b.location;
		}

		protected FuelReportRowData(Parcel in) {
			long t = in.readLong();
			// Long.MIN_VALUE is the marker writeToParcel uses for a missing time, so a null time
			// survives the round trip.
			time = t == Long.MIN_VALUE ? null : new Date(t);
			driveTime = in.readString();
			fuelUsed = in.readString();
			tankSurplusBefore = in.readString();
			fuelChange = in.readString();
			tankSurplus = in.readString();
			// readValue keeps a null receipt null, which a primitive boolean could not do.
			receipt = (Boolean) in.readValue(Boolean.class.getClassLoader());
			distance = in.readString();
			consumption = in.readString();
			eventType = in.readString();
			location = in.readString();
		}

		/** A cell's number, with a decimal comma or a unit allowed; null for an empty or missing cell. */
		private static Float number(String text) {
			if (text == null) return null;
			// Decimal commas become points, and every character other than digits, points and
			// minus is dropped, so "12,5 l" gives 12.5 and "1 234,5" gives 1234.5. Text with no
			// characters left gives null. Leftovers that Float cannot parse, such as "1.2.3" or a
			// lone "-", also give null through the catch.
			String digits = text.replace(',', '.').replaceAll("[^0-9.\\-]", "");
			try {
				return digits.isEmpty() ? null : Float.parseFloat(digits);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		private Double coordinate(int group) {
			if (location == null) return null;
			Matcher m = COORDS.matcher(location);
			// Group 1 is the first number after the opening parenthesis and group 2 is the second.
			// So "open_map_in_dialog(52.1, 5.2)" gives 52.1 for getLat and 5.2 for getLng, and a
			// location without that shape gives null for both.
			return m.find() ? Double.parseDouble(m.group(group)) : null;
		}

		@Override
		public Calendar getTime() {
			if (time == null) return null;
			// Each call builds a new Calendar in the device's default zone, so callers can change
			// it without touching the row.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(time);
			return calendar;
		}

		@Override
		public String getDriveTimeFormatted() {
			return driveTime;
		}

		@Override
		public Float getFuelUsed() {
			return number(fuelUsed);
		}

		@Override
		public Float getFuelChange() {
			return number(fuelChange);
		}

		@Override
		public Float getTankSurplusBefore() {
			return number(tankSurplusBefore);
		}

		@Override
		public Float getTankSurplus() {
			return number(tankSurplus);
		}

		@Override
		public Float getDistance() {
			return number(distance);
		}

		@Override
		public Float getAvgConsumption() {
			return number(consumption);
		}

		@Override
		public Double getLat() {
			return coordinate(1);
		}

		@Override
		public Double getLng() {
			return coordinate(2);
		}

		@Override
		public String getLocation() {
			return location;
		}

		@Override
		public String getEventType() {
			return eventType;
		}

		@Override
		public Boolean getFuelingByReceipt() {
			return receipt;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// The write order here must match the read order in the Parcel constructor exactly,
			// because Parcel fields carry no names.
			out.writeLong(time == null ? Long.MIN_VALUE : time.getTime());
			out.writeString(driveTime);
			out.writeString(fuelUsed);
			out.writeString(tankSurplusBefore);
			out.writeString(fuelChange);
			out.writeString(tankSurplus);
			out.writeValue(receipt);
			out.writeString(distance);
			out.writeString(consumption);
			out.writeString(eventType);
			out.writeString(location);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<FuelReportRowData> CREATOR = new Creator<FuelReportRowData>() {
			@Override
			public FuelReportRowData createFromParcel(Parcel in) {
				return new FuelReportRowData(in);
			}

			@Override
			public FuelReportRowData[] newArray(int size) {
				return new FuelReportRowData[size];
			}
		};

		public static class FuelReportRowDataBuilder {
			private Date time;
			private String driveTime;
			private String fuelUsed;
			private String tankSurplusBefore;
			private String fuelChange;
			private String tankSurplus;
			private Boolean receipt;
			private String distance;
			private String consumption;
			private String eventType;
			private String location;

			public FuelReportRowDataBuilder time(Date time) { this.time = time; return this; }
			public FuelReportRowDataBuilder driveTime(String driveTime) { this.driveTime = driveTime; return this; }
			public FuelReportRowDataBuilder fuelUsed(String fuelUsed) { this.fuelUsed = fuelUsed; return this; }
			public FuelReportRowDataBuilder tankSurplusBefore(String litres) { this.tankSurplusBefore = litres; return this; }
			public FuelReportRowDataBuilder fuelChange(String fuelChange) { this.fuelChange = fuelChange; return this; }
			public FuelReportRowDataBuilder tankSurplus(String litres) { this.tankSurplus = litres; return this; }
			/**
			 * If the builder never calls receipt, the row keeps a null receipt; any call sets it
			 * to true or false.
			 */
			public FuelReportRowDataBuilder receipt(boolean receipt) { this.receipt = receipt; return this; }
			public FuelReportRowDataBuilder distance(String distance) { this.distance = distance; return this; }
			public FuelReportRowDataBuilder consumption(String consumption) { this.consumption = consumption; return this; }
			public FuelReportRowDataBuilder eventType(String eventType) { this.eventType = eventType; return this; }
			public FuelReportRowDataBuilder location(String location) { this.location = location; return this; }
		}
	}
}
