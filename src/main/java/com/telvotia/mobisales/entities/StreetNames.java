/*
 * Plain id and name pair; unlike CategoryNames it is not Serializable.
 */
package com.telvotia.mobisales.entities;

/**
 * A customer's id and city, for the city filters.
 */
public class StreetNames {
	public int id;
	public String name;

	public StreetNames(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
