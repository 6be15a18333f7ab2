/*
 * Replaces the default crash handling for the process. It keeps the activity it was built with and
 * uses it to start the splash screen in a fresh task before killing its own process.
 */
package com.telvotia.mobisales.uitility;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.telvotia.mobisales.activities.SplashActivity;

/**
 * On an uncaught exception: logs it, starts SplashActivity with the "Exception" extra (which makes
 * it finish at once) and ends the process.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Activity activity;

	public DefaultExceptionHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("CRASH ", "Uncaught exception in " + thread.getName(), ex);
		Intent intent = new Intent(activity, SplashActivity.class);
		intent.putExtra("Exception", true);
		// CLEAR_TASK only takes effect together with NEW_TASK; with both, the splash starts in an
		// emptied task, so no old screen comes back.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		// The start request is sent before the kill; System.exit runs only if killProcess returns.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}
}
