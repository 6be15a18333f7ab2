/*
 * Field-only holder with no behaviour; isRetailer is a boxed Boolean, so it can be left null.
 */
package com.telvotia.mobisales.entities;

/**
 * A new customer as typed in the add-customer dialog, sent as a res.partner create.
 */
public class ErpCustomer {
	public String name;
	public String contact_person_name;
	public String address;
	public String area;
	public String mobile;
	public String email;
	public Boolean isRetailer;
}
