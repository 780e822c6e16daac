/*
 * Builds and posts a notification that opens another installed package, taking its icons, sound,
 * colour and app name from that package's resources as named in a ServiceConfig. Each notification
 * is posted under a caller-supplied string tag with the fixed NOTIFICATION_ID, and its post time
 * is saved under that tag in a shared preferences file. clearAllNotifications reads those saved
 * tags to cancel each recorded notification and then empties the file. clearNotifications cancels
 * a given list of tags. clearExpiredNotifications cancels entries of a supplied tag-to-time map
 * that are older than the configured timeout and removes them from that map.
 */
package com.cybeto.sdk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NotificationHelper {
    
    public final static String LOG_TAG = NotificationHelper.class.getName();

    /**
     * Preferences file that maps each notification tag to the time, in milliseconds, at which it
     * was posted.
     */
    public static final String NOTIFICATIONS_PREFS = "bee7NotificationsList";
    /**
     * Every notification shares this id, so only the string tag tells them apart; cancel and
     * notify must always pass both.
     */
    public static final int NOTIFICATION_ID = 33333;
    
    /**
     * Posts without reward text: addReward false with value 0 leaves the picked message
     * unformatted.
     */
    public static void showNotification(Service service, String notificationId, ServiceConfig configLocal, boolean limitedPermissions) {
        showNotificationWithCount(service, notificationId, configLocal, limitedPermissions, false, 0);
    }
    
    /**
     * Returns early, posting nothing, if either message is null, the package has no launch intent,
     * its application info cannot be found, or the resulting icon id is 0. Later resource lookups
     * that throw only fall back to the values already set.
     */
    public static void showNotificationWithCount(Service service, String notificationId, ServiceConfig configLocal, boolean limitedPermissions, boolean addReward, int rewardValue) {
        String shortMessage = configLocal.getShortTitle();
        String bigMessage = configLocal.getText();
        String packageName = configLocal.getId();
        Logger.debug(LOG_TAG, "Push message: {0}", shortMessage);
        if (shortMessage == null || bigMessage == null) {
            Logger.error(LOG_TAG, "Can't send notification without a message");
            return;
        }

        long when = System.currentTimeMillis();
        // The notification opens the launcher activity of the package named by the config id,
        // which may be a different app.
        Intent intent = service.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Logger.error(LOG_TAG, "Cannot find launcher activity class");
            return;
        }
        
        int smallIconId = 0;
        String applicationName = "";
        int iconId;
        int soundId = 0;
        int notificationColor = 0;
        try {
            // Starts with the package's application icon for both the large and the small icon;
            // configured icon names below may override it.
            iconId =
                    service.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).icon;
            smallIconId = iconId;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.error(LOG_TAG, ex, "Can't load icon");
            SharedPreferencesHelper.addProcFailEvent(service, "RN Can't load icon: ");
            return;
        }
        // getIdentifier returns 0 for an unknown name, so each override below applies only when
        // the named resource exists in the target package.
        try {
            int appNameResourceId = service.getResources().getIdentifier("app_name", "string", packageName);
            if (appNameResourceId != 0) {
                applicationName = service.getResources().getString(appNameResourceId);
            }
            if (!configLocal.getSound().isEmpty()) {
                soundId = service.getResources().getIdentifier(configLocal.getSound(), "raw", packageName);
            }
            // The configured icon replaces both icons; smallIcon, checked after it, can then
            // replace the small one alone.
            if (!configLocal.getIcon().isEmpty()) {
                int id = service.getResources().getIdentifier(configLocal.getIcon(), "drawable", packageName);
                if (id != 0) {
                    iconId = id;
                    smallIconId = id;
                }
            }
            if (!configLocal.getSmallIcon().isEmpty()) {
                int id = service.getResources().getIdentifier(configLocal.getSmallIcon(), "drawable", packageName);
                if (id != 0) {
                    smallIconId = id;
                }
            }
            if (!configLocal.getColor().isEmpty()) {
                int id = service.getResources().getIdentifier(configLocal.getColor(), "color", packageName);
                if (id != 0) {
                    notificationColor = service.getResources().getColor(id);
                }
            }
         } catch (Exception ex) {
             Logger.debug(LOG_TAG, ex, "Failed to get resources");
         }
        
        
        // Reached when the application icon id is 0 and no configured icon was found.
        if (iconId == 0) {
            Logger.error(LOG_TAG, "Can't find icon");
            SharedPreferencesHelper.addProcFailEvent(service, "RN Can't find icon: ");
            return;
        }
        
        Uri sound = null;
        // soundId only serves as a found flag; the Uri is built from the configured name, not from
        // the id.
        if (soundId > 0) {
            try {
                sound = Uri.parse("android.resource://"+packageName+"/raw/" + configLocal.getSound());
            } catch (Exception e) {
                Logger.debug(LOG_TAG, e, "Failed to get custom notification sound");
                soundId = 0;
            }
        }
        // Masking with 0xfffffff keeps the request code within 28 bits, so the int cast is never
        // negative, and using the current time gives successive notifications distinct
        // PendingIntents. FLAG_ONE_SHOT lets each one fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(service, (int)(System.currentTimeMillis() & 0xfffffff),
                intent, PendingIntent.FLAG_ONE_SHOT);
        
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(service);
        // Below API 21 the full icon is used as the small icon and is also set as the large icon
        // further down; from API 21 the separate small icon is used and no large icon is set.
        notificationBuilder.setSmallIcon(Build.VERSION.SDK_INT < 21 ? iconId : smallIconId);
        notificationBuilder.setWhen(when);
        // With a custom sound the default sound flag is left out so that it does not override the
        // custom Uri.
        if (soundId != 0) {
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        } else {
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_SOUND);
        }
        notificationBuilder.setAutoCancel(true);
        // setVisibility can be missing at runtime; the NoSuchMethodError is logged and recorded,
        // and posting continues.
        try {
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        } catch (NoSuchMethodError noSuchMethodError) {
            Logger.debug(LOG_TAG, noSuchMethodError, "Failed call to setVisibility");
            SharedPreferencesHelper.addProcFailEvent(service, "RN Failed call to setVisibility: ");
        }
        if (notificationColor != 0) {
            notificationBuilder.setColor(notificationColor);
        }
        if (sound != null) {
            notificationBuilder.setSound(sound);
        }
        notificationBuilder.setContentIntent(pendingIntent);        
        String fmtMessage = configLocal.pickNotificationMessage(limitedPermissions, packageName, addReward);
        // With a reward, the message is treated as a MessageFormat pattern; for example "Get {0}
        // points" with rewardValue 50 becomes "Get 50 points".
        if (addReward && rewardValue > 0) {
            fmtMessage = MessageFormat.format(fmtMessage, rewardValue);
        }
        notificationBuilder.setTicker(fmtMessage);
        
        // The title is the target app's app_name string when it exists; otherwise the message
        // serves as both title and text.
        if (Utils.hasText(applicationName)) {
            notificationBuilder.setContentTitle(applicationName);
        } else {
            notificationBuilder.setContentTitle(fmtMessage);
        }
        notificationBuilder.setContentText(fmtMessage);
        if (Build.VERSION.SDK_INT < 21) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), iconId));
        }
        NotificationManager notificationManager = (NotificationManager)
                service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Any notification already shown under this tag is cancelled before the new one is posted.
        notificationManager.cancel(notificationId, NOTIFICATION_ID);
        notificationManager.notify(notificationId, NOTIFICATION_ID, notification);

        // From API 11 the file is opened with MODE_MULTI_PROCESS so other processes can see the
        // new entry; otherwise mode 0, which is private.
        int mode = 0;
        if (Build.VERSION.SDK_INT >= 11) {
            mode = Context.MODE_MULTI_PROCESS;
        }
        // Saves the post time under the tag; clearAllNotifications later uses these keys to
        // cancel.
        service.getApplicationContext().getSharedPreferences(NOTIFICATIONS_PREFS, mode).edit()
                   .putLong(notificationId, when).commit();
    }
    
    /**
     * Any exception is logged and swallowed; if it happens before the final clear, the stored tags
     * are kept.
     */
    public static void clearAllNotifications(Context context) {
        try {
            Logger.debug(LOG_TAG, "Clear all notifications");
            int mode = 0;
            if (Build.VERSION.SDK_INT >= 11) {
                mode = Context.MODE_MULTI_PROCESS;
            }
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(NOTIFICATIONS_PREFS, mode);
            Map<String, ?> notList = prefs.getAll();
            if (notList != null && !notList.isEmpty()) {
                NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                Set<String> keys = notList.keySet();
                for (String key: keys) {
                    notificationManager.cancel(key, NOTIFICATION_ID);
                    Logger.debug(LOG_TAG, "Cleared notifications {0}", key);
                }
                // The file is cleared only after all cancels have run; an empty file skips both
                // steps.
                context.getApplicationContext().getSharedPreferences(NOTIFICATIONS_PREFS, mode).edit().clear().commit();
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e, "Failed to clear notifications");
        }
    }
    
    /**
     * Unlike clearAllNotifications, this leaves the stored post times in NOTIFICATIONS_PREFS
     * untouched.
     */
    public static void clearNotifications(Context context, List<String> idList) {
        if (idList == null || idList.isEmpty()) {
            return;
        }
        try {
            Logger.debug(LOG_TAG, "Clear all notifications: {}", idList.toString());
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (String id: idList) {
                notificationManager.cancel(id, NOTIFICATION_ID);
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e, "Failed to clear notifications");
        }

    }
    
    /**
     * The timeout is in seconds, and zero or a negative value turns expiry off. The caller's map
     * is changed in place: expired entries are removed through the iterator, so iteration
     * continues without a ConcurrentModificationException, and afterwards the map holds only
     * notifications that are still live. NOTIFICATIONS_PREFS is not touched.
     */
    public static void clearExpiredNotifications(Context context, Map<String, Long> notList, ServiceConfig serviceConfig) {
        if (serviceConfig.getNotificationTimeout() <= 0 || 
                notList == null || notList.isEmpty()) {
            return;
        }
        Logger.debug(LOG_TAG, "Clean expired notifications");
        long timeout = serviceConfig.getNotificationTimeout() * 1000;
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        long ts = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> it = notList.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            // An entry is kept if it was posted at or after now minus the timeout. For example,
            // with a timeout of 3600 s, a notification posted 3,000,000 ms ago stays, while one
            // posted 4,000,000 ms ago is cancelled.
            if (ts - timeout <= entry.getValue()) {
                continue;
            }
            Logger.debug(LOG_TAG, "Canceled notification for {0}", entry.getKey());
            notificationManager.cancel(entry.getKey(), NOTIFICATION_ID);
            it.remove();
        }
    }  
}
