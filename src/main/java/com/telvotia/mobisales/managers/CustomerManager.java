/*
 * Loads the company partners from an XML-RPC server into an in-memory list and caches that list in
 * a local file. The disk copy is used instead whenever the device is offline or any step of the
 * remote load throws. Loading is two chained calls: a res.partner search returns matching ids, and
 * its callback issues a read of those ids, whose result becomes CustomerEntity objects.
 * addCustomer creates a partner remotely and then reloads the whole list. The lookup methods only
 * scan the list held in memory, so they find nothing until a load has run.
 */
package com.telvotia.mobisales.managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.telvotia.mobisales.R;
import com.telvotia.mobisales.app.MobiSalesApp;
import com.telvotia.mobisales.entities.CustomerEntity;
import com.telvotia.mobisales.entities.CustomerResponse;
import com.telvotia.mobisales.entities.ErpCustomer;
import com.telvotia.mobisales.entities.StreetNames;
import com.telvotia.mobisales.uitility.CustomToast;
import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.uitility.NetworkStatus;
import com.telvotia.mobisales.uitility.Prefs;
import com.telvotia.mobisales.xmlrpc.XMLRPCDuplexCall;
import com.telvotia.mobisales.xmlrpc.XMLRPCDuplexCallBack;
import com.telvotia.mobisales.xmlrpc.XMLRPCException;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.codehaus.jackson.map.ObjectMapper;

public class CustomerManager {

	/**
	 * Starts at -1 and changes only through setCurrent_customer_id; no lookup in this class reads
	 * it.
	 */
	private int current_customer_id = -1;
	public static final CustomerManager instance = new CustomerManager();
	/**
	 * Null until the first load, then replaced by a fresh list at the start of every getCustomers
	 * call, so a reference taken earlier from getCustomersList keeps the old contents.
	 */
	private List<CustomerEntity> customerlist;
	/**
	 * Set by addCustomer and used by its callbacks, which cast it to Activity to post toasts on
	 * the UI thread, so the caller must pass an Activity.
	 */
	Context mContext;
	
	public int getCurrentCustomerId(){
		return this.current_customer_id;
	}
	
	public void setCurrent_customer_id(int _customer_id)
	{
		this.current_customer_id = _customer_id;
	}

	public static CustomerManager getInstance()
	{
		return instance;
	}

	public HashMap<Integer, Bitmap> customerImage = new HashMap<Integer, Bitmap>();

	public synchronized void init(){
		getCustomers();
	}



