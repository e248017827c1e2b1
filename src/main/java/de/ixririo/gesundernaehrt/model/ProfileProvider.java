/*
 * Loads and saves the profile as Gson JSON under one key in the private SharedPreferences file
 * "prefs". Each static getter reloads and parses the whole profile before reading one value, so a
 * call always sees the last committed state. loadProfile also gives every child without an id a
 * random one and writes the profile back.
 */
package de.ixririo.gesundernaehrt.model;

import android.content.Context;
import android.content.SharedPreferences;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.CryptoHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ProfileProvider {
	static final String profilePrefsKey = "profile";

	public static Profile loadProfile() {
		final SharedPreferences preferences = MainApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

		// With nothing stored, a new empty Profile is used.
		String json = preferences.getString(profilePrefsKey, null);
		Profile p = null;
        if (json == null) {
            p = new Profile();
        }
        else {
            p = CommonHelper.getGson().fromJson(json, Profile.class);
        }

		// Ensures children is never null for callers of loadProfile.
		if (p.children == null)
			p.children = new ArrayList<>();

		boolean needsSave = false;
		// Backfills 4-character random ids for children that lack one, saving only when at least
		// one id was added.
		for (ChildData cd : p.children) {
			if (cd.id == null) {
				needsSave = true;
				cd.id = CryptoHelper.getRandomString(4);
			}
		}
		if (needsSave)
			saveProfile(p);

        return p;
	}

	/**
	 * commit writes synchronously and returns whether it succeeded; any exception is swallowed and
	 * reported as false.
	 */
	public static boolean saveProfile(Profile p) {
		boolean success = false;
		try {
			final SharedPreferences preferences = MainApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
			String json = CommonHelper.getGson().toJson(p); 
			if (json != null) {
				SharedPreferences.Editor e = preferences.edit();
				e.putString(profilePrefsKey, json);

				success = e.commit();
			}
		}
		catch (Exception e) {}

		return success;
	}

	public static Date getBirthDate() {
		Profile p = loadProfile();
		if (p != null)
			return p.getBirthDate();
		else
			return null;
	}

	public static Boolean getIsFemale() {
		Profile p = loadProfile();
		if (p != null && p.getCurrentChildData() != null)
			return p.getCurrentChildData().isFemale;
		else
			return null;
	}

	/**
	 * Always null.
	 */
	public static Integer getBodyHeight() {
		return null;
	}

	/**
	 * Counts 280 days back from the current child's birth date; a birth date on day 300 of a year
	 * gives day 20 of the same year. Returns null without a birth date.
	 */
	public static Date getFirstDateOfPregnacy() {
		Profile p = loadProfile();
		if (p != null && p.getBirthDate() != null) {
			GregorianCalendar c = new GregorianCalendar();
			c.setTime(p.getBirthDate());
            c.add(Calendar.DAY_OF_YEAR, -280); // approximately 9 months
			return c.getTime();
		}
		return null;
	}

	/**
	 * Returns the profile's placeholder weight of -1.
	 */
	public static BigDecimal getStartWeight() {
		Profile p = loadProfile();
		if (p != null)
			return p.getWeight();
		else
			return null;
	}
}
