/*
 * Wraps one private SharedPreferences file, opened through get, with typed setters and getters for
 * the keys declared here. Each setter opens an editor, writes one value and commits synchronously
 * before returning. Getters fall back to a default for an absent key: an empty string, 0, or false
 * unless the _with_default_true variant is used. The order sequence helpers keep a counter in the
 * same file: InitOrderSequenceNumber resets it to 0, and IncrementOrderSequenceNumber stores and
 * returns the next number.
 */
package com.telvotia.mobisales.uitility;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvotia.mobisales.app.MobiSalesApp;

public class Prefs {

	// Shared Preferences
	public static final int PRIVATE_MODE = Context.MODE_PRIVATE;
	public static final String PREFRENCES_NAME = "AcmePrefrences";
	/**
	 * The file name that get opens, so every read and write here goes to this one file.
	 */
	private static final String InsuranceAppPref = "InsuranceApp";

	public static final String ADD_NEW_BUTTON = "AddNewButton";
	public static final String CART_BUTTON = "CartButton";
	public static final String CUSTOMER_NAME = "CustomerName";

	public static final String ORDER_SEQUENCE_NUMBER = "SequenecNo";
	
	public static final String CURRENT_ORDER = "CurrentOrder";

	public static final String SERVER = "Server";
	public static final String NAME = "Name";
	public static final String PASSWORD = "Password";
	public static final String PORT = "Port";
	public static final String URL = "Url";
	public static final String DATABASE_NAME = "DatabaseName";
	public static final String USER_ID = "UserId";
	public static final String IS_USER_LOGGED_IN = "IsUserLoggedIn";
	public static final String SERVER_ADDRESS = "ServerAddress";
	public static final String FROM_ACTIVITY = "fromActivity";
	public static final String OFFERS_PDF_URI = "OffersPdfUri";
	public static final String LOGIN_CLICKED_FROM = "LoginClickedFrom";
	public static final String PRICE_PDF_URI = "PricePdfUri";
	
	public static SharedPreferences get(Context context) {
		return context.getSharedPreferences(InsuranceAppPref, PRIVATE_MODE);
	}

	public static void addKey(Context context, String key, String val) {

		SharedPreferences settings = Prefs.get(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, val);
		editor.commit();
	}
	
	/**
	 * Uses the application class's context, for callers that have no Context at hand.
	 */
	public static void addKey(String key, String val) {
		SharedPreferences settings = Prefs.get(MobiSalesApp.getAppContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, val);
		editor.commit();
	}
	
	public static void addKey(Context context, String key, boolean val) {

		SharedPreferences settings = Prefs.get(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, val);
		editor.commit();
	}

	public static void addKey(Context context, String key, int val) {

		SharedPreferences settings = Prefs.get(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, val);
		editor.commit();
	}

	/**
	 * val is unboxed, so a null Long throws NullPointerException.
	 */
	public static void addKey(Context context, String key, Long val) {

		SharedPreferences settings = Prefs.get(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, val);
		editor.commit();
	}

	public static void removeKey(Context context, String key) {

		SharedPreferences settings = Prefs.get(context);
		SharedPreferences.Editor editor = settings.edit();
		if (settings.contains(key)) {
			editor.remove(key);
		}
		editor.commit();
	}

	/**
	 * All removals share one editor and are committed together in a single write.
	 */
	public static void removeKeys(Context context, String[] keys) {

		SharedPreferences settings = Prefs.get(context);
		SharedPreferences.Editor editor = settings.edit();
		for (String key : keys) {
			if (settings.contains(key)) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	/**
	 * Returns "" for a missing key, so a stored empty string can't be told apart from an absent
	 * key. A key stored as a non-string makes getString throw ClassCastException.
	 */
	public static String getKey(Context context, String key) {

		SharedPreferences prefs = Prefs.get(context);
		return prefs.getString(key, "");
	}

	public static String getKey(String key) {

		SharedPreferences prefs = Prefs.get(MobiSalesApp.getAppContext());
		return prefs.getString(key, "");
	}
	
	public static long getKey_long(Context context, String key) {

		SharedPreferences prefs = Prefs.get(context);
		return prefs.getLong(key, 0);
	}
	
	public static boolean getKey_boolean(Context context, String key) {

		SharedPreferences prefs = Prefs.get(context);
		if (prefs.contains(key))
			return prefs.getBoolean(key, false);
		return false;
	}

	/**
	 * Absent keys read as true here, unlike getKey_boolean, which gives false.
	 */
	public static boolean getKey_boolean_with_default_true(Context context,
			String key) {

		SharedPreferences prefs = Prefs.get(context);
		if (prefs.contains(key))
			return prefs.getBoolean(key, true);
		return true;
	}

	public static int getKey_int(Context context, String key) {

		SharedPreferences prefs = Prefs.get(context);
		return prefs.getInt(key, 0);
	}

	// Clear Shared Preferences
	public static void clear(Context context) {

		// Removes every key in the file, including ORDER_SEQUENCE_NUMBER.
		SharedPreferences settings = Prefs.get(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}

	public static void InitOrderSequenceNumber(Context context) {
		SharedPreferences settings = Prefs.get(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(ORDER_SEQUENCE_NUMBER, 0);
		editor.commit();
	}

	/**
	 * Reads the stored counter (0 if absent), adds one, writes it back and returns it. For
	 * example, a stored 4 returns 5, and the first call after InitOrderSequenceNumber or clear
	 * returns 1. Within one editor the later putInt replaces the remove, so the new value is what
	 * gets committed.
	 */
	public static Integer IncrementOrderSequenceNumber(Context context) {
		SharedPreferences settings = Prefs.get(context);
		SharedPreferences.Editor editor = settings.edit();
		Integer Order_Sequence_No = settings.getInt(ORDER_SEQUENCE_NUMBER, 0);
		editor.remove(ORDER_SEQUENCE_NUMBER);
		Order_Sequence_No += 1;
		editor.putInt(ORDER_SEQUENCE_NUMBER, Order_Sequence_No);
		editor.commit();
		return Order_Sequence_No;
	}
}
