/*
 * Listens for a broadcast whose extra "SleepMode_Info" equals "SleepMode". It stores SleepCheck 0
 * and SleepWakeupCheck 1 in the private "SettingsCheck" preferences, then broadcasts the TDMB
 * sleep action. Other intents are ignored.
 */
package com.motorola.tdmb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class TDMBSleepReceiver extends BroadcastReceiver 
{	
	private String SleepMode_Check = "";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		
		Bundle ext = intent.getExtras();
		if (ext != null)
		{
			SleepMode_Check = ext.getString("SleepMode_Info");
			
			if (SleepMode_Check != null)
			{
				if (SleepMode_Check.equals("SleepMode"))
				{
					SharedPreferences SettingsCheck 	= context.getSharedPreferences("SettingsCheck", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor 	= SettingsCheck.edit();
		
					editor.putInt("SleepCheck"  , 0); 
   		 			editor.putInt("SleepWakeupCheck" , 1);
    		 
    		 		// commit writes synchronously, so the values are stored before the broadcast
    		 		// below goes out.
    		 		editor.commit();   									
	       	
					Intent sintent = new Intent("com.motorola.intent.action.SLEEPEXT_TDMB_APPLICATION");
					context.sendBroadcast(sintent);	
				}
			}
		}	
	}
}
