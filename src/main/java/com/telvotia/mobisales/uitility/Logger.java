/*
 * Wraps android.util.Log's info, debug, error and warning calls behind two switches. enableLog
 * turns all output off, and LOG_LEVEL is a bit mask in which each LOGTYPE constant is one bit. A
 * wrapper logs only when enableLog is true and its bit is set, and modName has no effect on
 * output.
 */
package com.telvotia.mobisales.uitility;

import android.util.Log;

public class Logger {

	public static final int LOGTYPEASSERT 	= (1 << 0);
	public static final int LOGTYPEVERBOSE 	= (1 << 1);
	public static final int LOGTYPEINFO 	= (1 << 2);
	public static final int LOGTYPEWARN 	= (1 << 3);
	public static final int LOGTYPEDEBUG 	= (1 << 4);
	public static final int LOGTYPEERROR 	= (1 << 5);
    public static boolean enableLog = true;

	/**
	 * 0xFF sets all six LOGTYPE bits; for example, LOGTYPEERROR | LOGTYPEWARN (0x28) keeps only e
	 * and w.
	 */
	public static int LOG_LEVEL = 0xFF;

	private static String loggerName = "MobiSalesLogger";

	public enum modules 
	{
		MOBI_SALES_APP,
	};


	/*
	 * Log.i() wrapper. (Information)
	 */
	public static void i(modules modName , String tag, String msg) 
	{
		if(enableLog && (LOG_LEVEL & LOGTYPEINFO)!=0)
		{
			Log.i(tag, msg);
		}
	}

	/*
	 * Log.d() wrapper. (Debug)
	 */
	public static void d(modules modName , String tag, String msg) 
	{
		if(enableLog && (LOG_LEVEL & LOGTYPEDEBUG)!=0)
		{
			Log.d(tag, msg);
		}
	}

	/*
	 * Log.e() wrapper. (Error)
	 */
	public static void e(modules modName , String tag, String msg) 
	{
		if(enableLog && (LOG_LEVEL & LOGTYPEERROR)!=0)
		{
			Log.e(tag, msg);
		}
	}

	/*
	 * Log.w() wrapper. (Warning)
	 */
	public static void w(modules modName , String tag, String msg)
	{
		if(enableLog && (LOG_LEVEL & LOGTYPEWARN)!=0)
		{
			Log.w(tag, msg);
		}
	}

}
