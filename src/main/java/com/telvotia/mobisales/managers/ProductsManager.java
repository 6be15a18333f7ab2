/*
 * Keeps an in-memory catalogue of products, categories, category names and offers in one shared
 * instance. The catalogue is loaded from an XML-RPC server when the network is up, and otherwise
 * from files saved with Global. Each online load makes two calls: a search for every id of the
 * model, whose callback then reads the chosen fields for those ids, turns each returned map into
 * an entity and saves the list to file. init must run before the query methods, whose lists are
 * null until then.
 */
package com.telvotia.mobisales.managers;

import android.graphics.Bitmap;
import android.util.Log;

import com.telvotia.mobisales.app.MobiSalesApp;
import com.telvotia.mobisales.entities.CategoryNames;
import com.telvotia.mobisales.entities.ProductCategoryEntity;
import com.telvotia.mobisales.entities.ProductEntity;
import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.uitility.NetworkStatus;
import com.telvotia.mobisales.uitility.Prefs;
import com.telvotia.mobisales.xmlrpc.XMLRPCDuplexCall;
import com.telvotia.mobisales.xmlrpc.XMLRPCDuplexCallBack;
import com.telvotia.mobisales.xmlrpc.XMLRPCFault;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ProductsManager {

	private List<ProductEntity> orderList;
	private List<CategoryNames> categNameList;
	private List<ProductEntity> productsList;
	private List<ProductCategoryEntity> productCatList;
	private List<ProductEntity> offersList;
	public HashMap<Integer, Bitmap> productImage = new HashMap<Integer, Bitmap>();
	/**
	 * Created eagerly, so getInstance always returns the same object, and every caller shares its
	 * lists.
	 */
	public static final ProductsManager instance = new ProductsManager();

	public static ProductsManager getInstance() {
		return instance;
	}

	/**
	 * Order matters: createCategNameList reads productCatList, which only getProductsCategory
	 * assigns, so running it first would throw a NullPointerException.
	 */
	public synchronized void init() {
		orderList = new ArrayList<ProductEntity>();
		offersList = new ArrayList<ProductEntity>();
		categNameList = new ArrayList<CategoryNames>();
		getProducts();
		getProductsCategory();
		createCategNameList();
	}

	private synchronized void createCategNameList() {
		// With no categories, nothing is added and no file is written, so a listCategoryNames file
		// saved earlier stays as it was.
		if (productCatList.size() > 0) {
			for (ProductCategoryEntity pCateg : productCatList) {
				CategoryNames categoryNames = new CategoryNames(pCateg.id,
						pCateg.name);
				categNameList.add(categoryNames);
			}
			try {
				Global.writeList("listCategoryNames", categNameList);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void getProducts() {
		try {
			// A fresh list is assigned first, so the offline branch and the catch below always
			// fill a non-null, empty list.
			productsList = new ArrayList<ProductEntity>();
			if (NetworkStatus.isConnected()) {
				// Search returns the ids, which are then read with the needed fields
				XMLRPCDuplexCallBack callback = new XMLRPCDuplexCallBack() {
					@Override
					public void callFinished(Object result) {
						// These are the keys ProductEntity reads from the map returned for each
						// record.
						String[] fields = { "name", "list_price", "categ_id",
								"taxes_id", "image_small" };

						Vector<Object> params = new Vector<Object>();

						// Arguments for the server's execute method in the order it takes them:
						// database, user id, password, model, method, the ids returned by the
						// search, then the field list.
						params.add(Prefs.getKey(MobiSalesApp.getAppContext(),
								"DatabaseName"));
						params.add(Prefs.getKey_int(
								MobiSalesApp.getAppContext(),
								"UserId"));
						params.add(Prefs.getKey(MobiSalesApp.getAppContext(),
								"Password"));
						params.add("product.product");
						params.add("read");
						params.add(result);
						params.add(fields);

						// The server address from preferences, with "object" appended, is the
						// endpoint for both the search and the read calls.
						String url = Prefs.getKey(
								MobiSalesApp.getAppContext(),
								"ServerAddress")
								+ "object";

						XMLRPCDuplexCall call = new XMLRPCDuplexCall(url,
								"execute", params.toArray(),
								new XMLRPCDuplexCallBack() {
									public void callFinished(Object result) {
										if (result instanceof Exception) {
											Exception fault = (Exception) result;
											Log.e("GetProducts",
													"Error in getProducts : "
															+ fault);
											// call() runs this callback on getProducts' thread, so
											// this reaches its catch, which loads the saved list.
											throw new RuntimeException(fault);
										} else {
											// The read returns an array with one field map per id
											// that was passed in.
											Object[] resultlist = (Object[]) result;

											List<ProductEntity> list = new ArrayList<ProductEntity>();
											for (int i = 0; i < resultlist.length; i++) {
												@SuppressWarnings("unchecked")
												ProductEntity product = new ProductEntity(
														(Map<String, Object>) resultlist[i]);
												list.add(product);
											}
											// The products reach the in-memory list before the
											// file write, so a failed write still leaves them
											// usable for this session.
											productsList.addAll(list);
											try {
												Global.writeList(
														"listProduct",
														list);
											} catch (IOException e) {
												e.printStackTrace();
											}
											// Offers are derived only after productsList is
											// filled, because prepareOfferList scans it.
											prepareOfferList();
										}
									}
								});

						call.call();
					}
				};
				Vector<Object> queryVector = new Vector<Object>();
				Object[] searchQuery = { "id", "!=", -1 };// matches every record
				queryVector.addElement(searchQuery);

				Vector<Object> params = new Vector<Object>();
				params.add(Prefs.getKey(MobiSalesApp.getAppContext(),
						"DatabaseName"));
				params.add(Prefs.getKey_int(MobiSalesApp.getAppContext(),
						"UserId"));
				params.add(Prefs.getKey(MobiSalesApp.getAppContext(),
						"Password"));
				params.add("product.product");
				params.add("search");
				// The search domain is a list of conditions, here a single condition wrapped in a
				// vector.
				params.add(queryVector);

				String url = Prefs.getKey(MobiSalesApp.getAppContext(),
						"ServerAddress") + "object";

				XMLRPCDuplexCall call = new XMLRPCDuplexCall(url, "execute",
						params.toArray(), callback);

				call.call();
			} else {

				List<ProductEntity> listLocal = null;
				// Offline, the list saved by an earlier online load is used; a missing file gives
				// null, which is treated as an empty list.
				listLocal = (List<ProductEntity>) Global
						.readList("listProduct");
				if (listLocal == null)
					listLocal = new ArrayList<ProductEntity>();
				productsList.clear();
				productsList.addAll(listLocal);

			}
		} catch (Exception ex) {
			// Any failure, including the RuntimeException thrown from the read callback, falls
			// back to the saved list, the same way the offline branch does.
			ex.printStackTrace();
			try {
				List<ProductEntity> listLocal = null;
				listLocal = (List<ProductEntity>) Global
						.readList("listProduct");
				if (listLocal == null)
					listLocal = new ArrayList<ProductEntity>();
				productsList.clear();
				productsList.addAll(listLocal);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void getProductsCategory() {
		try {
			productCatList = new ArrayList<ProductCategoryEntity>();
			if (NetworkStatus.isConnected()) {
				XMLRPCDuplexCallBack callback = new XMLRPCDuplexCallBack() {
					@Override
					public void callFinished(Object result) {
						String[] fields = { "name" };

						Vector<Object> params = new Vector<Object>();

						params.add(Prefs.getKey(MobiSalesApp.getAppContext(),
								"DatabaseName"));
						params.add(Prefs.getKey_int(
								MobiSalesApp.getAppContext(),
								"UserId"));
						params.add(Prefs.getKey(MobiSalesApp.getAppContext(),
								"Password"));
						params.add("product.category");
						params.add("read");
						params.add(result);
						params.add(fields);

						String url = Prefs.getKey(
								MobiSalesApp.getAppContext(),
								"ServerAddress")
								+ "object";

						XMLRPCDuplexCall call = new XMLRPCDuplexCall(url,
								"execute", params.toArray(),
								new XMLRPCDuplexCallBack() {
									public void callFinished(Object result) {
										// On a fault nothing is added, so productCatList stays
										// empty and createCategNameList then writes no names.
										if (result instanceof XMLRPCFault) {
											XMLRPCFault fault = (XMLRPCFault) result;
											Log.e("GetCategoryProducts",
													"Error in geCategorytProducts : "
															+ fault.getFaultCode());
										} else {
											Object[] resultlist = (Object[]) result;
											List<ProductCategoryEntity> list = new ArrayList<ProductCategoryEntity>();
											for (int i = 0; i < resultlist.length; i++) {
												@SuppressWarnings("unchecked")
												ProductCategoryEntity category = new ProductCategoryEntity(
														(Map<String, Object>) resultlist[i]);
												list.add(category);
											}
											productCatList.addAll(list);
											try {
												Global.writeList(
														"listProductCategory",
														list);
											} catch (IOException e) {
												e.printStackTrace();
											}

										}
									}
								});

						call.call();
					}
				};
				Vector<Object> queryVector = new Vector<Object>();
				Object[] searchQuery = { "id", "!=", -1 };// matches every record
				queryVector.addElement(searchQuery);

				Vector<Object> params = new Vector<Object>();
				params.add(Prefs.getKey(MobiSalesApp.getAppContext(),
						"DatabaseName"));
				params.add(Prefs.getKey_int(MobiSalesApp.getAppContext(),
						"UserId"));
				params.add(Prefs.getKey(MobiSalesApp.getAppContext(),
						"Password"));
				params.add("product.category");
				params.add("search");
				params.add(queryVector);

				String url = Prefs.getKey(MobiSalesApp.getAppContext(),
						"ServerAddress") + "object";

				XMLRPCDuplexCall call = new XMLRPCDuplexCall(url, "execute",
						params.toArray(), callback);

				call.call();
			} else {

				List<ProductCategoryEntity> listLocal = null;
				listLocal = (List<ProductCategoryEntity>) Global
						.readList("listProductCategory");
				if (listLocal == null)
					listLocal = new ArrayList<ProductCategoryEntity>();
				productCatList.clear();
				productCatList.addAll(listLocal);
			}
		} catch (Exception ex) {
			// Falls back to the saved category list exactly as the offline branch does, without
			// printing the exception.
			try {
				List<ProductCategoryEntity> listLocal = null;
				listLocal = (List<ProductCategoryEntity>) Global
						.readList("listProductCategory");
				if (listLocal == null)
					listLocal = new ArrayList<ProductCategoryEntity>();
				productCatList.clear();
				productCatList.addAll(listLocal);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public List<ProductEntity> fetchMapedProduct(int id) {
		List<ProductEntity> list = new ArrayList<ProductEntity>();
		// Keeps the products whose categoryId equals id; for example, with categories [3, 5, 3]
		// and id 3, the first and third products are returned.
		for (int j = 0; j < productsList.size(); j++) {
			if (productsList.get(j).categoryId == (id)) {
				list.add(productsList.get(j));
			}
		}

		try {
			// The filtered list is saved under one fixed name, so each call replaces the list
			// saved for any earlier category.
			Global.writeList("listProductByCategory", list);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	public List<ProductEntity> fetchMapedOrderList() {
		List<ProductEntity> list = new ArrayList<ProductEntity>();
		List<ProductEntity> currentOrderList = new ArrayList<ProductEntity>();

		// Matches are grouped per order entry: list collects one entry's matches, is appended to
		// currentOrderList, and is then replaced by a new list for the next entry.
		for (int i = 0; i < orderList.size(); i++) {
			for (int j = 0; j < orderList.size(); j++) {
				if (orderList.get(i).categoryId == (productsList.get(j).categoryId)) {
					list.add(productsList.get(j));
				}
			}
			currentOrderList.addAll(list);
			list = new ArrayList<ProductEntity>();
		}

		return currentOrderList;
	}

	private void prepareOfferList() {
		// Appends the products flagged isOfferEnabled to offersList, which only init empties, then
		// saves the whole offers list.
		for (ProductEntity product : productsList) {
			if (product.isOfferEnabled) {
				offersList.add(product);
			}
		}
		try {
			Global.writeList("listOffers", offersList);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public List<ProductEntity> getAllProductItem() {
		// Returns the live list rather than a copy; a caller holding it keeps the old list after
		// getProducts assigns a new one.
		return this.productsList;
	}

	public ProductEntity getProductById(long id) {

		// A linear scan that returns the first product with a matching id, or null when none
		// matches.
		for (ProductEntity p : productsList) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}
}
