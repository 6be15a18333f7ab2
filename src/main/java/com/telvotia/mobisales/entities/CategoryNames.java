/*
 * Serializable id and name pair; the constructor sets both public fields once.
 */
package com.telvotia.mobisales.entities;

import java.io.Serializable;

/**
 * A product category's id and name, cached as listCategoryNames.
 */
public class CategoryNames implements Serializable {
	public int id;
	public String name;

	public CategoryNames(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
