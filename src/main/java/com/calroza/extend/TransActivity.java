/*
 * Invisible trampoline: it starts MainService and binds to it, then finishes at once. When the
 * binding connects, it asks the service to run OpenFV. startService keeps the service running
 * after the binding is released.
 */
package com.calroza.extend;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.mitabex.libs.log.Slog;

public class TransActivity extends Activity {
	ServiceConnection mServiceConnection;
	/**
	 * Tracks whether a binding is live, so unbindService is called only once, either here in
	 * onDestroy or in onServiceConnected.
	 */
	boolean isServiceConnection = false;
	MainService.MyBinder mMyBinder;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Slog.e("=============TransActivity onCreate");
		mServiceConnection = new ServiceConnection()
		{

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mMyBinder = (MainService.MyBinder) service;
				isServiceConnection = true;
				mMyBinder.OpenFV();
				// onDestroy ran before the connection came, so the binding is released here.
				if (isDestroyed()) {
					unbindService(this);
					isServiceConnection = false;
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{			
				isServiceConnection = false;
			}
		};
		Intent mIntent = new Intent(this, MainService.class);
		startService(mIntent);
		mIntent = new Intent(this, MainService.class);
		bindService(mIntent, mServiceConnection, Context.BIND_AUTO_CREATE);	
		// Finishing right away means onDestroy usually runs before the connection arrives.
		finish();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(mMyBinder != null){
			
		}
	}	
	@Override
	protected void onDestroy()
	{
		Slog.e("=============TransActivity onDestroy");
		super.onDestroy();
		if(mMyBinder != null){
		
		}
		// Unbinds only if a connection was made; a later connection unbinds itself.
		if (isServiceConnection){
			unbindService(mServiceConnection);
			isServiceConnection = false;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		Slog.e("=============TransActivity onUserLeaveHint");
		super.onUserLeaveHint();
	}
}
