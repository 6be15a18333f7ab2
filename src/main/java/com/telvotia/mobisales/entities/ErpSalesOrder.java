/*
 * Holds one sales order and its lines, and getSerializable turns it into the key map sent over
 * XML-RPC. The no-arg constructor fills in defaults: shop 1, pricelist 1, partner 0, state "draft"
 * and today's date as MM/dd/yyyy. The public constructors start from those defaults and then
 * overwrite fields, either from a server HashMap or from a partner id, date and name. setPartnerId
 * and the partner constructor keep the order, invoice and shipping partner ids equal to the
 * partner id. setSalesOrderId pushes the order id down into every line held.
 */
package com.telvotia.mobisales.entities;

import android.annotation.SuppressLint;

import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.xmlrpc.XMLRPCSerializable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

@SuppressLint("UseValueOf")
public class ErpSalesOrder implements XMLRPCSerializable, Serializable {

	Object _shop_id;
	Object _date_order;
	Object _order_line;
	Object _name;
	Object _partner_id;
	Object _partner_order_id;
	Object _partner_invoice_id;
	Object _partner_shipping_id;
	Object _pricelist_id;
	Object _invoice_quantity;
	/**
	 * The no-arg constructor replaces "prepaid" with "manual", so only the package-private
	 * constructor that skips this() keeps "prepaid".
	 */
	String _order_policy = "prepaid";
	Object _picking_policy;
	Vector<ErpSalesOrderLine> sales_order_line;
	Object _sales_order_id;
	Object _partner_mobile;
	Object _partner_city;
	Object _partner_email;
	Object _partner_name;
	Object _state;
	/**
	 * Both amounts pass through Global.formatDoubleValue when set and again when read.
	 */
	Double _amountTax;
	Double _amountTotal;
	Integer _random_id;
	Boolean _placed = true;

	public Double get_amountTax() {
		return Global.formatDoubleValue(_amountTax);
	}

	public void set_amountTax(Double _amountTax) {
		this._amountTax = Global.formatDoubleValue(_amountTax);
	}

	public Integer get_random_id() {
		return _random_id;
	}

	public void set_random_id(Integer _random_id) {
		this._random_id = _random_id;
	}

	public Boolean get_placed() {
		return _placed;
	}

	public void set_placed(Boolean _placed) {
		this._placed = _placed;
	}

	@SuppressLint("UseValueOf")
	public ErpSalesOrder() {
		_picking_policy = "direct";
		_order_policy = "manual";

		Date today = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		_date_order = sdf.format(today);
		_shop_id = new Integer(1);
		_partner_id = new Integer(0);
		_pricelist_id = new Integer(1);
		// The chained assignment makes all three partner ids refer to the same Integer 0 as
		// _partner_id.
		_partner_shipping_id = _partner_invoice_id = _partner_order_id = _partner_id;
		_invoice_quantity = "order";
		_name = "";
		_sales_order_id = new Integer(0);
		_state = "draft";
		_partner_name = "";
		_partner_mobile = "";
		_partner_email = "";
		_partner_city = "";
		sales_order_line = new Vector<ErpSalesOrderLine>();

	}

	/**
	 * Does not call this(), so only these four fields and the field initialisers are set; picking
	 * policy, shop and the line Vector stay null.
	 */
	ErpSalesOrder(Integer sales_id, Integer partner_id, Date order_date,
			String state) {
		_sales_order_id = sales_id;
		_partner_id = partner_id;
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		_date_order = sdf.format(order_date);
		_state = state;
	}

	/**
	 * A key missing from the map keeps the default from this(). Id keys are cast straight to
	 * Integer and amount_total to Double, so another type raises ClassCastException. Text keys go
	 * through toString, so a null value there raises NullPointerException. A partner_id key alone
	 * does not change the three linked partner ids; they stay 0 unless their own keys are present.
	 */
	public ErpSalesOrder(HashMap<String, Object> SalesDetail) {
		this();

		if (SalesDetail.containsKey("picking_policy"))
			_picking_policy = SalesDetail.get("picking_policy").toString();

		if (SalesDetail.containsKey("order_policy"))
			_order_policy = SalesDetail.get("order_policy").toString();

		if (SalesDetail.containsKey("date_order"))
			_date_order = SalesDetail.get("date_order").toString();

		if (SalesDetail.containsKey("shop_id"))
			_shop_id = (Integer) SalesDetail.get("shop_id");

		if (SalesDetail.containsKey("partner_id"))
			_partner_id = (Integer) SalesDetail.get("partner_id");

		if (SalesDetail.containsKey("partner_order_id"))
			_partner_order_id = (Integer) SalesDetail.get("partner_order_id");

		if (SalesDetail.containsKey("partner_invoice_id"))
			_partner_invoice_id = (Integer) SalesDetail
					.get("partner_invoice_id");

		if (SalesDetail.containsKey("partner_shipping_id"))
			_partner_shipping_id = (Integer) SalesDetail
					.get("partner_shipping_id");

		if (SalesDetail.containsKey("name"))
			_name = SalesDetail.get("name").toString();

		if (SalesDetail.containsKey("pricelist_id"))
			_pricelist_id = (Integer) SalesDetail.get("pricelist_id");

		if (SalesDetail.containsKey("invoice_quantity"))
			_invoice_quantity = SalesDetail.get("invoice_quantity").toString();

		if (SalesDetail.containsKey("state"))
			_state = SalesDetail.get("state").toString();

		if (SalesDetail.containsKey("amount_total"))
			_amountTotal = (Double) SalesDetail.get("amount_total");
	}

