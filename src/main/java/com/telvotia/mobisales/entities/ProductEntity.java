/*
 * Product record built from a server map, with price, weight, quantity and offer fields that
 * callers set while building an order. The image is not held in the object: setImage_medium
 * decodes the string into a Bitmap and stores it in ProductsManager's shared productImage map
 * under the product id, and getImage_medium reads it back from there. So the id must be set before
 * the image. myPrice follows whichever of setListprice or setRetailerPrice was called last.
 */
package com.telvotia.mobisales.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telvotia.mobisales.managers.ProductsManager;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ProductEntity implements Serializable , Cloneable {

	public int id;
	public String name;
	public float listprice = 0;
	public int categoryId;
	public String categoryName;
	public String notes = "";
	public float kg;
	public float totalKg;
	private int quantiy = 0;
	public int displayPrcie;
	private float amount = 0;
	public float totalAmount = 0;
	public float retailerPrice = 0;
	public Boolean isOfferEnabled = false;
	public int offerOrderedQuantity = 0;
	public int offerFreeQuantity = 0;
	private List<ErpTaxes> all_tax;
	private Object[] _taxes = null;
	private float myPrice;
	
	@Override
	public ProductEntity clone() {
		ProductEntity entity = null;
		try {
			entity = (ProductEntity) super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return entity;
	}
	
	public float getKg() {
		return kg;
	}

	public void setKg(float kg) {
		this.kg = kg;
	}

	public float getMyPrice() {
		return myPrice;
	}

	public void setMyPrice(float myPrice) {
		this.myPrice = myPrice;
	}

	/**
	 * Each field is read only when its value is not a Boolean. categ_id arrives as an array whose
	 * element 0 is the category id, and list_price arrives as a Double narrowed to float. A
	 * missing id, list_price, categ_id or image_small key gives null, which passes the Boolean
	 * check and then throws NullPointerException.
	 */
	public ProductEntity(Map<String, Object> productDetail) {

		if (!(productDetail.get("id") instanceof Boolean))
			id = (int) productDetail.get("id");

		if (!(productDetail.get("name") instanceof Boolean))
			name = (String) productDetail.get("name");

		if (!(productDetail.get("list_price") instanceof Boolean))
			listprice = ((Double) productDetail.get("list_price")).floatValue();

		if (!(productDetail.get("categ_id") instanceof Boolean)) {
			Object obj[] = (Object[]) productDetail.get("categ_id");
			categoryId = (Integer) obj[0];
		}
		if (!(productDetail.get("taxes_id") instanceof Boolean)) {
			Object taxesArray[] = (Object[]) productDetail.get("taxes_id");
			set_taxes(taxesArray);
		}
		if (!(productDetail.get("image_small") instanceof Boolean))
			setImage_medium(productDetail.get("image_small").toString());
	}

	public Object[] get_taxes() {
		return _taxes;
	}

	public void set_taxes(Object[] _taxes) {
		this._taxes = _taxes;
	}

	public float getRetailerPrice() {
		return retailerPrice;
	}

	/**
	 * Also sets myPrice, so myPrice tracks whichever of this and setListprice ran last.
	 */
	public void setRetailerPrice(float retailerPrice) {
		this.retailerPrice = retailerPrice;
		this.myPrice = retailerPrice;
	}

	public Boolean getIsOfferEnabled() {
		return isOfferEnabled;
	}

	public void setIsOfferEnabled(Boolean isOfferEnabled) {
		this.isOfferEnabled = isOfferEnabled;
	}

	public int getOfferOrderedQuantity() {
		return offerOrderedQuantity;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setOfferOrderedQuantity(int offerOrderedQuantity) {
		this.offerOrderedQuantity = offerOrderedQuantity;
	}

	public int getOfferFreeQuantity() {
		return offerFreeQuantity;
	}

	public void setOfferFreeQuantity(int offerFreeQuantity) {
		this.offerFreeQuantity = offerFreeQuantity;
	}

	public int getQuantiy() {
		return quantiy;
	}

	public void setQuantiy(int quantiy) {
		this.quantiy = quantiy;
	}
	
	public int getDisplayPrcie() {
		return displayPrcie;
	}

	public void setDisplayPrcie(int displayPrcie) {
		this.displayPrcie = displayPrcie;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public float getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(float totalAmount) {
		this.totalAmount = totalAmount;
	}

	public float getTotalKg() {
		return totalKg;
	}

	public void setTotalKg(float totalKg) {
		this.totalKg = totalKg;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getListprice() {
		return listprice;
	}

	public void setListprice(float listprice) {
		this.listprice = listprice;
		this.myPrice = listprice;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/**
	 * Returns null when no image has been stored for this id.
	 */
	public Bitmap getImage_medium() {
		return ProductsManager.getInstance().productImage.get(id);
	}

	public void setImage_medium(String image_small) {

		// A null or empty string stores nothing and leaves any earlier image for this id in place.
		if (!"".equals(image_small) && image_small != null) {
			Bitmap img;
			img = BitmapFactory.decodeByteArray(
					CustomerEntity.StringToBitMapByte(image_small), 0,
					CustomerEntity.StringToBitMapByte(image_small).length);
			// The map is keyed by id, so a later product with the same id overwrites this image.
			ProductsManager.getInstance().productImage.put(id, img);
		}

	}
}
