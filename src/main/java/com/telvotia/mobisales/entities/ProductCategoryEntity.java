/*
 * Category record holding its products, its past order lines and a total weight. It is either
 * built empty by the no-arg constructor or filled from a server map.
 */
package com.telvotia.mobisales.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ProductCategoryEntity implements Serializable {
    public int id;
    public String name;
    public int cart;
    public List<ProductEntity> productList;
    public Vector<SalesOrderLineHistory> orderLines;

    public double getTotalKg() {
        return totalKg;
    }

    public void setTotalKg(double totalKg) {
        this.totalKg = totalKg;
    }

    public double totalKg;

    public ProductCategoryEntity() {
        productList = new ArrayList<ProductEntity>();
        orderLines = new Vector<SalesOrderLineHistory>();
    }

    /**
     * An id or name whose value is a Boolean leaves that field unset. A missing id key gives null,
     * which fails when unboxed to int. productList and orderLines are not created here, so both
     * stay null.
     */
    public ProductCategoryEntity(Map<String, Object> mappedResult) {
        if (!(mappedResult.get("id") instanceof Boolean))
            id = (int) mappedResult.get("id");

        if (!(mappedResult.get("name") instanceof Boolean))
            name = (String) mappedResult.get("name");
    }

}