	/**
	 * Example: partner 7 with name "SO1" gives 7 for the partner id and its three copies, the date
	 * formatted as MM/dd/yyyy, and every other field left at the no-arg defaults.
	 */
	public ErpSalesOrder(Integer partner_id, Date order_date,
			String sales_name) {
		this();
		_partner_id = partner_id;
		_partner_shipping_id = _partner_invoice_id = _partner_order_id = _partner_id;

		_name = sales_name;
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		_date_order = sdf.format(order_date);

	}

	ErpSalesOrder(Integer partner_id, Date order_date, String sales_name,
			String state) {
		// Chains through the three-argument constructor, so the no-arg defaults and the partner
		// copies are in place before the state is overwritten.
		this(partner_id, order_date, sales_name);
		_state = state;
	}

	/**
	 * Only lines already in the Vector get the new id; a line added later keeps whatever order id
	 * it had.
	 */
	public void setSalesOrderId(Integer sales_order_id) {
		_sales_order_id = sales_order_id;

		for (int i = 0; i < sales_order_line.size(); i++) {
			sales_order_line.get(i).setOrderId(_sales_order_id);
		}
	}

	/**
	 * Takes any Object and puts it in all four partner fields, while set_partner_id changes only
	 * _partner_id.
	 */
	public void setPartnerId(Object object) {

		_partner_id = object;
		_partner_shipping_id = _partner_invoice_id = _partner_order_id = _partner_id;
	}

	public Object get_order_line() {
		return _order_line;
	}

	/**
	 * Keeps only element 0 of the array, so an empty array throws ArrayIndexOutOfBoundsException.
	 */
	public void set_order_line(Object[] _order_line) {
		this._order_line = _order_line[0];
	}

	public Object get_partner_id() {
		return _partner_id;
	}

	public void set_partner_id(Object _partner_id) {
		this._partner_id = _partner_id;
	}

	public Object getSalesOrderId() {
		return _sales_order_id;
	}

	public Object getOrderName() {
		return _name;
	}

	public String getOrderDate() {

		String dateOrder = null;

		try {
			if (_date_order instanceof java.util.Date) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
				Date date = dateFormat.parse((String) _date_order);
				SimpleDateFormat dateFormat1 = new SimpleDateFormat(
						"MM/dd/yyyy");
				dateOrder = dateFormat1.format(date);
			} else {
				// Every constructor stores a String here, and this branch returns it unchanged;
				// after a ParseException the result stays null.
				dateOrder = (String) _date_order;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return dateOrder;
	}

	Object getPartnerId() {
		return _partner_id;
	}

	Object getOrderStatus() {
		return _state;
	}

	public void addSalesOrderLine(ErpSalesOrderLine order_line) {
		sales_order_line.add(order_line);
	}

	/**
	 * Returns false and leaves the lines unchanged when the index is outside 0 to size-1.
	 */
	public boolean removeSalesOrderLine(int index) {

		if (index < sales_order_line.size() && index >= 0) {
			sales_order_line.remove(index);
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Returns the live Vector itself, so a caller's changes alter this order's lines.
	 */
	public Vector<ErpSalesOrderLine> getSalesOrderLine() {
		return sales_order_line;
	}

	public void setState(String state) {
		_state = state;
	}

	/**
	 * The stored form is whatever Global.convertIndianDateToString produces, while the
	 * constructors write MM/dd/yyyy.
	 */
	public void setOrderDate(Date order_date) {
		_date_order = Global.convertIndianDateToString(order_date);
	}

	public void setPartnerMobile(String mobileNumber) {
		_partner_mobile = mobileNumber;
	}

	public Object getPartnerMobile() {
		return _partner_mobile;
	}

	public void setPartnerCity(String city) {
		_partner_city = city;
	}

	public Object getPartnerCity() {
		return _partner_city;
	}

	public void setPartnerEmail(String email) {
		_partner_email = email;
	}

	public Object getPartnerEmail() {
		return _partner_email;
	}

	public void setPartnerName(String name) {
		_partner_name = name;
	}

	public Object getPartnerName() {
		return _partner_name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getName() {
		return (String) _name;
	}

	public void setAmountTotal(Double amountTotal) {
		_amountTotal = Global.formatDoubleValue(amountTotal);
	}

	public Double getAmountTotal() {
		return Global.formatDoubleValue(_amountTotal);
	}

	/**
	 * Builds the map sent to the server. currency_id is fixed at 1. order_line carries only the
	 * first line object, which is itself XMLRPCSerializable. Mobile, city, email, partner name,
	 * tax and total are left out. The order must hold at least one line, because get(0) on an
	 * empty Vector throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public Object getSerializable() {

		HashMap<String, Object> order_detail = new HashMap<String, Object>();

		order_detail.put("picking_policy", _picking_policy);
		order_detail.put("order_policy", _order_policy);
		order_detail.put("shop_id", _shop_id);

		order_detail.put("date_order", _date_order);
		order_detail.put("partner_id", _partner_id);
		order_detail.put("pricelist_id", _pricelist_id);

		order_detail.put("partner_invoice_id", _partner_id);
		order_detail.put("name", _name);
		order_detail.put("partner_shipping_id", _partner_id);

		order_detail.put("invoice_quantity", _invoice_quantity);
		order_detail.put("state", _state);

		order_detail.put("order_line", sales_order_line.get(0));

		order_detail.put("currency_id", new Integer(1));

		return order_detail;
	}
}
