/*
 * One order line with order id, product id, name, quantity, unit price and optional taxes, which
 * getSerializable turns into a HashMap for XML-RPC. It is built either from explicit values or
 * from a server map, where the quantity arrives as a Double and is rounded to a whole number.
 * ErpSalesOrder.setSalesOrderId rewrites the order id of each line it holds.
 */
package com.telvotia.mobisales.entities;

import com.telvotia.mobisales.xmlrpc.XMLRPCSerializable;

import java.io.Serializable;
import java.util.HashMap;

public class ErpSalesOrderLine implements XMLRPCSerializable, Serializable {

    Integer _order_id = 0;
    String _name = "";
    Integer _product_id = 0;
    /**
     * Quantity and unit price default to 1 and the order and product ids to 0 when no value is
     * given.
     */
    Integer _product_uom_qty = 1;
    float _price_unit = 1;
    String _type = "make_to_order";
    Integer _product_uom;
    Object[] _taxes;
    Integer _order_line_id;

    public Integer get_order_line_id() {
        return _order_line_id;
    }

    public void set_order_line_id(Integer _order_line_id) {
        this._order_line_id = _order_line_id;
    }

    public ErpSalesOrderLine() {
    }

    /**
     * unitprice is unboxed into a float, so a null Float throws NullPointerException.
     */
    public ErpSalesOrderLine(Integer order_id, String name, Integer product_id, Integer productQuantity, Float unitprice) {
        this();
        _order_id = order_id;
        _product_id = product_id;
        _product_uom_qty = productQuantity;
        _price_unit = unitprice;
        _name = name;
    }

    /**
     * Missing keys keep the defaults. Math.round turns a product_uom_qty of 2.5 into 3 and 2.4
     * into 2. price_unit is narrowed from Double to float.
     */
    public ErpSalesOrderLine(HashMap<String, Object> sales_order_line) {
        this();

        if (sales_order_line.containsKey("order_id"))
            _order_id = (Integer) sales_order_line.get("order_id");

        if (sales_order_line.containsKey("name"))
            _name = sales_order_line.get("name").toString();

        if (sales_order_line.containsKey("product_id"))
            _product_id = (Integer) sales_order_line.get("product_id");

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
     * tax_id is added only when setTaxes stored a non-null array; _product_uom, _type and
     * _order_line_id are never sent.
     */
    public Object getSerializable() {

        HashMap<String, Object> sales_order_line = new HashMap<String, Object>();

        sales_order_line.put("order_id", _order_id);
        sales_order_line.put("name", _name);
        sales_order_line.put("product_id", _product_id);
        sales_order_line.put("product_uom_qty", _product_uom_qty);
        sales_order_line.put("price_unit", _price_unit);

        if (_taxes != null) {
            sales_order_line.put("tax_id", _taxes);
        }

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

    /**
     * Boxes the float into a Float on each call.
     */
    public Float getUnitPrice() {
        return _price_unit;
    }

    public void setTaxes(Object[] objects) {
        _taxes = objects;
    }
}
