/*
 * Runs an XML-RPC request on a background thread that call() starts. It then posts either the
 * result or the XMLRPCException to a Handler tied to the constructing thread, so the callback runs
 * on that thread rather than the worker.
 */
package com.telvotia.mobisales.xmlrpc;

import android.os.Handler;
import android.util.Log;

public class XMLRPCDuplexCallLogin extends Thread
{

	private String method;

	private Object[] params;

	private XMLRPCDuplexCallBack callback;

	private XMLRPCClient client;
	private Handler handler;
	public boolean waitToComplete = false;

	public XMLRPCDuplexCallLogin(String url, String method, final Object[] params, XMLRPCDuplexCallBack callback)
	{
		super();
		this.client = new XMLRPCClient(url);
		this.callback = callback;
		this.params = params;
		this.method = method;
		// new Handler() binds to the current thread's Looper and throws if that thread has none,
		// so the constructor needs a Looper thread.
		handler = new Handler();
	}

	public void call()
	{
		// A Thread can start only once, so a second call() on the same instance throws
		// IllegalThreadStateException.
		start();
	}

	@Override
	public void run()
	{
		Log.i("XMLRPCDUPLEX", "In Run");
		try
		{
			final Object result = client.callEx(method, params);
			handler.post(new Runnable()
			{
				public void run()
				{
					Log.i("XMLRPCDUPLEX", "In call back Channel");
					callback.callFinished(result);
				}
			});
		}
		catch (XMLRPCException e)
		{
			Log.i("XMLRPCDuplexCall.run", e.toString());
			final XMLRPCException error = e;
			handler.post(new Runnable()
			{
				public void run()
				{
					Log.i("XMLRPCDUPLEX", "In call back Channel");
					callback.callFinished(error);
					Log.i("Call end","END");
				}
			});
		}
	}
}
