/*
 * Sends saved pending orders to the server in the background when the device is online, one order
 * per start. Each start reads the pending-order list from file and hands only its first order to
 * OrderManager.placeOrder on an AsyncTask. The static flags stop a new attempt while this service
 * or the add-customer service is marked as running. This code sets isServiceRunning, and clears it
 * here only when there is nothing to send or the file cannot be read.
 */
package com.telvotia.mobisales.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.telvotia.mobisales.entities.ErpSalesOrder;
import com.telvotia.mobisales.managers.OrderManager;
import com.telvotia.mobisales.uitility.Global;
import com.telvotia.mobisales.uitility.NetworkStatus;

import java.io.IOException;
import java.util.List;

public class PlaceOrderService extends Service {

	public static Boolean isServiceRunning = false;
	public static Boolean isAddCustomerServiceRunning = false;
	List<ErpSalesOrder> orders;
	PlaceOrderAsync placeOrderAsync;

	@Override
	public void onCreate() {
		Log.i("PlaceOrderService", "Create");
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("PlaceOrderService", "----");
		if (NetworkStatus.isConnected())
			try {
				if (!isAddCustomerServiceRunning && !isServiceRunning) {
					isServiceRunning = true;
					orders = (List<ErpSalesOrder>) Global.readList("listPendingOrders");
					if (orders != null && orders.size() > 0) {
						Log.i("PlaceOrderService", orders.size() + " Found to Place");
						ErpSalesOrder order = orders.get(0);
						Log.i("PlaceOrderService", "Order with  " + order.getSalesOrderLine().size() + "orderlines");
						placeOrderAsync = new PlaceOrderAsync(order);
						if (placeOrderAsync.getStatus() != AsyncTask.Status.RUNNING)
							placeOrderAsync.execute();

					} else
						isServiceRunning = false;
				}
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
				Log.i("PlaceOrderService", e1.getStackTrace().toString());
				try {
					// An unreadable pending-order file is deleted so later starts do not fail on
					// it again, and the flag is cleared so those starts can proceed.
					Global.removeFile("listPendingOrders");
					isServiceRunning = false;
				} catch (IOException e2) {
					e2.printStackTrace();
				} catch (ClassNotFoundException e2) {
					e2.printStackTrace();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				Log.i("PlaceOrderService", e1.getStackTrace().toString());
				try {
					Global.removeFile("listPendingOrders");
					isServiceRunning = false;
				} catch (IOException e2) {
					e2.printStackTrace();
				} catch (ClassNotFoundException e2) {
					e2.printStackTrace();
				}
			}

		// With START_NOT_STICKY, the system does not recreate the service on its own after killing
		// it, so only the next start request triggers another attempt.
		return START_NOT_STICKY;
	}

	public class PlaceOrderAsync extends AsyncTask<Void, Void, Void> {
		ErpSalesOrder order;

		public PlaceOrderAsync(ErpSalesOrder order) {
			this.order = order;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a background thread, which keeps the network work of placeOrder off the main
			// thread.
			OrderManager.getInstance().placeOrder(this.order);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

}
