/*
 * Serializable tax record filled through setters. Only id and amount have getters, so name and
 * active are written here but cannot be read from outside.
 */
package com.telvotia.mobisales.entities;

import java.io.Serializable;

/**
 * One account.tax record, cached as listTax.
 */
public class ErpTaxes implements Serializable {
	private int id;
	private String name;
	private double amount;
	private boolean active;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
