/*
 * Runs an XML-RPC request on whichever thread calls call(), blocking it until the client returns.
 * It then hands the callback either the result or the XMLRPCException, so the callback runs on
 * that same thread.
 */
package com.telvotia.mobisales.xmlrpc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class XMLRPCDuplexCall
{

	private String method;

	private Object[] params;

	private XMLRPCDuplexCallBack callback;

	private XMLRPCClient client;
	private Handler handler;
	public boolean waitToComplete = false;

	public XMLRPCDuplexCall(String url, String method, final Object[] params, XMLRPCDuplexCallBack callback)
	{
		super();
		this.client = new XMLRPCClient(url);
		this.callback = callback;
		this.params = params;
		this.method = method;
		handler = new Handler(Looper.getMainLooper());
	}

	public void call()
	{
		Log.i("XMLRPCDUPLEX", "In Run");
		try
		{
			Object result = client.callEx(method, params);
			callback.callFinished(result);
		}
		catch (XMLRPCException e)
		{
			Log.e("XMLRPCDuplexCall.run", e.toString());
			Log.i("XMLRPCDUPLEX", "In call back Channel");
			// Failures reach the same callback as successes, so callFinished has to check whether
			// it received an XMLRPCException.
			callback.callFinished(e);
		}
	}
}
