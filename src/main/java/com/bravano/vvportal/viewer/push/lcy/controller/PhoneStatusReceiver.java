/*
 * Pauses book audio during phone calls by setting the shared media manager's audio play mode to 0,
 * which the mode field defines as no playback. It acts on an outgoing call broadcast and, for
 * other intents, when the phone is ringing or off hook.
 */
package com.bravano.vvportal.viewer.push.lcy.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneStatusReceiver extends BroadcastReceiver {	
	@Override  
    public void onReceive(Context context, Intent intent) { 
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) { 
        	// 暂停播放
        	MediaManager.getInstance().changeAudioPlayMode(0);
        }else{
        	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        	// CALL_STATE_IDLE matches no case, so nothing here restores playback after a call.
        	switch (tm.getCallState()) {
        	case TelephonyManager.CALL_STATE_RINGING:
        		// 暂停播放
        		MediaManager.getInstance().changeAudioPlayMode(0);
        		break;
        	case TelephonyManager.CALL_STATE_OFFHOOK:
        		// 暂停播放
        		MediaManager.getInstance().changeAudioPlayMode(0);
        		break;
        	}
        }
    }
}
