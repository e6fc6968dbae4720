/*
 * Turns outgoing-call and phone-state broadcasts into commands for ServiceCall, but only while the
 * CALL_RECORDING preference is non-zero. A new outgoing number, or a ringing incoming number, is
 * sent first as ACTION_GET_CALLER_ID so the service can build a recording name. The off-hook state
 * then sends ACTION_START, and the idle state sends ACTION_STOP. Every command goes through
 * startService, so one service instance and its stored name persist between broadcasts until it
 * stops itself.
 */
package com.fenrivik.voicerecorder;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

public class ReceiverCall extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference reads as 0, so call handling stays off until the value is set.
        int callRecording = sp.getInt("CALL_RECORDING", 0);
        if(callRecording == 0)
            return;

        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL))
        {
            Intent service = new Intent(context,ServiceCall.class);
            service.setAction("ACTION_GET_CALLER_ID");
            service.putExtra("ID", intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
            context.startService(service);
        }
        else if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if(state.equals(TelephonyManager.EXTRA_STATE_RINGING))
            {
                //Incoming Call detected
                Intent service = new Intent(context,ServiceCall.class);
                service.setAction("ACTION_GET_CALLER_ID");
                service.putExtra("ID", intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
                context.startService(service);
            }
            else if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
            {
                //Call detected
                Intent service = new Intent(context,ServiceCall.class);
                service.setAction("ACTION_START");
                context.startService(service);
            }
            else if(state.equals(TelephonyManager.EXTRA_STATE_IDLE))
            {
                //Hung up
                if(isServiceCallRunning(context))
                {
                    Intent service = new Intent(context,ServiceCall.class);
                    service.setAction("ACTION_STOP");
                    context.startService(service);
                }
            }
        }
    }

    /**
     * Scans the running services reported by ActivityManager and matches on the fully qualified
     * class name of ServiceCall.
     */
    public boolean isServiceCallRunning(Context context)
    {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (ServiceCall.class.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }
}
