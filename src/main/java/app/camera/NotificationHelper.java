/*
 * Builds and posts the app's notifications: a setup prompt, a remove-ads reminder, an alert when a
 * scheduled SMS is sent and one for an incoming SMS. Each public method makes an intent for its
 * target activity plus a notification id and passes them to showNotification. That method wraps
 * the intent in a back-stack PendingIntent, picks the muted or default channel and a big-text or
 * big-picture style. It then makes sure both channels exist and posts only when notifications are
 * enabled.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.messaging.sms.Prefs;

import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.activities.BackupActivity;
import com.evtavia.schedule.android.activities.FlavourMainActivity;
import com.evtavia.schedule.android.activities.SettingsLockAppActivity;
import com.evtavia.schedule.android.activities.SmsActivity;
import com.evtavia.schedule.android.models.Contact;
import com.evtavia.schedule.android.models.ScheduledSms;

import java.util.Objects;
import java.util.Random;

public class NotificationHelper {

  public static void showSetupNotification(Context context) {
    boolean backupVisited = Prefs.getInstance().getBoolean("backup_activity_visited");
    String title, text;
    Intent intent;
    // The backup prompt appears only while this app is the default SMS app and the backup screen
    // has never been visited; otherwise the app-lock prompt is shown.
    if (SmsProvider.isDefaultSmsApp(context) && !backupVisited) {
      intent = new Intent(context, BackupActivity.class);
      intent.setAction(BackupActivity.class.getName());
      title = context.getString(R.string.backup_restore);
      text = context.getString(R.string.backup_notification_text);
    }else{
      intent = new Intent(context, SettingsLockAppActivity.class);
      intent.setAction(SettingsLockAppActivity.class.getName());
      title = context.getString(R.string.app_lock_notification_title);
      text = context.getString(R.string.app_lock_notification_text);
    }

    intent.setFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    Random random = new Random();
    // Any int may come out, so repeated setup notifications normally post side by side instead of
    // replacing each other.
    int id =random.nextInt();
    showNotification(context, id, title, text, intent, false, null);
  }

  @SuppressLint("MissingPermission")
  private static void showNotification(Context context, int notificationId, String title,
                                       String text,
      Intent intent, boolean muted, Bitmap bitmap) {
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    stackBuilder.addNextIntentWithParentStack(intent);
    // The notification id doubles as the request code, so notifications with different ids keep
    // separate PendingIntents, and a reused id has its extras replaced by FLAG_UPDATE_CURRENT.
    PendingIntent resultPendingIntent =
        stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    // Muted contacts go to the low-importance channel, which plays no sound.
    String channelId = muted ? "muted_channel" : "default_channel";

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(text)
        .setAutoCancel(true)
        .setContentIntent(resultPendingIntent)
        .setPriority(NotificationCompat.PRIORITY_HIGH);

    NotificationCompat.Style style;
    if (bitmap == null) {
      style = new NotificationCompat.BigTextStyle().bigText(text);
    } else {
      builder.setLargeIcon(BitmapUtils.toLargeIcon(bitmap));
      // Clearing the big large icon hides the thumbnail when expanded, so the photo is not shown
      // twice.
      style = new NotificationCompat.BigPictureStyle()
          .bigPicture(BitmapUtils.toBigPicture(bitmap))
          .bigLargeIcon((Bitmap) null)
          .setSummaryText(text);
    }
    builder.setStyle(style);

    // Must run before the channel lookup below, since requireNonNull throws when the chosen
    // channel does not exist.
    createNotificationChannels(context);
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
      NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
      Objects.requireNonNull(notificationChannel);

      notificationManager.createNotificationChannel(notificationChannel);

    }

    // When the user has turned notifications off, nothing is posted, though the channels are still
    // created.
    if (notificationManager.areNotificationsEnabled()) {
      notificationManager.notify(notificationId, builder.build());
    }
  }

  public static void showRemoveAdsNotification(Context context) {
    Intent intent = new Intent(context, FlavourMainActivity.class);
    intent.setAction(FlavourMainActivity.class.getName());
    intent.setFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("remove_ads_alarm_set", true);
    Random random = new Random();
    int id = random.nextInt();
    showNotification(context, id, context.getString(R.string.app_name), context.getString(R.string.remove_ads_notification_text), intent, false, null);
  }

  public static void showSmsSentNotification(Context context, ScheduledSms smsSent) {

    Intent intent = new Intent(context, SmsActivity.class);
    intent.putExtra("phone_number", smsSent.getPhoneNumber());

    intent.setFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    String title = context.getString(R.string.sms_should_sent_title);
    String text = String.format(context.getString(R.string.sms_sent),
        smsSent.getContact().getDisplayName());

    Random random = new Random();
    // Ids fall in 0 to 9999, a range that ids from the other methods can also land in.
    int id = random.nextInt(10000);

    showNotification(context, id, title, text, intent, smsSent.getContact().isMuted(), null);
  }

  public static void showIncomingSmsNotification(Context context, Contact contact,
      String smsText, Bitmap photo) {
    Intent intent = new Intent();
    intent.setClass(context, SmsActivity.class);
    intent.setAction(SmsActivity.class.getName());

    intent.putExtra("phone_number", contact.getPhoneNumber());
    intent.setFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The id comes from the number, so a new message from the same contact replaces that contact's
    // earlier notification.
    int id = phoneNumberToId(contact.getPhoneNumber());
    showNotification(context, id, contact.getDisplayName(), smsText, intent, contact.isMuted(), photo);
  }

  public static int phoneNumberToId(String phoneNumber){
    // This is the fallback for anything that won't parse, such as null and digitless numbers.
    // "555-0199" gives 5550199; a number over 2147483647, such as "+1 555 010 9999", keeps the
    // low 32 bits of its value, so it still gets an id of its own.
    int id = 999999999;
    try {
      // Stripping non-digits turns an all-symbol string into "", which throws and falls back, as
      // does a null number or one with twenty or more digits that overflows a long.
      id = (int) Long.parseLong(phoneNumber.replaceAll("\\D",""));
    }catch (Exception e){}
    return id;
  }

  /**
   * Creates only channels that are missing, so repeated calls are cheap; before Android O it does
   * nothing.
   */
  private static void createNotificationChannels(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager =
          context.getSystemService(NotificationManager.class);

      if (notificationManager == null) {
        return;
      }

      // Android keeps a channel's settings once created, so edits to the values below reach only
      // devices where the channel does not exist yet.
      if (notificationManager.getNotificationChannel("default_channel") == null) {
        NotificationChannel channel = new NotificationChannel(
            "default_channel",
            "Messages",
            NotificationManager.IMPORTANCE_HIGH);

        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        // The pattern waits 0 ms, vibrates 250 ms, pauses 250 ms, then vibrates 250 ms more.
        channel.setVibrationPattern(new long[]{0, 250, 250, 250});
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build();
        channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
        notificationManager.createNotificationChannel(channel);
      }

      if (notificationManager.getNotificationChannel("muted_channel") == null) {
        // Low importance keeps this channel silent, so no sound is set, but lights and vibration
        // match the default channel.
        NotificationChannel mutedChannel = new NotificationChannel("muted_channel",
            "Muted",
            NotificationManager.IMPORTANCE_LOW);

        mutedChannel.enableLights(true);
        mutedChannel.setLightColor(Color.BLUE);
        mutedChannel.setVibrationPattern(new long[]{0, 250, 250, 250});

        notificationManager.createNotificationChannel(mutedChannel);
      }
    }
  }
}
