/*
 * Declares a single method, getSerializable, through which an implementing type returns an
 * arbitrary Object.
 */
package com.telvotia.mobisales.xmlrpc;

public interface XMLRPCSerializable
{
    Object getSerializable();
}
