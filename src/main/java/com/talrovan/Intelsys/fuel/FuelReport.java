/*
 * Carries a fuel report as public fields, built through nested Builders and passed through Android
 * Parcels. The report and its nested Location, Drive and Fueling types follow one pattern. A
 * Builder collects values and the public constructor copies them. writeToParcel and the Parcel
 * constructor write and read the same fields in the same order. Dates pass through writeDate and
 * readDate, which carry null as Long.MIN_VALUE. Each nested Parcelable is read back with its
 * class's loader or CREATOR.
 */
package com.talrovan.Intelsys.fuel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A fuel report of one car for a period: the tank at its start and end, the drives and fuelings
 * in between, and the totals.
 */
public class FuelReport implements Parcelable {
	/**
	 * Either date may be null; writeDate and readDate keep a null across a Parcel.
	 */
	public Date start;
	public Date end;
	public float fuelStart;
	public float fuelEnd;
	/**
	 * May be null when the Builder got no location; it is parcelled as a nested Parcelable.
	 */
	public Location startLocation;
	public Location endLocation;
	public float totalFuelUsed;
	public float totalFuelGain;
	public float totalFuelDrain;
	/** null when the server sent no consumption. */
	public Float avgConsumption;
	/** In metres. */
	public int totalDistance;
	/**
	 * These are the Builder's own list objects, not copies, so drives added to the Builder after
	 * construction also appear here.
	 */
	public ArrayList<Drive> drives;
	public ArrayList<Fueling> fuelings;

