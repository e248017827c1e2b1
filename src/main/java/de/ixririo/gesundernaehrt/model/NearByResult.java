/*
 * Nearby search result for a doctor, midwife, course or office, filled by Gson from JSON with many
 * contact, opening-time and course fields. Only a subset of the fields travels through Android's
 * Parcelable mechanism, and the constructor that reads a Parcel must mirror writeToParcel field
 * for field. getComposedName builds a display name from the person fields, falling back to name.
 */
package de.ixririo.gesundernaehrt.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NearByResult implements Parcelable {

	public String id;
	public String city;
	public String name;
	public String street;
	public String zip;
	public String phone;
	public String mobile;
	public String fax;
	public String www;
	public String email;
	public String firstname;
	public String lastname;
	public String tobring;
	public String memo;
	public String Name;
	public String mon;
	public String tue;
	public String wed;
	public String thu;
	public String fri;
	public String sat;
	public String sun;
	public String start_date;
	public String end_date;
	public String dow;
	public String start_time;
	public String end_time;
	public boolean lokal;
	public Type type;
	public double latitude;
	public double longitude;
    /**
     * Maps the JSON key with a hyphen, which is not a legal Java identifier, onto this field.
     */
    @SerializedName("job-title")
	public String job_title;
	public String label_course;
	@SerializedName("fin-url")
	public String url;
	public String Link;
	public String descr;
	public String location;
	public List<Offer> offers;
	public String object_state;
	public String participant_count;
	public String register_data;
	public String user_id;
	public Location loc;
	public Double distance;

	public NearByResult() {

	}

	/**
	 * Reads only id, city, name, street, zip, loc and distance, in exactly the order writeToParcel
	 * writes them; all other fields stay at their defaults after unparcelling.
	 */
	protected NearByResult(Parcel in) {
		id = in.readString();
		city = in.readString();
		name = in.readString();
		street = in.readString();
		zip = in.readString();
		loc = (Location) in.readValue(Location.class.getClassLoader());
		// A leading byte tells whether a distance follows: 0 means null, any other value means a
		// double comes next.
		if (in.readByte() == 0) {
			distance = null;
		} else {
			distance = in.readDouble();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(city);
		dest.writeString(name);
		dest.writeString(street);
		dest.writeString(zip);
		dest.writeValue(loc);
		// Writes the presence byte read by the Parcel constructor, so a null Double can be written
		// without unboxing.
		if (distance == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeDouble(distance);
		}
	}

	@SuppressWarnings("unused")
	public static final Creator<NearByResult> CREATOR = new Creator<NearByResult>() {
		@Override
		public NearByResult createFromParcel(Parcel in) {
			return new NearByResult(in);
		}

		@Override
		public NearByResult[] newArray(int size) {
			return new NearByResult[size];
		}
	};

	/**
	 * Joins firstname and lastname and trims the result; when both are missing or blank, the
	 * trimmed name field is used. For example, firstname "Anna" with no lastname gives "Anna", and
	 * no person names with a name of " Praxis " gives "Praxis".
	 */
	public String getComposedName() {
        String name = "";
        if (firstname != null) {
            name += firstname + " ";
        }

        if (lastname != null) {
            name += lastname;
        }

        name = name.trim();

        if (name.length() == 0 && this.name != null && this.name.trim().length() > 0) {
            name = this.name.trim();
        }

        return name;
    }

	/**
	 * Kinds of result: doctor, midwife, course and office.
	 */
	public enum Type {
        Doktor,
        Hebamme,
        Kurs,
        Amt
	}

	/**
	 * Inner (non-static) class holding a single offer label.
	 */
	public class Offer {
		public String label;
	}

}
