/*
 * Counts down two saved timers in a background service, one tick per second, and posts a
 * notification when each runs out. A Handler reposts the same Runnable every 1000 ms, and each
 * tick reads or rewrites the "TimeToNotify" preferences, so a recreated service resumes the
 * countdown. Other code steers it through the static flags: setting StopService makes the next
 * tick zero both saved values and stop the service. The service stops itself once both counters
 * are past their one-tick notification window.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {
	
	/**
	 * False until the first tick copies the saved values into the instance counters; onCreate
	 * resets it so each new instance reloads them.
	 */
	public static boolean isServiceActive = false;
    public static boolean StopService = false;
    
    public static String PackageName;
     public static String EnergyText;
	 public static String ReminderText;


    
    /**
     * Milliseconds, reduced by 1000 on each tick.
     */
    int energyPushTimeLeft;
    /**
     * Counted in ticks, reduced by 1 on each tick, so a saved 60 reaches -1 and notifies on the
     * 61st tick.
     */
    int reminderTimeLeft;
    private final Handler mHandler = new Handler();
    /**
     * An exception stops the service, and because the runnable is not reposted, the countdown ends
     * there.
     */
    Runnable mUpdateTime = new Runnable() {
        public void run() {
            try {
                updateTime();
            } catch (Exception e) {
                stopSelf();
            }
        }
    };
    
    @Override
    public void onCreate() {
        super.onCreate();
        isServiceActive = false;
        StopService = false;
        // Drops any pending tick before the first one is scheduled a second later.
        stopTimer();    
        Log.e(""," Service Start");
        mHandler.postDelayed(mUpdateTime, 1000);
    }
  
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; onCreate then
        // resumes from the saved values.
        return START_STICKY;
    }  
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
        
    void updateTime() {
    	Log.e(""," timer started ");    
        if (StopService) {
            mHandler.removeCallbacks(mUpdateTime);
            Log.e(""," pause service called");            
        	// Zeroing both values keeps a later start from resuming the old countdown.
        	SharedPreferences settings =  getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE);		  
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis",0);
			prefEditor.commit();	
		 	prefEditor.putInt("ReminderCallDuration",0);
			prefEditor.commit();
			isServiceActive = false;
                    stopSelf();
        } else {
            // First tick after start: load the remaining times saved earlier
            if(!isServiceActive){	            	
            	isServiceActive = true;          	
        	SharedPreferences settings = getSharedPreferences("TimeToNotify", MODE_PRIVATE);
    		int energyPushTime = settings.getInt("TimeInMilis", 0);
    		Log.e(""," energyPushTime = "+energyPushTime);  
    		int timeReminder = settings.getInt("ReminderCallDuration", 0);
    		Log.e(""," timeReminder = "+timeReminder);  
    			energyPushTimeLeft=energyPushTime;
    			reminderTimeLeft=timeReminder;	
            }        
        energyPushTimeLeft = energyPushTimeLeft - 1000;
        Log.e("","" + energyPushTimeLeft);
    	// Saving on every tick lets a recreated instance continue where this one stopped.
    	SharedPreferences settings =  getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE);	  
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putInt("TimeInMilis",energyPushTimeLeft);	 	
		prefEditor.commit();
		
		reminderTimeLeft = reminderTimeLeft - 1;
        Log.e("","" + reminderTimeLeft);        
     	prefEditor.putInt("ReminderCallDuration",reminderTimeLeft);	  	
		prefEditor.commit();
		
		// A one-tick window: a saved 3000 becomes 2000, 1000, 0, -1000, and only -1000 is in
		// range, so the notification posts once.
		if (energyPushTimeLeft < 0 && energyPushTimeLeft >= -1000) {	     
        	showPush("Your Energy is Full", "Its time to kill the Spiders.",1);       
        }
        // Only -1 is in range, so this notification also fires on a single tick.
        if (reminderTimeLeft < 0 && reminderTimeLeft >= -1) {	                
            showPush("Get back Soldier", "Come back. Save us from Spiders.",2);        
        }
        // Stops only when both counters are past their windows, e.g. energy at -2000 and reminder
        // at -2.
        if ((reminderTimeLeft < -1) && (energyPushTimeLeft < -1000)) {
        	Log.e(""," Stopping Service ");
            stopSelf();
        } else {
            mHandler.postDelayed(mUpdateTime, 1000);
        } 
        }
    }
    
    void showPush(CharSequence title,CharSequence text,int id)
    {
    	Log.e("showPush",title.toString() );  
    	int icon;        
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();
        
        try {
			// Takes the icon of a fixed target app, falling back to a drawable named app_icon in
			// that package if the app info is not found.
			icon=getPackageManager().getApplicationInfo("com.tgb.monster.spidershooting3d", 0).icon;
		} catch (PackageManager.NameNotFoundException e) {
			icon=getResources().getIdentifier("app_icon", "drawable", "com.tgb.monster.spidershooting3d");
			e.printStackTrace();
		}
		 Notification notification = new Notification(icon, title, when);        
	    Intent intent=getPackageManager().getLaunchIntentForPackage("com.tgb.monster.spidershooting3d");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
       
        notification.setLatestEventInfo(this, title, text, contentIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // Ids 1 and 2 keep the energy and reminder notifications separate, each replacing its own
        // earlier one.
        if(mNotificationManager!=null)
            mNotificationManager.notify(id, notification);
    }

    public void stopTimer() {
        try {
            // Removing callbacks when none are queued has no effect.
            mHandler.removeCallbacks(mUpdateTime);
        } catch (Exception e) {}        
    }   
}
