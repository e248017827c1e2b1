package de.ixririo.gesundernaehrt.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Position of a NearByResult as the server sends it: {"lat": …, "lng": …}.
 */
public class Location implements Parcelable {

	public double lat;
	public double lng;

	public Location() {

	}

	/**
	 * Reads in exactly the order writeToParcel writes.
	 */
	protected Location(Parcel in) {
		lat = in.readDouble();
		lng = in.readDouble();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(lat);
		dest.writeDouble(lng);
	}

	@SuppressWarnings("unused")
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

}
