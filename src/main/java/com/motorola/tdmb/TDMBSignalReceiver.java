/*
 * Listens for a broadcast whose extra "SignalMode_Info" equals "SignalMode" and asks the shared
 * TDMB helper to request baseband statistics. It logs an error instead when TDMB.validateHelper
 * fails. Intents without extras or with other values are ignored, and any exception is caught and
 * logged.
 */
package com.motorola.tdmb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class TDMBSignalReceiver extends BroadcastReceiver 
{
	private static final String TAG = "TDMBSignalReceiver";

	private String SignalMode_Check = "";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{		
		Bundle ext = intent.getExtras();
		if (ext != null)
		{
			try {
				
				SignalMode_Check = ext.getString("SignalMode_Info");
				
				if (SignalMode_Check != null)
				{
					if (SignalMode_Check.equals("SignalMode"))
					{
					    if (!TDMB.validateHelper()) {
					    	GLog.e(TAG, "TDMBSignalReceiver::onReceive() - helper is null!");
					    } else {
					    	TDMB.helper.requestBaseBandStatistics();
					    }
					}
				}
				
			} catch (Exception e) {
				GLog.e(TAG, "NullPointerException");
			}
		}
	}
}
