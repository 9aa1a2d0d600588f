/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. Each push becomes a
 * PushNotification that is stored on the application, shown as a system notification, and on API
 * 26+ also published to the Android TV home screen. onMessageReceived fills the object from the
 * notification payload first and then lets data-payload keys override it. It then calls
 * sendNotification, and either AndroidTVWatchNext for topic messages or AndroidTV for all others.
 * Both TV paths draw program ids from the same "LongPushId" preference counter, so they advance
 * one shared sequence. onNewToken saves the token to default shared preferences and registers a
 * notification channel.
 */
package ag.service;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.PushNotification;
import ag.common.tools.GlobalVar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Map;

public class a24hFirebaseMassagingService extends FirebaseMessagingService {

    private static final String TAG = a24hFirebaseMassagingService.class.getCanonicalName();


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The sender string is kept because it later decides the TV path: a sender containing
        // "topics" goes to Watch Next.
        String from = remoteMessage.getFrom();
        Log.d(TAG, "From: " + from);

        // A fresh object with an empty Destination is built for each message, so fields absent
        // from both payloads keep their defaults.
        PushNotification push = new PushNotification();
        push.destination = new Destination();

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification title: " + remoteMessage.getNotification().getTitle());
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // Title and body fill both the top-level fields and the destination, so the TV rows
            // and the system notification have text even without a data payload.
            push.destination.title = remoteMessage.getNotification().getTitle();
            push.title  = remoteMessage.getNotification().getTitle();
            push.body  = remoteMessage.getNotification().getBody();
            push.destination.description  = remoteMessage.getNotification().getBody();
        }



        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            // Defaults to "0", so a numeric destination type sent without a "value" key ends up
            // with id 0 instead of failing to parse.
            String value = "0";
            // Data keys are applied after the notification payload, so they overwrite what was
            // copied above. "title" sets only the destination title, while "notification_title"
            // and "description" set the text shown to the user; unknown keys are ignored.
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                if( entry.getKey().equals("type"))
                    push.destination.type  = entry.getValue();

                if( entry.getKey().equals("value"))
                    value  = entry.getValue();

                if( entry.getKey().equals("title"))
                    push.destination.title = entry.getValue();

                if( entry.getKey().equals("notification_title"))
                    push.title  = entry.getValue();

                if( entry.getKey().equals("description"))
                    push.body  = entry.getValue();

                if( entry.getKey().equals("action"))
                    push.action  = entry.getValue();

                if( entry.getKey().equals("icon"))
                    push.icon  = entry.getValue();
            }

            if( push.destination == null)
                return;

            // The meaning of "value" depends on the type: a numeric id for channel, program,
            // video, filter and packet, plain text for "text", and an image source for "image";
            // any other type leaves value unused.
            switch (push.destination.type ) {
                case "channel":
                case "program":
                case "video":
                case "filter":
                case "packet":
                    try {
                        // For example, type "program" with value "1234" gives destination id 1234,
                        // while a value like "abc" returns here, so the push is neither stored nor
                        // shown.
                        push.destination.id = Integer.parseInt(value);
                    } catch( NumberFormatException e) {
                        e.printStackTrace();
                        return;
                    }
                    break;

                case "text":
                    push.destination.description = value;
                    break;

                case "image":
                    push.destination.src = value;
                    break;

            }

            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

        }

        // The push is stored only when the running Application is the app's own a24hApplication
        // subclass.
        if( getApplication() instanceof a24hApplication) {
            ((a24hApplication) getApplication()).setPushNotification(push);
        }

        // The system notification is posted for every message that gets this far, before and
        // independent of the TV publishing below.
        sendNotification(push);

        // TV provider rows are written only on API 26 and above. Topic broadcasts become Watch
        // Next entries, and direct messages become preview programs in the app's own channel.
        if( Build.VERSION.SDK_INT >= 26 ) {
            if( from != null && from.contains("topics")) {
                Log.i(TAG, "topic" +from);
                AndroidTVWatchNext(push);
            } else
                AndroidTV(push);
        }
    }

    /**
     * Publishes the push as a clip in the app's preview channel and stops early when the stored
     * channel id is 0. Otherwise it allocates an id, builds the program with a launch intent
     * carrying the push as JSON, deletes any row with that id and inserts the new one.
     */
    private void AndroidTV(PushNotification push ) {

        String packageName = this.getPackageName();
        Log.i(TAG, "AndroidTV:start "+  packageName);

        long channelId = GlobalVar.GlobalVars().app().getAndroidChannelId();
        Log.i(TAG, "AndroidChannelId:" + channelId );
        if( channelId == 0)
            return;


        // The counter starts at 20000 and is incremented before the insert, so ids keep advancing
        // even if the insert later fails.
        long longPushId = GlobalVar.GlobalVars().getPrefLong("LongPushId", 20000);
        push.id = longPushId;
        GlobalVar.GlobalVars().setPrefLong("LongPushId", longPushId+1);


        PreviewProgram.Builder program = new PreviewProgram.Builder();
        String posterNormal = push.icon;

        Log.i(TAG, "LongPushId:" + push.id);

        // Weight is the offset from the start value, so newer pushes get higher weights: the first
        // push gets id 20000 and weight 0, the next gets 20001 and weight 1.
        int id = (int)(longPushId-20000);
        Log.i(TAG, "Weight:" + id);

        // The counter value is also appended to the title and used as the internal provider id, so
        // every row can be matched back to its sequence number.
        program
                .setChannelId(channelId)
                .setType(TvContractCompat.PreviewPrograms.TYPE_CLIP)
                .setTitle( push.title + " id:"+longPushId )
                .setDescription(push.body)
                .setId(longPushId)
                .setContentId( String.valueOf( push.destination.getId()))
                .setWeight(id )
                .setInternalProviderId( String.valueOf(longPushId));



        // Poster art is set only when the data payload supplied a non-empty "icon".
        if( posterNormal != null && !posterNormal.isEmpty())
        {
            program.setPosterArtUri(Uri.parse(posterNormal));
            Log.i(TAG, "PosterNormal: " + posterNormal);

            if( Build.VERSION.SDK_INT >= 26 ) {
                program.setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_2_3);
                Log.i(TAG, "ASPECT_RATIO_3_2: " + TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_2_3);
            }
        }

        Intent i = new Intent();

        // The activity name is built from the package name, so it must resolve to a
        // TvLoginActivity class directly under the application package.
        String activityToStart = packageName + ".TvLoginActivity";
        Log.i(TAG, "activityToStart:" + activityToStart);

        i.setClassName(packageName, activityToStart );
        i.setAction("NOTIFICATION");

        // The data URI embeds the same id, so each program's intent is distinct.
        i.setData(Uri.parse("content://"+  packageName + "/program/"+ longPushId ));

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Gson gson = new Gson();
        // The whole push, including the id assigned above, is serialized so the launched activity
        // can rebuild it from the "notification" extra.
        i.putExtra("notification", gson.toJson( push ));

        program.setIntent(i);


        try {
            // Clears any earlier row with the same id before inserting. A failure here is only
            // logged, so the insert is still attempted.
            getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(longPushId), null, null);
        } catch( Exception e)
        {
            Log.e(TAG,"error:"+ e.getMessage());
        }

        try {
            ContentResolver contentResolver = getContentResolver();
            // The provider returns the new row's URI, which is logged; an IllegalArgumentException
            // from the provider is printed and swallowed.
            Uri insert = contentResolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, program.build().toContentValues());
            Log.i(TAG, "AndroidTV:"+ insert);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes the push to the Watch Next row, so no channel id is needed. It uses the same
     * counter key as AndroidTV with a start value of 30000, which applies only when the key has
     * never been written; otherwise both methods continue the one sequence.
     */
    private void AndroidTVWatchNext(PushNotification push ) {

        String packageName = this.getPackageName();
        Log.i(TAG, "AndroidTV:start "+  packageName);


        long longPushId = GlobalVar.GlobalVars().getPrefLong("LongPushId", 30000);
        push.id = longPushId;
        GlobalVar.GlobalVars().setPrefLong("LongPushId", longPushId+1);


        WatchNextProgram.Builder program = new WatchNextProgram.Builder();
        String posterNormal = push.icon;


        // The weight is only logged here; the Watch Next builder below is not given it.
        int id = (int)(longPushId-20000);

        Log.i(TAG, "LongPushId:" + push.id);
        Log.i(TAG, "Weight:" + id);

        // Last engagement is set to the current time, and the title is the raw push title without
        // the id suffix used in the preview channel.
        program
                .setLastEngagementTimeUtcMillis(System.currentTimeMillis())
                .setType(TvContractCompat.PreviewPrograms.TYPE_CLIP)
                .setTitle( push.title )
                .setDescription(push.body)
                .setId(longPushId)
                .setContentId( String.valueOf( push.destination.getId()))
                .setInternalProviderId( String.valueOf(longPushId));

        if( posterNormal != null && !posterNormal.isEmpty())
        {
            program.setPosterArtUri(Uri.parse(posterNormal));
            Log.i(TAG, "PosterNormal: " + posterNormal);

            if( Build.VERSION.SDK_INT >= 26 ) {
                program.setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_2_3);
                Log.i(TAG, "ASPECT_RATIO_3_2: " + TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_2_3);
            }
        }

        Intent i = new Intent();

        String activityToStart = packageName + ".TvLoginActivity";
        Log.i(TAG, "activityToStart:" + activityToStart);

        i.setClassName(packageName, activityToStart );
        i.setAction("NOTIFICATION");

        i.setData(Uri.parse("content://"+  packageName + "/program/"+ longPushId ));

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Gson gson = new Gson();
        Log.i(TAG, "notification:" + gson.toJson( push ));
        i.putExtra("notification", gson.toJson( push ));

        program.setIntent(i);

        try {
            // Same delete-then-insert order as the preview path, but against the Watch Next table.
            getContentResolver().delete(TvContractCompat.buildWatchNextProgramUri(longPushId), null, null);
        } catch( Exception e)
        {
            Log.e(TAG,"error:"+ e.getMessage());
        }
        try {
            ContentResolver contentResolver = getContentResolver();
            Uri insert = contentResolver.insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, program.build().toContentValues());
            // Log when the provider rejected the insert
            if( insert == null )
                Log.w(TAG, "WatchNext insert rejected, id:" + longPushId);
            Log.i(TAG, "AndroidTV:"+ insert);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }



    /**
     * Called when a new FCM registration token is generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // The token is saved before the channel step, so it is stored even on older APIs where
        // channel creation is skipped.
        sendRegistrationToServer(token);
        if( Build.VERSION.SDK_INT >= 26 ) {
            // The channel id and name come from string resources, and importance is the default
            // level.
            String CHANNEL_ID = getString(R.string.default_notification_channel_id );
            CharSequence text = getString(R.string.app_name)+" уведомления";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;


            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, text, importance);
            channel.setDescription("");
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }


    /**
     * Stores the token in the default shared preferences.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // Two separate edits are each applied asynchronously, so the token and the
        // "push_token_set" flag are written independently; no network call is made.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
        preferences.edit().putString("push_token", token).apply();
        preferences.edit().putBoolean("push_token_set", true ).apply();
        Log.i( TAG , "push_token:" + token);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *  @param push FCM push object
     */
    private void sendNotification( PushNotification push  ) {
        Log.i(TAG, "sendNotification");
        // Tapping the notification opens Login2Activity, and CLEAR_TOP removes any activities
        // above an existing instance. Request code 0 with FLAG_ONE_SHOT means the pending intent
        // can be used only once.
        Intent intent = new Intent(this, Login2Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // The channel id is the application's TV channel id turned into a string, for example "0"
        // when none has been set.
        String channelId = String.valueOf(GlobalVar.GlobalVars().app().getAndroidChannelId());

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.stb)
                        .setContentTitle(push.title)
                        .setContentText(push.body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is registered on every call so that it exists before notify runs on
            // Android O and later.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        if (notificationManager != null) {
            // A fixed notification id of 0 means each new push replaces the previous one instead
            // of stacking.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }
}
