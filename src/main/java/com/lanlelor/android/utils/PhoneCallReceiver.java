/*
 * Turns phone call state changes into updates on MyUtility.phoneCallObservable: the idle string
 * when a call ends, the off-hook string when a ringing call is answered, and a plain update when
 * the phone rings. Two sources feed it. onReceive handles phone-state broadcasts and remembers the
 * last state string, while registerReceiver attaches a TelephonyManager PhoneStateListener whose
 * integer states go through handleCallStateReceived. Each path keeps its own static previous
 * state.
 */
package com.lanlelor.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneCallReceiver extends BroadcastReceiver
{
	private static String previousCallState;
	/**
	 * -1 means no state has been seen yet, so the first idle or ringing state is always reported.
	 */
	private static int prevPhoneCallState = -1;
	public static PhoneStateListener phoneCallListener ;
	public static PhoneCallReceiver phoneCallReceiver =null;
	@Override
	public void onReceive(Context context, Intent intent)
	{
		
		// Outgoing-call broadcasts are ignored; only intents that carry EXTRA_STATE are handled.
		if (!intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL"))
		{
			if (intent.getExtras() != null)
			{
				String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);

				if (state != null)
				{
					if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
					{
						MyUtility.phoneCallObservable.broadcastUpdateWith(TelephonyManager.EXTRA_STATE_IDLE);
					}
					else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
					{
						
					
						// Off-hook after ringing means an incoming call was answered; off-hook
						// from idle, as in an outgoing call, is not reported.
						if (TelephonyManager.EXTRA_STATE_RINGING.equals(previousCallState))
						{
							MyUtility.phoneCallObservable.broadcastUpdateWith(TelephonyManager.EXTRA_STATE_OFFHOOK);
							
						}
						
					}
					else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
					{
						MyUtility.phoneCallObservable.broadcastUpdate();
					
					}
				}

				// Stored even when state is null, as the string "null", which then matches none of
				// the checks on the next broadcast.
				previousCallState = String.valueOf(state);
			}
		}
		

	}
	/**
	 * States follow the TelephonyManager codes 0 idle, 1 ringing and 2 off-hook. Repeated idle or
	 * ringing states are dropped; for example 1 then 2 broadcasts off-hook, but 0 then 2
	 * broadcasts nothing.
	 */
	public static void handleCallStateReceived(int state){
		if (state == 0){
			if (state != prevPhoneCallState) {
				MyUtility.phoneCallObservable.broadcastUpdateWith(TelephonyManager.EXTRA_STATE_IDLE);
			}
		}else if(state==2){
			if(prevPhoneCallState == 1 ) {
				MyUtility.phoneCallObservable.broadcastUpdateWith(TelephonyManager.EXTRA_STATE_OFFHOOK);
			}
		}else if(state==1){
			if (state != prevPhoneCallState) {
				MyUtility.phoneCallObservable.broadcastUpdate();
			}
		}
		prevPhoneCallState = state;
	}
	public static void registerReceiver(Context context){
			// Each call replaces phoneCallListener, so only the newest listener can be
			// unregistered later.
			phoneCallListener =  new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					super.onCallStateChanged(state, incomingNumber);
					handleCallStateReceived(state);
				}
			};
			registerPhoneStateListener(context,phoneCallListener);


	}

	public static void unregisterReceiver(Context context){
		if (phoneCallListener != null)
			unRegisterPhoneStateListener(context, phoneCallListener);
	}

	public static void registerPhoneStateListener(Context context, PhoneStateListener listener){
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null)
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public static void unRegisterPhoneStateListener(Context context, PhoneStateListener listener){
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null)
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
	}

}
