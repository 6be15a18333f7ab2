/*
 * Holds the app's shared string keys (names of cached list files, fragment names and bundle keys)
 * and static helpers. readList and writeList serialise a whole list with Java object streams into
 * a private file named by one of the LIST_ constants. A list written under a name is read back
 * under the same name, and the caller must cast it. The date helpers convert between Date and the
 * MM/dd/yyyy pattern, and the format helpers round numbers to three decimals.
 */
package com.telvotia.mobisales.uitility;

import android.content.Context;

import com.telvotia.mobisales.app.MobiSalesApp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Global {

	public static final String LIST_PRODUCT_CATEGORY = "listProductCategory";
	public static final String LIST_PRODUCT = "listProduct";
	public static final String LIST_CUSTOMERS = "listCustomers";
	public static final String LIST_CATEGORY_NAMES = "listCategoryNames";
	public static final String LIST_OFFERS = "listOffers";
	public static final String LIST_MY_ORDERS = "listMyOrders";
	public static final String LIST_PRODUCT_BY_CATEGORY = "listProductByCategory";
	public static final String LIST_ORDERED = "listOrdered";
	public static final String LIST_PENDING_CUSTOMER = "listPendingCustomer";
	public static final String LIST_PENDING_ORDERS = "listPendingOrders";
	public static final String LIST_GET_ORDERS= "listGetOrders";
	public static final String LIST_ORDER_LINES= "listOrderLines";
	public static final String LIST_ORDER_LINES_FETCHED= "listOrderLinesFetched";
	public static final String LIST_GET_CUSTOMERS_ORDERS = "listCustomersOrders";
	public static final String LIST_TAXES = "listTax";
	public static final String ORDER_CONFIRMATION_LIST = "orderConfiramtionList";

	// -----------Fragment Names--------------//
	public static final String FRAGMENT_NAME = "fragmentName";
	public static final String ORDERS_FRAGMENT = "ordersFragment";
	public static final String MY_ORDERS_FRAGMENT = "myOrdersFragment";
	public static final String SETTINGS_FRAGMENT = "settingsFragment";
	public static final String REPORT_FRAGMENT = "reportFragment";
	public static final String PRICE_LIST_FRAGMENT = "priceListFragment";
	public static final String OFFERS_FRAGMENT = "offersFragment";
	public static final String CUSTOMERS_FRAGMENT = "customersFragment";
	public static final String CART_FRAGMENT = "cartFragment";
	public static final String NEWORDERS_FRAGMENT = "newOrdersFragment";
	
	public static final String CART = "cart";
	
	
	// -----------Bundle Keys ---------------//
	public static final String ADD_CUSTOMER = "add_customer";//--- for bundle keyValue//---

	//--- Flurry API KEY ---//
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	
	public static final String LOGIN_FROM_START = "loginFromStart";
	public static final String LOGIN_FROM_CONFIG = "loginFromConfig";
	public static final String MESSAGE = "message";
	//--- Date Format --//
	public static final String DateFormat = "MM/dd/yyyy";
	
	/**
	 * Read once, when Global is first initialised; if getAppContext returns null at that moment,
	 * every file method here fails with a NullPointerException.
	 */
	private static Context context = MobiSalesApp.getAppContext();

	//--- Read List from File ---//
	public static Object readList(String file) throws IOException,
			ClassNotFoundException {

		Object object = null;
		// Only the exact name is read; "listProductCategory" does not stand for "listProduct".
		// Returns null when no file of that name is stored.
		for (String item : context.fileList()) {
			if (item.equals(file)) {
				FileInputStream fis = context.openFileInput(file);
				try {
					// Closing ois also closes fis, and the finally still closes fis when
					// readObject throws; a class that no longer matches the stored data or can't
					// be found then propagates to the caller.
					ObjectInputStream ois = new ObjectInputStream(fis);
					object = ois.readObject();
					ois.close();
				} finally {
					fis.close();
				}
				break;
			}
		}
		return object;
	}
	
	//--- Write List to File ---//
	public static void writeList(String file,
			List<? extends Object> object) throws IOException {
		// MODE_PRIVATE replaces any existing file of the same name, so each write stores the whole
		// list afresh.
		FileOutputStream fos = context.openFileOutput(file, Context.MODE_PRIVATE);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
			oos.close();
		} finally {
			fos.close();
		}
	}
	
	//--- Remove File ---//
	public static void removeFile(String file) throws IOException,
			ClassNotFoundException {

		for (String item : context.fileList()) {
			if (item.toLowerCase().contains(file.toLowerCase())) {
				context.deleteFile(file);
			}

		}
	}
	
	/**
	 * Wraps the values in a one-element array holding the triple {6, 0, copy}; for example {3, 5}
	 * gives [[6, 0, [3, 5]]]. The values are copied one by one into a new array, so later changes
	 * to Values don't reach the result, and a null Values throws NullPointerException.
	 */
	public static Object[] BuildMany2ManyObject(Object[] Values){
		Object[] Output = {6, 0, null};
		Object[] OutputValues = new Object[Values.length];
		
		for(int I=0; I<Values.length; I++){
			OutputValues[I] = Values[I];
		}
		
		Output[2] = OutputValues;
		return new Object[]{Output};
	}
	
	/**
	 * Returns null when the text doesn't match the pattern. SimpleDateFormat is lenient by
	 * default, so an out-of-range field such as month 13 rolls into the next year rather than
	 * failing, and a null argument throws instead of returning null.
	 */
	public static Date convertStringToDate(String date) {
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(Global.DateFormat);
		Date date1 = null;
		try {
			date1 = dateFormat.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date1;
	}
	
	public static String convertDateToString(Date date){
		
		// A new formatter is built on each call because SimpleDateFormat keeps mutable state and
		// is not thread-safe; a null date throws.
		SimpleDateFormat dateFormat = new SimpleDateFormat(Global.DateFormat);
		return dateFormat.format(date);
	}
	
	/**
	 * Parses Global.DateFormat, the form convertIndianDateToString writes, and returns null on
	 * failure.
	 */
	public static Date convertIndianStringToDate(String date) {
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(Global.DateFormat);
		Date date1 = null;
		try {
			date1 = dateFormat.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date1;
	}
	
	public static String convertIndianDateToString(Date date){
		
		// Uses the same MM/dd/yyyy pattern as convertDateToString, so both give identical text.
		SimpleDateFormat dateFormat = new SimpleDateFormat(Global.DateFormat);
		return dateFormat.format(date);
	}
	
	/**
	 * Parses MM/dd/yyyy and rewrites it as dd/MM/yyyy, swapping the month and day fields; returns
	 * null if the input doesn't parse.
	 */
	public static String convertDateFromMMddtoddMM(String dateToConvert){

		SimpleDateFormat dateFormat = new SimpleDateFormat(Global.DateFormat);
		try {
			Date date = dateFormat.parse(dateToConvert);
			SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd/MM/yyyy");
			return dateFormat1.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Rounds to at most three decimals, e.g. 2.34567 gives 2.346 and 5.0 gives 5.0. The text is
	 * formatted with '.' as the decimal separator, whatever the default locale, so that
	 * Double.valueOf can read it.
	 */
	public static double formatDoubleValue(double value){
		DecimalFormat threeDForm = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
		// DecimalFormat rounds half-even by default, so 0.0625, which is exact in binary, gives
		// 0.062 rather than 0.063.
		return Double.valueOf(threeDForm.format(value));
	}
	
	/**
	 * Same rounding as formatDoubleValue; the rounded text is read back as the nearest float, so
	 * 2.346 is stored only approximately.
	 */
	public static float formatFloatValue(Float value){
		DecimalFormat threeDForm = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
		return Float.valueOf(threeDForm.format(value));
	}

	public static  void sortListAlphabatically(List<String> listToSort) {
		// Sorts in place, ignoring case. Collections.sort is stable, so strings that differ only
		// in case keep their input order, and a null element throws NullPointerException.
		Collections.sort(listToSort, new Comparator<String>() {
			public int compare(String s1, String s2) {
				return s1.compareToIgnoreCase(s2);
			}
		});

	}
}
