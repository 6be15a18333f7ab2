/*
 * Gson target for a response whose JSON array under the key "master" becomes a list of
 * CustomerEntity, which can be read through the public field or the getter.
 */
package com.telvotia.mobisales.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class CustomerResponse implements Serializable {

	@SerializedName("master")
	public List<CustomerEntity> entity;

	public List<CustomerEntity> getEntity() {
		return entity;
	}

	public void setEntity(List<CustomerEntity> entity) {
		this.entity = entity;
	}

}
