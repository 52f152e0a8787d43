/*
 * Shows a scheduled local notification and arms the alarm for the next one, working through a
 * queue kept in SharedPreferences. Broadcasts whose "class" extra does not match the stored
 * localClass are dropped. The notification is built from the intent extras and opens that class
 * when tapped. The queue keeps its count under "n" and entries under "n0"…"n<count-1>". Each entry
 * is a tab-separated line of time, content and optional sound, title and subject. Only one alarm
 * is pending at a time, and each firing schedules the next.
 */
package com.velverel.lib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

public class LocalNotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String classname = intent.getStringExtra("class");
		SharedPreferences settings = context.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
		String local = settings.getString("localClass", "");
		// A missing localClass or class extra also fails here, so nothing is shown and the queue
		// does not advance.
		if(local.equals(classname) == false){//进程不统一
			return;
		}
		final int num = intent.getIntExtra("num", 0);
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		try{
			// Without a "when" extra, the notification is stamped with the current time.
			long when = intent.getLongExtra("when", System.currentTimeMillis());
			String content = intent.getStringExtra("content");
			String title = intent.getStringExtra("title");
			String subTitle = intent.getStringExtra("subject");
			String sound = intent.getStringExtra("sound");
			
            // If Class.forName fails, the catch skips the notification, but the queue block below
            // still runs.
            Intent openIntent = new Intent(context, Class.forName(classname));
            PendingIntent pendingIntent = null;
			// Android 12 requires a mutability flag on every PendingIntent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pendingIntent = PendingIntent.getActivity(context, 177311, openIntent, PendingIntent.FLAG_IMMUTABLE);
			} else {
				pendingIntent = PendingIntent.getActivity(context, 177311, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			
			//通知栏点击默认打开应用
			int iconId = 0;
			String appLabel = null;
			try {
				// Uses a mipmap named notify_icon, falls back to the app icon, and keeps the app
				// label as a fallback title.
				iconId = context.getApplicationContext().getResources().getIdentifier("notify_icon", "mipmap", context.getPackageName());
				PackageManager pkg = context.getApplicationContext().getPackageManager();
				ApplicationInfo info = pkg.getApplicationInfo(context.getPackageName(), 0);
				appLabel = (String) pkg.getApplicationLabel(info);
				if (iconId == 0) {
					iconId = info.icon;
				}
			} catch(PackageManager.NameNotFoundException e) {
			}
			
			Notification.Builder builder = new Notification.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(iconId);
            builder.setTicker(content);
            builder.setWhen(when);
            // With no sound extra, the default sound and vibration are used. Otherwise a name like
            // "bell.mp3" maps to raw resource "bell"; a name without "." makes substring throw,
            // and the notification is skipped.
            if (sound == null) {
            	builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            } else {
            	int resourId = context.getApplicationContext().getResources().getIdentifier(sound.substring(0, sound.lastIndexOf(".")), "raw", context.getPackageName());
            	
            	Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resourId);
            	
    			builder.setSound(soundUri);
    			builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            if (title == null && appLabel != null) {
                builder.setContentTitle(appLabel);
            } else {
                builder.setContentTitle(title);
            }
			builder.setContentText(content);
			if (subTitle != null) {
                builder.setSubText(subTitle);
            }

            // Android 8 and later require a channel; re-creating channel "001" on each call keeps
            // the existing one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel mChannel = new NotificationChannel("001", "koa2", NotificationManager.IMPORTANCE_DEFAULT);
				mChannel.enableLights(true);
				
				mChannel.setLightColor(Color.GREEN);
				mChannel.setShowBadge(true);
				nm.createNotificationChannel(mChannel);
				builder.setChannelId("001");
			}
			
			Notification notification = builder.build();

			// num is the notification id; the next entry gets num+1, so it does not replace this
			// one.
			nm.notify(num, notification);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try{
			// Example: n=3 with n0…n2 removes n2, stores n=2 and schedules n1, so entries are used
			// from the highest index down.
			int i = settings.getInt("n", 0);
			if(i > 0){
				SharedPreferences.Editor editor = settings.edit();
				editor.remove("n" + (--i));
				editor.putInt("n", i);
				editor.commit();//save
				if(i > 0){ //set alarm again
					String content=settings.getString("n" + (i-1), null);
					// Entries shorter than 10 characters are skipped and end the chain.
					if(content != null && content.length() >= 10){ 
						String[] items=content.split("\t");
						long when=Long.parseLong(items[0]);
						AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
						Intent intent2=new Intent(context, LocalNotificationReceiver.class);
						intent2.setAction("lib.action.notify");
						intent2.putExtra("content", items[1]);
                        intent2.putExtra("when", when);
                        intent2.putExtra("class", classname);
                        intent2.putExtra("num", num+1);
						// A line with more than two fields holds sound, title and subject at
						// indexes 2 to 4; an empty field leaves that extra unset.
						if(items.length > 2){
							if (items[2].isEmpty() == false) {
								intent2.putExtra("sound", items[2]);
                            }
                            if (items[3].isEmpty() == false) {
                                intent2.putExtra("title", items[3]);
                            }
                            if (items[4].isEmpty() == false) {
                                intent2.putExtra("subject", items[4]);
                            }
                        }
						PendingIntent sender = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
							sender  = PendingIntent.getBroadcast(context, 177311, intent2, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        } else {
							sender   = PendingIntent.getBroadcast(context, 177311, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
						// The same request code, component and action match the PendingIntent of
						// any earlier alarm, so cancel clears it before re-arming.
						am.cancel(sender); 
						// On Android 12 and later, no alarm is set without the exact-alarm
						// permission, and the chain stops here.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								// setExactAndAllowWhileIdle still fires while the device is in
								// Doze.
								am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, sender);
							} else {
								am.setExact(AlarmManager.RTC_WAKEUP, when, sender);
							}
						}
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
