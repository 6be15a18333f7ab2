/*
 * Although this class extends Thread, the request runs inside the constructor on the constructing
 * thread. The callback fires before the constructor returns, and the constructor never calls
 * start().
 */
package com.telvotia.mobisales.xmlrpc;

import android.os.Handler;

public class XMLRPCDuplexCall2 extends Thread
{

	private String method;

	private Object[] params;

	private XMLRPCDuplexCallBack callback;

	private Handler handler;
	private XMLRPCClient client;
	public boolean waitToComplete = false;

	public XMLRPCDuplexCall2(String url, String method, final Object[] params, XMLRPCDuplexCallBack callback) {
		super();
		this.client = new XMLRPCClient(url);
		this.callback = callback;
		this.params = params;
		this.method = method;
		call();
	}

	/**
	 * Returns the call result, or null when it failed; the constructor discards this value.
	 */
	private Object call() 
	{
		Object result = null;
		try 
		{
			result = client.callEx(method,params);
			callback.callFinished(result);
		} 
		catch (XMLRPCException e) 
		{
			// On failure the callback gets the exception, as in XMLRPCDuplexCall, and null is
			// returned.
			e.printStackTrace();
			callback.callFinished(e);
		}
		return result;
	}
}
