/*
 * Past order line read from the server, holding product id, name, quantity, unit price, unit and a
 * category id that callers set separately. getSerializable turns it back into a map for XML-RPC.
 * Unlike ErpSalesOrderLine, product_id arrives as an array whose element 0 is the id, and
 * product_uom is sent.
 */
package com.telvotia.mobisales.entities;

import com.telvotia.mobisales.xmlrpc.XMLRPCSerializable;

import java.io.Serializable;
import java.util.HashMap;

public class SalesOrderLineHistory implements XMLRPCSerializable, Serializable {

	Integer _order_id = 0;
	private String _name = "";
	Integer _product_id = 0;
	Integer _product_uom_qty = 1;
	float _price_unit = 1;
	Integer _product_uom = 1;
	Integer _categ_id = 0;
	String _type = "make_to_order";

	public Integer get_categ_id() {
		return _categ_id;
	}

	public void set_categ_id(Integer _categ_id) {
		this._categ_id = _categ_id;
	}

	public SalesOrderLineHistory() {
	}

	public SalesOrderLineHistory(Integer order_id, Integer product_id,
			Integer productQuantity, Float unitprice) {
		this();
		_order_id = order_id;
		_product_id = product_id;
		_product_uom_qty = productQuantity;
		_price_unit = unitprice;
	}

	/**
	 * A product_uom_qty of 4.0 becomes 4 after rounding. A missing product_id key gives null,
	 * which passes the Boolean check and then throws NullPointerException at obj[0]. The category
	 * id is not read from the map and stays 0.
	 */
	public SalesOrderLineHistory(HashMap<String, Object> sales_order_line) {
		this();

		if (sales_order_line.containsKey("order_id"))
			_order_id = (Integer) sales_order_line.get("order_id");

		if (sales_order_line.containsKey("name"))
			_name = sales_order_line.get("name").toString();

		if (!(sales_order_line.get("product_id") instanceof Boolean)) {
			Object obj[] = (Object[]) sales_order_line.get("product_id");
			_product_id = (Integer) obj[0];
		}

		if (sales_order_line.containsKey("product_uom_qty"))
			_product_uom_qty = (int) Math
					.round((Double) sales_order_line.get("product_uom_qty"));

		if (sales_order_line.containsKey("price_unit"))
			_price_unit = ((Double) sales_order_line.get("price_unit"))
					.floatValue();

	}

	public void setOrderId(Object id) {
		_order_id = (Integer) id;
	}

	public void setProductId(Integer id) {
		_product_id = id;
	}

	public Integer getProductId() {
		return _product_id;
	}

	/**
	 * _categ_id and _type are not sent. No method here changes product_uom, so it goes out as 1
	 * unless other package code sets the field.
	 */
	public Object getSerializable() {

		HashMap<String, Object> sales_order_line = new HashMap<String, Object>();

		sales_order_line.put("order_id", _order_id);
		sales_order_line.put("name", _name);
		sales_order_line.put("product_id", _product_id);
		sales_order_line.put("product_uom_qty", _product_uom_qty);
		sales_order_line.put("product_uom", _product_uom);
		sales_order_line.put("price_unit", _price_unit);
		return sales_order_line;
	}

	public String getProductName() {
		return _name;
	}

	public void setProductName(Object name) {
		_name = (String) name;
	}

	public void setProductQty(Integer Qty) {
		_product_uom_qty = Qty;
	}

	public void setUnitPrice(Float price) {
		_price_unit = price;
	}

	public Integer getProductQty() {
		return _product_uom_qty;
	}

	public Float getUnitPrice() {
		return _price_unit;
	}
}
