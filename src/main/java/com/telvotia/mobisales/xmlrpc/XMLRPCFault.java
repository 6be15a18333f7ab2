/*
 * Being an XMLRPCException, a fault reaches callers through the same catch. faultCode is 0 when
 * the reply gave no Integer code.
 */
package com.telvotia.mobisales.xmlrpc;

/**
 * A fault reply from the server. getMessage gives the fault string.
 */
public class XMLRPCFault extends XMLRPCException {

	private final String faultString;
	private final int faultCode;

	public XMLRPCFault(String faultString, int faultCode) {
		super(faultString);
		this.faultString = faultString;
		this.faultCode = faultCode;
	}

	public String getFaultString() {
		return faultString;
	}

	public int getFaultCode() {
		return faultCode;
	}
}