	/**
	 * Every path ends with customerlist filled, either from the server or from the cached file.
	 * Being synchronized together with init, a second load waits for the one in progress.
	 */
	public synchronized void getCustomers() {
		Log.d("Home", "1. getCustomer");
		customerlist = new ArrayList<CustomerEntity>();

		
			try {
				if(NetworkStatus.isConnected()){

					// Searches the company partner ids, then reads their details
					XMLRPCDuplexCallBack callback = new XMLRPCDuplexCallBack() {

						public void callFinished(Object result) {
							if (result instanceof Exception) {
								Log.d("Home", "2. Exception in result of getCustomer");
								// call() runs this callback on getCustomers' thread, so this reaches
								// its catch, which loads the local copy.
								throw new RuntimeException((Exception) result);
							} else {
								Log.d("Home", "3. result of getCustomer");
								String[] fields = new String[] { "display_name", "contact_address", "mobile", "email", "x_isRetailer", "city", "image_medium"};
								Vector<Object> params = new Vector<Object>();
								// Argument order is database, user id, password, model, method,
								// then the method's arguments, as execute takes them; the key
								// names match those ApplicationManager stores.
								params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "DatabaseName"));
								params.add(Prefs.getKey_int(MobiSalesApp
										.getAppContext(), "UserId"));
								params.add(Prefs.getKey(MobiSalesApp
										.getAppContext(), "Password"));
								params.add("res.partner");
								params.add("read");
								// The id list returned by the search, passed on unchanged so read
								// returns one record per id.
								params.add(result);
								params.add(fields);

								// The stored server address is joined to "object" with no
								// separator added, so it must already end with one.
								String address = Prefs.getKey(MobiSalesApp
										.getAppContext(), "ServerAddress")
										+ "object";

								XMLRPCDuplexCall call = new XMLRPCDuplexCall(
										address, "execute", params.toArray(),
										new XMLRPCDuplexCallBack() {
											@Override
											public void callFinished(
													Object result) {
												if (result instanceof Exception) {
													Exception e = (Exception) result;
													Log.d("Home", "4. Exception result of getCustomer"); 
													throw new RuntimeException(e);
												} else {
													Log.d("Home", "5. result of getCustomer");
													Gson gson = new Gson();
													String jsonResult = null;
													try {
														// Jackson turns the raw XML-RPC maps and arrays into
														// JSON text so Gson can bind them to entity classes.
														jsonResult = new ObjectMapper().writeValueAsString(result);
													} catch (Exception e) {
														e.printStackTrace();
													}

													// Wrapping gives Gson an object to bind into
													// CustomerResponse, e.g. [{...},{...}] becomes
													// {"master":[{...},{...}]}.
													String myCustom_JSONResponse = "{\"master\":" + jsonResult + "}";



													CustomerResponse mCustomerResponse = gson
													.fromJson(
															myCustom_JSONResponse,
															CustomerResponse.class);
													Log.d("Home", "6. setting customer list");
													// Appends to the list created at the top of
													// getCustomers, which is still empty at this point
													// in a single run.
													customerlist.addAll(mCustomerResponse
															.getEntity());
													Log.d("Home", "7. setting customer image");
													for (final CustomerEntity customer : customerlist) {
														customer.setImage_medium();
													}
													try {
														Log.d("Home", "8. writing customer list");
														// Caches the loaded list under "listCustomers", the
														// same name the offline and failure paths read back.
														Global.writeList("listCustomers", customerlist);
														getStreetList();
														Log.d("Home", "9. Size of customer : " + customerlist.size());
													} catch (IOException e) {
														e.printStackTrace();
													}
													



												}
											}

										});
								call.call();
							}
						};
					};

					Vector<Object> queryVector = new Vector<Object>();
					// The two conditions are combined with AND; the id test matches every record,
					// so only is_company = true actually filters.
					Object[] searchQuery = new Object[]{"id", "!=", -1};
					queryVector.addElement(searchQuery);
					Object[] searchQuery1 = new Object[]{"is_company", "=", true};
					queryVector.addElement(searchQuery1);

					Vector<Object> params = new Vector<Object>();
					params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "DatabaseName"));
					params.add(Prefs.getKey_int(MobiSalesApp.getAppContext(),
					"UserId"));
					params.add(Prefs.getKey(MobiSalesApp.getAppContext(), "Password"));

					params.add("res.partner");
					params.add("search");
					params.add(queryVector);

					String address = Prefs.getKey(MobiSalesApp.getAppContext(), "ServerAddress")+"object";

					XMLRPCDuplexCall call = new XMLRPCDuplexCall(address, "execute", params.toArray(),callback);
					call.call();
				} 
				else
				{
					Log.d("Home", "Using Local Customer data");
					try 
					{
						List<CustomerEntity> listLocal = (List<CustomerEntity>) Global.readList("listCustomers");
						// A null read is replaced by an empty list so customerlist never ends up
						// null on this path.
						if(listLocal == null)
						{
							listLocal = new ArrayList<CustomerEntity>();
						}
						customerlist.clear();
						customerlist.addAll(listLocal);
					}
					catch (ClassNotFoundException e) 
					{
						e.printStackTrace();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			} 
			catch (Exception e)
			{
				// Reached both by exceptions from the calls themselves and by the
				// RuntimeExceptions the callbacks throw; clear() below drops any partial remote
				// results before the cached copy is added.
				Log.d("Home", "Exception. Reading local customer list");
				try 
				{
					List<CustomerEntity> listLocal = (List<CustomerEntity>) Global.readList("listCustomers");
					if(listLocal == null)
					{
						listLocal = new ArrayList<CustomerEntity>();
					}
					customerlist.clear();
					customerlist.addAll(listLocal);
				}
				catch (ClassNotFoundException e1) 
				{
					e1.printStackTrace();
				}
				catch (IOException e1) 
				{
					e1.printStackTrace();
				}
			}
	}

	/**
	 * Creates one partner on the server; is_company is forced to true so the new record passes the
	 * filter getCustomers uses when it reloads.
	 */
	public void addCustomer(Context context, ErpCustomer customer, final ProgressDialog dialog)
	{
		mContext = context;
		if(NetworkStatus.isConnected())
		{
			HashMap<Object, Object> map = new HashMap<Object, Object>();
			map.put("name", customer.name);
			map.put("x_contact_person_name", customer.contact_person_name);
			map.put("street", customer.address);
			map.put("city", customer.area);
			map.put("is_company", true);
			map.put("mobile", customer.mobile);
			map.put("email", customer.email);
			map.put("x_isRetailer", customer.isRetailer);
			Vector<Object> paramss = new Vector<Object>();
			paramss.add(Prefs.getKey(MobiSalesApp.getAppContext(), "DatabaseName")); // database
			paramss.add(Prefs.getKey_int(MobiSalesApp.getAppContext(), "UserId")); // User
			paramss.add(Prefs.getKey(MobiSalesApp.getAppContext(), "Password")); // Password
			paramss.add("res.partner");
			paramss.add("create");
			paramss.add(map);
			try
			{
				String address = Prefs.getKey(MobiSalesApp.getAppContext(), "ServerAddress")+"object";
				XMLRPCDuplexCall call = new XMLRPCDuplexCall(address, "execute", paramss.toArray(), new XMLRPCDuplexCallBack() {
					public void callFinished(Object result) {
						// Only an XMLRPCException counts as failure; any other result, such as the
						// new record's id, takes the success branch.
						if (result instanceof XMLRPCException) {
							dialog.dismiss();
							((Activity) (mContext)).runOnUiThread(new Runnable() {
								public void run() {
									CustomToast.makeToast(mContext, CustomToast.ERROR, "Error occurred while adding Customer..");
				  				}
				  			});
						}
						else
						{
							// Reloads the whole list before the dialog is dismissed and the
							// success toast is shown.
							getCustomers();
							dialog.dismiss();
							((Activity) (mContext)).runOnUiThread(new Runnable() {
								public void run() {
									CustomToast.makeToast(mContext, CustomToast.SUCCSESS, mContext.getString(R.string.msg_customer_added));
									Date date = new Date();
					    			// Formats the event date as day, abbreviated month and
					    			// four-digit year, joined by hyphens.
					    			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
					    

					    			HashMap<String, String> addNewCustomerEvent = new HashMap<String, String>();
					    			addNewCustomerEvent.put("Username", Prefs.getKey("Name"));
					    			addNewCustomerEvent.put("Date", sdf.format(date));
					    			FlurryAgent.logEvent(mContext.getString(R.string.add_new_customer_event), addNewCustomerEvent);
				  				}
				  			});
						  	
						}
					};
				});
				call.call();
			}
			catch(Exception e1){	}
		}
		else
		{
			((Activity) (mContext)).runOnUiThread(new Runnable() {
				public void run() {
					// Offline, nothing is sent from this method; the dialog closes and the user is
					// told the add will happen later.
					dialog.dismiss();
					CustomToast.makeToast(mContext, CustomToast.SUCCSESS, "Customer will be added when network is available");
  				}
  			});
		}
	}
	
	/**
	 * Returns the live list, not a copy; it is null before the first load and is swapped for a new
	 * list by each later load.
	 */
	public List<CustomerEntity> getCustomersList()
	{
		return customerlist;
	}
	
	public List<StreetNames> getStreetList()
	{
		List<StreetNames> nameList = new ArrayList<StreetNames>();
		if(customerlist != null)
		{
			
			for(CustomerEntity customer : customerlist)
			{
				// One entry per customer, pairing its id with its city, in list order; the result
				// is empty when no load has run.
				StreetNames names = new StreetNames(customer.id, customer.city);
				nameList.add(names);
			}
			
		}
		
		return nameList;
	}
	
	public String getCustomerName(Object partner_id)
	{
		if(customerlist != null && customerlist.size() > 0)
		{
			Iterator<CustomerEntity> iterator = customerlist.iterator();
			while(iterator.hasNext())
			{
				CustomerEntity customer = iterator.next();
				// partner_id's text must be a whole number, e.g. Integer 42 or "42" both give 42;
				// other text throws NumberFormatException, but only when the list holds at least
				// one customer. The first matching id wins, and "" comes back when none matches.
				if(customer.getId() == Integer.parseInt(partner_id.toString()))
				{
					return customer.getDisplayName();
				}
			}
		}
		return "";
	}
	
	
}