	/**
	 * Unset floats and totalDistance stay 0 and unset dates and locations stay null.
	 * avgConsumption stays null unless Builder.avgConsumption was called.
	 */
	public FuelReport(Builder b) {
		start = b.start;
		end = b.end;
		fuelStart = b.fuelStart;
		fuelEnd = b.fuelEnd;
		startLocation = b.startLocation;
		endLocation = b.endLocation;
		totalFuelUsed = b.totalFuelUsed;
		totalFuelGain = b.totalFuelGain;
		totalFuelDrain = b.totalFuelDrain;
		avgConsumption = b.avgConsumption;
		totalDistance = b.totalDistance;
		drives = b.drives;
		fuelings = b.fuelings;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. A field added or moved in
	 * one must be matched in the other, or every later value is read from the wrong bytes.
	 */
	protected FuelReport(Parcel in) {
		start = readDate(in);
		end = readDate(in);
		fuelStart = in.readFloat();
		fuelEnd = in.readFloat();
		// The Location class loader lets the Parcel find the CREATOR of the nested type.
		startLocation = in.readParcelable(Location.class.getClassLoader());
		endLocation = in.readParcelable(Location.class.getClassLoader());
		totalFuelUsed = in.readFloat();
		totalFuelGain = in.readFloat();
		totalFuelDrain = in.readFloat();
		// A one-byte flag comes before the optional float. A null is written as 0 with no float
		// after it; 7.5 is written as 1 followed by 7.5.
		avgConsumption = in.readByte() == 0 ? null : in.readFloat();
		totalDistance = in.readInt();
		// Each list element is rebuilt by its type's CREATOR, in the order it was written.
		drives = in.createTypedArrayList(Drive.CREATOR);
		fuelings = in.createTypedArrayList(Fueling.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		writeDate(out, start);
		writeDate(out, end);
		out.writeFloat(fuelStart);
		out.writeFloat(fuelEnd);
		// The flags are handed on unchanged to the nested Parcelables.
		out.writeParcelable(startLocation, flags);
		out.writeParcelable(endLocation, flags);
		out.writeFloat(totalFuelUsed);
		out.writeFloat(totalFuelGain);
		out.writeFloat(totalFuelDrain);
		out.writeByte((byte) (avgConsumption == null ? 0 : 1));
		if (avgConsumption != null) out.writeFloat(avgConsumption);
		out.writeInt(totalDistance);
		out.writeTypedList(drives);
		out.writeTypedList(fuelings);
	}

	/**
	 * 0 tells Android these objects hold no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android finds this static field by name to rebuild a report from a Parcel and to make arrays
	 * of reports.
	 */
	public static final Creator<FuelReport> CREATOR = new Creator<FuelReport>() {
		@Override
		public FuelReport createFromParcel(Parcel in) {
			return new FuelReport(in);
		}

		@Override
		public FuelReport[] newArray(int size) {
			return new FuelReport[size];
		}
	};

	/**
	 * Long.MIN_VALUE stands for null, so a Date whose time is exactly Long.MIN_VALUE also reads
	 * back as null.
	 */
	static void writeDate(Parcel out, Date date) {
		out.writeLong(date == null ? Long.MIN_VALUE : date.getTime());
	}

	static Date readDate(Parcel in) {
		long time = in.readLong();
		return time == Long.MIN_VALUE ? null : new Date(time);
	}

	/**
	 * Every setter returns the builder for chaining. A second call to the same setter replaces the
	 * earlier value, while addDrive and addFueling append.
	 */
	public static class Builder {
		private Date start;
		private Date end;
		private float fuelStart;
		private float fuelEnd;
		private Location startLocation;
		private Location endLocation;
		private float totalFuelUsed;
		private float totalFuelGain;
		private float totalFuelDrain;
		private Float avgConsumption;
		private int totalDistance;
		/**
		 * The lists start empty, so a report built from a Builder never holds null lists.
		 */
		private ArrayList<Drive> drives = new ArrayList<>();
		private ArrayList<Fueling> fuelings = new ArrayList<>();

		public Builder start(Date start) { this.start = start; return this; }
		public Builder end(Date end) { this.end = end; return this; }
		public Builder fuelStart(float fuelStart) { this.fuelStart = fuelStart; return this; }
		public Builder fuelEnd(float fuelEnd) { this.fuelEnd = fuelEnd; return this; }
		public Builder startLocation(Location location) { this.startLocation = location; return this; }
		public Builder endLocation(Location location) { this.endLocation = location; return this; }
		public Builder totalFuelUsed(float used) { this.totalFuelUsed = used; return this; }
		public Builder totalFuelGain(float gain) { this.totalFuelGain = gain; return this; }
		public Builder totalFuelDrain(float drain) { this.totalFuelDrain = drain; return this; }
		/**
		 * Boxes the value, so calling it even with 0 marks the consumption as present.
		 */
		public Builder avgConsumption(float avg) { this.avgConsumption = avg; return this; }
		public Builder totalDistance(int metres) { this.totalDistance = metres; return this; }
		public Builder addDrive(Drive drive) { drives.add(drive); return this; }
		public Builder addFueling(Fueling fueling) { fuelings.add(fueling); return this; }
	}

	/**
	 * An address with optional text parts and a coordinate; null strings survive the Parcel
	 * because writeString and readString carry null.
	 */
	public static class Location implements Parcelable {
		public String houseNumber;
		public String address;
		public String city;
		/**
		 * Stays 0 when coords was never called.
		 */
		public double lat;
		public double lon;

		public Location(Builder b) {
			houseNumber = b.houseNumber;
			address = b.address;
			city = b.city;
			lat = b.lat;
			lon = b.lon;
		}

		protected Location(Parcel in) {
			houseNumber = in.readString();
			address = in.readString();
			city = in.readString();
			lat = in.readDouble();
			lon = in.readDouble();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(houseNumber);
			out.writeString(address);
			out.writeString(city);
			out.writeDouble(lat);
			out.writeDouble(lon);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<Location> CREATOR = new Creator<Location>() {
			@Override
			public Location createFromParcel(Parcel in) {
				return new Location(in);
			}

			@Override
			public Location[] newArray(int size) {
				return new Location[size];
			}
		};

		public static class Builder {
			private String houseNumber;
			private String address;
			private String city;
			private double lat;
			private double lon;

			public Builder houseNumber(String houseNumber) { this.houseNumber = houseNumber; return this; }
			public Builder address(String address) { this.address = address; return this; }
			public Builder city(String city) { this.city = city; return this; }
			public Builder coords(double lat, double lon) { this.lat = lat; this.lon = lon; return this; }
		}
	}

	public static class Drive implements Parcelable {
		public Date start;
		public Date end;
		/** In metres. */
		public int distance;
		/** In seconds. */
		public long driveTime;
		public float avgConsumption;
		public float fuelUsed;

		public Drive(Builder b) {
			start = b.start;
			end = b.end;
			distance = b.distance;
			driveTime = b.driveTime;
			avgConsumption = b.avgConsumption;
			fuelUsed = b.fuelUsed;
		}

		/**
		 * The order must match writeToParcel: start, end, distance, driveTime, avgConsumption,
		 * fuelUsed.
		 */
		protected Drive(Parcel in) {
			start = readDate(in);
			end = readDate(in);
			distance = in.readInt();
			driveTime = in.readLong();
			avgConsumption = in.readFloat();
			fuelUsed = in.readFloat();
		}

		/** For example "1 h 05 min" or "25 min". */
		public String getHumanDriveTime() {
			// Integer division drops leftover seconds. 3900 s gives 65 minutes, shown as "1 h 05
			// min", and 59 s gives "0 min".
			long minutes = driveTime / 60;
			return minutes >= 60 ? String.format(Locale.US, "%d h %02d min", minutes / 60, minutes % 60) : minutes + " min";
		}

		/** For example "12.3 km". */
		public String getHumanDistance() {
			// Locale.US keeps a dot as the decimal separator; 1500 m gives "1.5 km".
			return String.format(Locale.US, "%.1f km", distance / 1000f);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			writeDate(out, start);
			writeDate(out, end);
			out.writeInt(distance);
			out.writeLong(driveTime);
			out.writeFloat(avgConsumption);
			out.writeFloat(fuelUsed);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<Drive> CREATOR = new Creator<Drive>() {
			@Override
			public Drive createFromParcel(Parcel in) {
				return new Drive(in);
			}

			@Override
			public Drive[] newArray(int size) {
				return new Drive[size];
			}
		};

		public static class Builder {
			private Date start;
			private Date end;
			private int distance;
			private long driveTime;
			private float avgConsumption;
			private float fuelUsed;

			public Builder start(Date start) { this.start = start; return this; }
			public Builder end(Date end) { this.end = end; return this; }
			public Builder distance(int metres) { this.distance = metres; return this; }
			public Builder driveTime(long seconds) { this.driveTime = seconds; return this; }
			public Builder avgConsumption(float avg) { this.avgConsumption = avg; return this; }
			public Builder fuelUsed(float litres) { this.fuelUsed = litres; return this; }
		}
	}

	public static class Fueling implements Parcelable {
		/**
		 * Parcels carry the ordinal, so the order of these constants is part of the parcelled
		 * form.
		 */
		public enum Type {FILL, DRAIN, UNKNONW}

		public Date start;
		public Date end;
		public Type type;
		/** Negative for a drain. */
		public float fuelAdded;
		public float fuelBeginning;
		public float fuelEnd;
		/**
		 * May be null; writeParcelable and readParcelable carry a null location.
		 */
		public Location location;

		public Fueling(Builder b) {
			start = b.start;
			end = b.end;
			type = b.type;
			fuelAdded = b.fuelAdded;
			fuelBeginning = b.fuelBeginning;
			fuelEnd = b.fuelEnd;
			location = b.location;
		}

		protected Fueling(Parcel in) {
			start = readDate(in);
			end = readDate(in);
			// Indexes values() with the ordinal that writeToParcel wrote.
			type = Type.values()[in.readInt()];
			fuelAdded = in.readFloat();
			fuelBeginning = in.readFloat();
			fuelEnd = in.readFloat();
			location = in.readParcelable(Location.class.getClassLoader());
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			writeDate(out, start);
			writeDate(out, end);
			// type must be set before parcelling, since its ordinal is read here.
			out.writeInt(type.ordinal());
			out.writeFloat(fuelAdded);
			out.writeFloat(fuelBeginning);
			out.writeFloat(fuelEnd);
			out.writeParcelable(location, flags);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<Fueling> CREATOR = new Creator<Fueling>() {
			@Override
			public Fueling createFromParcel(Parcel in) {
				return new Fueling(in);
			}

			@Override
			public Fueling[] newArray(int size) {
				return new Fueling[size];
			}
		};

		/**
		 * type and location stay null and the amounts stay 0 unless they are set.
		 */
		public static class Builder {
			private Date start;
			private Date end;
			private Type type;
			private float fuelAdded;
			private float fuelBeginning;
			private float fuelEnd;
			private Location location;

			public Builder start(Date start) { this.start = start; return this; }
			public Builder end(Date end) { this.end = end; return this; }
			public Builder type(Type type) { this.type = type; return this; }
			public Builder fuelAdded(float litres) { this.fuelAdded = litres; return this; }
			public Builder fuelBeginning(float litres) { this.fuelBeginning = litres; return this; }
			public Builder fuelEnd(float litres) { this.fuelEnd = litres; return this; }
			public Builder location(Location location) { this.location = location; return this; }
		}
	}
}
