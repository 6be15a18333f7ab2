/*
 * Carries one customer as Gson fills it from the server's field names. The picture arrives as
 * Base64 text in image_medium. setImage_medium must run before getImage_medium, because the
 * decoded bitmap is kept in the CustomerManager singleton keyed by id, not on the entity.
 */
package com.telvotia.mobisales.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;
import com.telvotia.mobisales.managers.CustomerManager;

import java.io.Serializable;

/**
 * Gson target for one res.partner read. The server sends false for an empty value, which arrives
 * in a String field as "false".
 */
public class CustomerEntity implements Serializable {

	public int id;
	@SerializedName("display_name")
	public String displayName;
	@SerializedName("contact_address")
	public String address;
	public String mobile;
	public String email;
	public String city;
	@SerializedName("x_isRetailer")
	public boolean isRetailer;
	public String image_medium;

	public int getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean getIsRetailer() {
		return isRetailer;
	}

	/**
	 * The bitmap lives in the CustomerManager cache under this id.
	 */
	public Bitmap getImage_medium() {
		return CustomerManager.getInstance().customerImage.get(id);
	}

	/**
	 * Decodes image_medium into the cache. An empty value (null, "" or "false") leaves it as is.
	 */
	public void setImage_medium() {
		// For example, image_medium "false" skips decoding, so an earlier bitmap for the same id
		// stays in the cache.
		if (image_medium != null && !"".equals(image_medium) && !"false".equals(image_medium)) {
			byte[] bytes = StringToBitMapByte(image_medium);
			CustomerManager.getInstance().customerImage.put(id,
					BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
		}
	}

	/**
	 * Decodes with Base64.DEFAULT; text that is not valid Base64 throws IllegalArgumentException.
	 */
	public static byte[] StringToBitMapByte(String encoded) {
		return Base64.decode(encoded, Base64.DEFAULT);
	}
}
