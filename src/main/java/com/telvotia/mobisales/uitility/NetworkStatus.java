/*
 * Reads connectivity through the application context, so callers pass nothing. When there is no
 * active network it returns false, which is what AppTestCase.setOnline(false) produces.
 */
package com.telvotia.mobisales.uitility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvotia.mobisales.app.MobiSalesApp;

public class NetworkStatus {

	/**
	 * True when the active network is connected.
	 */
	public static boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) MobiSalesApp.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
