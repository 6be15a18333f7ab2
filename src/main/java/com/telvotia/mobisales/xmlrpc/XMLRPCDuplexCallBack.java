/*
 * Receives an XML-RPC call's outcome: its result or the thrown XMLRPCException.
 */
package com.telvotia.mobisales.xmlrpc;

public interface XMLRPCDuplexCallBack
{
	public void callFinished(Object result);
}
