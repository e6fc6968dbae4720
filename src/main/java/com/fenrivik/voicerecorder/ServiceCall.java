/*
 * Coordinates the recording of one phone call: it builds a file name from the caller, then either
 * starts ServiceRecorder at once or shows a floating record button, and it stops the recorder when
 * the call ends. Commands arrive as intent actions from the call receiver. The ID field carries
 * the name from the caller-ID command to the later start command, so ACTION_GET_CALLER_ID must
 * come before ACTION_START. A partial wake lock is held from onCreate to onDestroy, and onDestroy
 * also removes the overlay if one was added.
 */
package com.fenrivik.voicerecorder;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ServiceCall extends Service implements View.OnClickListener
{
    SharedPreferences sp;
    WakeLock wl;
    /**
     * Holds the raw number from the caller-ID command, which getCallerID then replaces with the
     * contact name or number plus a timestamp; it is passed as NAME to ServiceRecorder.
     */
    String ID;
    Button record;
    /**
     * Overlay root view; it stays null unless showButton ran, and onDestroy relies on that to
     * decide whether to remove it.
     */
    View v;

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyWakeLock");
        wl.acquire();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);


        if(intent.getAction().equals("ACTION_GET_CALLER_ID"))
        {
            ID = intent.getStringExtra("ID");
            getCallerID();
        }
        else if(intent.getAction().equals("ACTION_START"))
        {
            // If a recorder is already running, this command stops the service instead of starting
            // a second recording.
            if(!isServiceRecorderRunning())
            {
                // A value of 1 leaves the choice to the user through the overlay button; any other
                // value that reaches here starts recording immediately with CALL set.
                if(sp.getInt("CALL_RECORDING",0)==1)
                    showButton();
                else
                {
                    Intent service = new Intent(this,ServiceRecorder.class);
                    service.setAction("ACTION_START");
                    service.putExtra("NAME",ID);
                    service.putExtra("CALL", true);
                    startService(service);
                }
            }
            else
                stopSelf();
        }
        else if(intent.getAction().equals("ACTION_STOP"))
        {
            if(isServiceRecorderRunning())
            {
                Intent service = new Intent(this,ServiceRecorder.class);
                service.setAction("ACTION_STOP");
                startService(service);
            }
            // The service ends after every stop command, which releases the wake lock and removes
            // any overlay in onDestroy.
            stopSelf();
        }
        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        wl.release();
        if (v != null)
        {
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(v);
        }
    }

    @Override
    public void onClick(View arg0)
    {
        switch (arg0.getId())
        {
            case R.id.service_record:
            {
                // The button toggles: its label and icon are switched to match the command just
                // sent to ServiceRecorder.
                if (!isServiceRecorderRunning())
                {
                    Intent service = new Intent(this, ServiceRecorder.class);
                    service.setAction("ACTION_START");
                    service.putExtra("NAME", ID);
                    service.putExtra("CALL", true);
                    startService(service);
                    record.setText(R.string.service_call_recording_button_stop);
                    Drawable img = getResources().getDrawable(R.drawable.ic_action_service_stop);
                    record.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                }
                else
                {
                    Intent service = new Intent(this, ServiceRecorder.class);
                    service.setAction("ACTION_STOP");
                    startService(service);
                    record.setText(R.string.service_call_recording_button_start);
                    Drawable img = getResources().getDrawable(R.drawable.ic_action_service_start);
                    record.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                }
                break;
            }
        }
    }

    public void showButton()
    {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The overlay is a system alert window at the top of the screen that takes no focus and
        // lets touches outside it reach the call screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        v = inflater.inflate(R.layout.service_layout, null);

        record = (Button)v.findViewById(R.id.service_record);

        record.setOnClickListener(this);
        wm.addView(v, params);
    }

    public boolean isServiceRecorderRunning()
    {
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (ServiceRecorder.class.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

    public void getCallerID()
    {
        String[] projection = new String[] {PhoneLookup.DISPLAY_NAME};
        // The number is URL-encoded into the phone lookup filter URI, and only the display name
        // column is requested.
        Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(ID));
        Cursor contacts = this.getContentResolver().query(contactUri, projection, null, null, null);
        // On a contact match the name replaces the number, so a contact named Home becomes Home_
        // followed by the timestamp; otherwise the number stays and gets the timestamp appended.
        if (contacts.moveToFirst())
        {
            ID = contacts.getString(contacts.getColumnIndex(PhoneLookup.DISPLAY_NAME))+"_"+getName();
        }
        else
            ID += "_"+getName();
        contacts.close();
    }

    @SuppressLint("SimpleDateFormat")
    public String getName()
    {
        // The suffix is eight date digits, an underscore and six time digits in local time, so
        // names for the same caller sort chronologically.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return sdf.format(new Date());
    }
}
