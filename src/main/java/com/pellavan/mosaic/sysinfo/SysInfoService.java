/*
 * Sends a map of system-info parameters to the server in the background and retries after ever
 * longer waits. The Intent carries the map and the wait in milliseconds. onStartCommand waits that
 * long on a main-thread Handler, then submits a SystemInfoRequest. That request's error listener
 * restarts this service with the delay doubled, and its response path stops the service.
 */
package com.pellavan.mosaic.sysinfo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;

public class SysInfoService extends Service {
	private static final String TAG = "SysInfoService";

	public static Intent createIntent(Context context) {
		return new Intent(context, SysInfoService.class);
	}
	
	public static Intent createIntent(Context context, HashMap<String,String> parameters) {
		Intent i = createIntent(context);
		i.putExtra("SysInfoService.parameters", parameters);
		return i;
	}
	
	public static Intent createIntent(Context context, HashMap<String,String> parameters, long previousDelay) {
		Intent i = createIntent(context, parameters);
		long nextDelay; 
		
		// doubles the delay on each retry, capped at one day
		if(previousDelay == 0) nextDelay = 1;
		else nextDelay = previousDelay*2;
		// Worked numbers: 0 gives 1 ms, then 2, 4, up to 2^26 = 67,108,864. The next double,
		// 134,217,728, is cut to 86,400,000, and every later retry stays at that value.
		if(nextDelay > SystemInfoRequest.END_BACKOFF) nextDelay = SystemInfoRequest.END_BACKOFF;
		
		i.putExtra("SysInfoService.delay", nextDelay);
		return i;
	}

	@Override
	public IBinder onBind(Intent i) {
		return null;
	}
	
	@Override
	public int onStartCommand(final Intent i, int flags, int startId) {		
		final HashMap<String,String> parameters = (HashMap<String,String>)i.getSerializableExtra("SysInfoService.parameters");
		// A missing extra reads as 0, so a first start sends at once.
		final long delay = i.getLongExtra("SysInfoService.delay", 0);
		Log.i(TAG, "onStartCommand delay="+delay);
		
		Runnable send = new Runnable() {
			@Override
			public void run() {
				new SystemInfoRequest(getApplicationContext(), parameters, delay).submit();
			}
		};
		
		Handler h = new Handler();
		if(delay > 0) h.postDelayed(send, delay);
		else h.post(send);
		
		return START_REDELIVER_INTENT;
	}
	
}
