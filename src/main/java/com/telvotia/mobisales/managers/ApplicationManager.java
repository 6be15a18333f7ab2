/*
 * Keeps the app's login and session settings in one private SharedPreferences file and mirrors
 * most of them in fields of a single shared instance. init copies each stored key into its field
 * once. After that, getters return only the in-memory copy, while each setter updates the field
 * and commits its key at once. The preferences and editor are opened lazily, so setters work even
 * if init has not run.
 */
package com.telvotia.mobisales.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvotia.mobisales.app.MobiSalesApp;

public class ApplicationManager {
	
	/**
	 * Eager singleton: getInstance hands back this same object, so every caller shares one set of
	 * cached values.
	 */
	public static final ApplicationManager instance = new ApplicationManager();
	
	//Shared Preference
	private static final String PREFRENCES_NAME = "MobiSalesPrefrences";
	private static final String DATABASE_NAME = "DatabaseName";
	private static final String SERVER_ADDRESS = "ServerAddress";
	private static final String USER_ID = "UserId";
	private static final String PASSWORD = "Password";
	private static final String IS_USER_LOGGED_IN ="IsUserLoggedIn";
	
	private static final String CURRENT_ORDER ="CurrentOrder"; 
	private static final String OFFERS_PDF_URI ="OffersPdfUri";
	private static final String PRICE_PDF_URI ="PricePdfUri"; 
	
	private static final String ADD_NEW_BUTTON = "AddNewButton";
	/**
	 * 0 is Context.MODE_PRIVATE, so only this app can read the file.
	 */
	private static final int PRIVATE_MODE = 0;
	
	/**
	 * Created once by getEditor and reused by every setter; each setter commits right after
	 * putting its key.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * These initial values survive whenever a key was never stored, because init only overwrites a
	 * field when its key exists; a fresh install reports database "openerp" and user id -1.
	 */
	private String databaseName = "openerp";
	private int userId = -1;
	private int currentOrder = 0;
	private String password = "";
	private SharedPreferences prefs;
	
	private String addButton = "";
	private String offersPdf = "", pricePdf="";
	private boolean isUserLoggedIn = false;

	public static ApplicationManager getInstance()
	{
		return instance;
	}

	public void init()
	{
		prefs = MobiSalesApp.getAppContext().getSharedPreferences(PREFRENCES_NAME, PRIVATE_MODE);

		// The contains() guards keep the field defaults above; without them each field would take
		// the fallback passed to the getter instead.
		if(prefs!=null && prefs.contains(DATABASE_NAME)){
			databaseName = prefs.getString(DATABASE_NAME,"");
		}
		if(prefs!=null && prefs.contains(USER_ID)){
			userId = prefs.getInt(USER_ID,-1);
		}
		if(prefs!=null && prefs.contains(PASSWORD)){
			password = prefs.getString(PASSWORD,"");
		}
		if(prefs!=null && prefs.contains(IS_USER_LOGGED_IN)){
			isUserLoggedIn = prefs.getBoolean(IS_USER_LOGGED_IN,false);
		}
		if(prefs!=null && prefs.contains(ADD_NEW_BUTTON)){
			addButton = prefs.getString(ADD_NEW_BUTTON,"");
		}
		if(prefs!=null && prefs.contains(CURRENT_ORDER)){
			currentOrder = prefs.getInt(CURRENT_ORDER,0);
		}
		
		if(prefs!=null && prefs.contains(OFFERS_PDF_URI)){
			offersPdf = prefs.getString(OFFERS_PDF_URI,"");
		}
		
		if(prefs!=null && prefs.contains(PRICE_PDF_URI)){
			pricePdf = prefs.getString(PRICE_PDF_URI,"");
		}
		
	}

	/**
	 * Lazy, so setters called before init still get a working editor; it goes through getPref,
	 * which opens the file on demand too.
	 */
	private SharedPreferences.Editor getEditor() {
		if (editor == null) {
			editor = getPref().edit();
		}
		return editor;
	}

	private SharedPreferences getPref() {
		if (prefs == null) {
			prefs = MobiSalesApp.getAppContext().getSharedPreferences(
					PREFRENCES_NAME, PRIVATE_MODE);
		}
		return prefs;
	}


	// Database Name
		public String getDataBaseName(){
			return databaseName;
		}

		public void setDatabaseNameInPref(String dbName){
			this.databaseName = dbName;
			getEditor().putString(DATABASE_NAME, dbName);
			// commit writes synchronously, so the value is on disk when the setter returns; every
			// setter below repeats this put-then-commit pattern.
			getEditor().commit();
		}

		//Database User Id
		public int getUserId(){
			return userId;
		}

		public void setUserIdInPref(int id){
			this.userId = id;
			getEditor().putInt(USER_ID, id);
			getEditor().commit();
		}

		//Database Password
		public String getPassword(){
			return password;
		}

		public void setUserPassword(String pwd){
			this.password = pwd;
			getEditor().putString(PASSWORD, pwd);
			getEditor().commit();
		}

		/**
		 * Only persisted: no field caches it and this class never reads it back; CustomerManager
		 * looks up the same key name through Prefs.
		 */
		public void setServerAddress(String address){
			getEditor().putString(SERVER_ADDRESS, address);
			getEditor().commit();
		}
		
		public boolean isUserLogin(){
			return isUserLoggedIn;
		}
		
		public void setIsUserLogin(boolean value)
		{
			this.isUserLoggedIn = value;
			getEditor().putBoolean(IS_USER_LOGGED_IN, value);
			getEditor().commit();
		}
		
		public String getAddButton(){
			return addButton;
		}
		
		public void setAddButton(String value){
			this.addButton = value;
			getEditor().putString(ADD_NEW_BUTTON, value);
			getEditor().commit();
		}
		
		public Integer getCurrentOrderId(){
			return currentOrder;
		}
		
		/**
		 * Assigning to the int field unboxes value, so a null argument throws NullPointerException
		 * before anything is stored.
		 */
		public void setCurrentOrderId(Integer value){
			this.currentOrder = value;
			getEditor().putInt(CURRENT_ORDER, value);
			getEditor().commit();
		}
		
		public String getOffersPdf(){
			return offersPdf;
		}
		
		public void setOffersPdf(String offersPdf){
			this.offersPdf = offersPdf;
			getEditor().putString(OFFERS_PDF_URI, offersPdf);
			getEditor().commit();
		}
		
		public String getPricePdf(){
			return pricePdf;
		}
		
		public void setPricePdf(String pricePdf){
			this.pricePdf = pricePdf;
			getEditor().putString(PRICE_PDF_URI, pricePdf);
			getEditor().commit();
		}
		
		/**
		 * Clears every key in the file, including ServerAddress. The cached fields keep their
		 * current values, since init skips keys that are absent.
		 */
		public void removePref(){
			getEditor().clear();
			getEditor().commit();
		}
}
