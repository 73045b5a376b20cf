/*
 * Binds the store's billing service by its action and package as soon as the service is created.
 * It hands the binder to BillingHelper on connect, and hands it null on disconnect and on destroy,
 * so BillingHelper never keeps a store that has gone. It answers no binds of its own.
 */
package com.welrevio.pianocatsfree;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import store.StoreBilling;

/**
 * Started by PianoCatsFree; binds the store's billing service and hands it to BillingHelper.
 */
public class BillingService extends Service implements ServiceConnection {

	private boolean mBound;

	@Override
	public void onCreate() {
		super.onCreate();
		mBound = bindService(new Intent(StoreBilling.ACTION_BIND).setPackage(StoreBilling.PACKAGE), this, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		BillingHelper.setStore((StoreBilling) service);
	}

	public void onServiceDisconnected(ComponentName name) {
		BillingHelper.setStore(null);
	}

	@Override
	public void onDestroy() {
		if (mBound)
			unbindService(this);
		// Cleared here as well, because unbinding on purpose does not call onServiceDisconnected.
		BillingHelper.setStore(null);
		super.onDestroy();
	}
}
