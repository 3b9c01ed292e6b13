/*
 * Static wrappers that write and read int, long, String and boolean values in the private
 * SharedPreferences file named "share_pref". Each setter opens an editor, puts one key and saves
 * it with apply(), which updates the in-memory values at once and writes them to disk in the
 * background. Each getter returns the stored value, or its third argument when the key is absent.
 */
package com.alvalio.scanitallpro.control.logging;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

	// SETTERS

	public static void putInt(Context context, String key, int value) {
		// The file is looked up by name on every call, so all these methods share one store.
		SharedPreferences sharedPref = context.getSharedPreferences("share_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putInt(key, value);
		prefEditor.apply();
	}

	public static void putLong(Context context, String key, long value) {
		SharedPreferences sharedPref = context.getSharedPreferences("share_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putLong(key, value);
		prefEditor.apply();
	}

	public static void putString(Context context, String key, String value) {
		SharedPreferences sharedPref = context.getSharedPreferences("share_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putString(key, value);
		prefEditor.apply();
	}

	public static void putBoolean(Context context, String key, boolean value) {
		SharedPreferences sharedPref = context.getSharedPreferences("share_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putBoolean(key, value);
		prefEditor.apply();
	}

	// GETTERS

	public static int getInt(Context context, String key, int value) {
		SharedPreferences sharedPref = context.getSharedPreferences("share_pref", Context.MODE_PRIVATE);
		// The third argument is only a default; a key stored under another type makes this read
		// throw ClassCastException.
		return sharedPref.getInt(key, value);
	}

	public static long getLong(Context context, String key, long value) {
		SharedPreferences sharedPref = context.getSharedPreferences("share_pref", Context.MODE_PRIVATE);
		return sharedPref.getLong(key, value);
	}

	public static String getString(Context context, String key, String value) {
		SharedPreferences sharedPref = context.getSharedPreferences("share_pref", Context.MODE_PRIVATE);
		return sharedPref.getString(key, value);
	}

	public static boolean getBoolean(Context context, String key, boolean value) {
		SharedPreferences sharedPref = context.getSharedPreferences("share_pref", Context.MODE_PRIVATE);
		return sharedPref.getBoolean(key, value);
	}
}
