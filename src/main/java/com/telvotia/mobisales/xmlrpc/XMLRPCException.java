/*
 * Wraps a failure either as a message or as the underlying exception, which becomes the cause.
 */
package com.telvotia.mobisales.xmlrpc;

/**
 * A failed XML-RPC call: the request could not be sent, or the reply could not be read.
 */
public class XMLRPCException extends Exception {

	public XMLRPCException(String message) {
		super(message);
	}

	public XMLRPCException(Throwable cause) {
		super(cause);
	}
}
