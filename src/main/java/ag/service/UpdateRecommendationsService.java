/*
 * Publishes one recommended program per run while a user is logged in. onHandleIntent fetches the
 * recommended list, reverses it, and picks the first program whose id is not yet in the "recIds"
 * preference. On Android O and later, createNotificationChannel must run before AndroidTV: it sets
 * AndroidChannelId, and AndroidTV inserts a preview program into that home-screen channel. Older
 * versions get a ContentRecommendation notification with an image loaded by Glide. Work runs on
 * the IntentService worker thread, so the blocking network and image calls do not block the main
 * thread.
 */
package ag.service;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.Api;
import ag.a24h.api.Auth;
import ag.a24h.api.models.Program;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.recommendation.app.ContentRecommendation;
import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import com.bumptech.glide.Glide;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

public class UpdateRecommendationsService extends IntentService {
    private static final String TAG = UpdateRecommendationsService.class.getName();
    /**
     * Created in onCreate and used by createNotification to post.
     */
    private NotificationManager mNotifyManager;
    private static final int MAX_RECOMMENDATIONS = 1;
    /**
     * Preview channel row id. 0 means no channel exists, and AndroidTV then does nothing.
     */
    private long AndroidChannelId = 0;

    public UpdateRecommendationsService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG,"UpdateRecommendationsService onCreate");
        // Without an activity, this service becomes the WinTools context so helpers that need one
        // still work in the background.
        if(WinTools.getActivity() == null) {
            WinTools.setContext(this);
        }
        if(mNotifyManager == null) {
            mNotifyManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.i(TAG,"UpdateRecommendationsService onHandleIntent");

        if(intent == null)
            return;
        Log.i(TAG, "UpdateRecommendationsService onHandleIntent" + "  getAction:"+intent.getAction());
        Log.i(TAG, "UpdateRecommendationsService onHandleIntent" + "  getDataString:"+intent.getDataString());
        Log.i(TAG, "UpdateRecommendationsService onHandleIntent" + "  getData:"+intent.getData());
        // A missing or empty access token ends the run, so nothing is recommended while logged
        // out.
        if(Auth.currentToken == null  || Auth.currentToken.access_token == null || Auth.currentToken.access_token.equals("")) {
            Log.i(TAG,"UpdateRecommendationsService currentToken is empty");
            return;
        }

        // GlobalVar gets the application before the API call and the preference reads below.
        GlobalVar.GlobalVars().setApp((a24hApplication) getApplication());
        Program[] list = Api.programsRecommendedDirect();
        Log.i(TAG,"UpdateRecommendationsService all ");
        if(list == null) return;
        Log.i(TAG,"UpdateRecommendationsService count:"+list.length);
        // Holds tokens like "|12||57|". The bars on both sides make "|12|" not match inside
        // "|123|".
        String ids = GlobalVar.GlobalVars().getPrefStr("recIds");
        // Arrays.asList is backed by the array, so this reverses list in place and the loop starts
        // from the API's last entry.
        Collections.reverse(Arrays.asList(list));
        // Recommend only the first program that was not recommended before
        for (Program program: list) {
            if(ids.contains("|"+program.id+"|")) continue;
            Log.i(TAG,"UpdateRecommendationsService program:"+program.id+" name:"+program.name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel();
                AndroidTV(program);
            } else
                createNotification(program);
            // Appended and saved right after publishing, so each program is offered at most once
            // across runs.
            ids += "|" + program.id + "|";
            GlobalVar.GlobalVars().setPrefStr("recIds", ids);
            break;
        }
    }
    /**
     * Needs AndroidChannelId from createNotificationChannel. When that left it at 0, the program
     * is silently skipped, though onHandleIntent still records its id.
     */
    private void AndroidTV(Program program) {
        if(AndroidChannelId != 0) {
            final PreviewProgram.Builder PreviewProgramBuilder = new PreviewProgram.Builder();
            String img = program.getImageTypeAr("poster", "16:9");
            Log.i(TAG, "PosterNormal: " + img);
            // The program id doubles as row id, content id and internal provider id, which lets
            // the delete below target the row from a previous run.
            PreviewProgramBuilder.setChannelId(AndroidChannelId)
                    .setType(4)
                    .setTitle(program.name)
                    .setDescription(program.description)
                    .setPosterArtUri(Uri.parse(img))
                    .setId(program.id)
                    .setContentId(String.valueOf(program.id))
                    .setInternalProviderId(String.valueOf(program.id));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PreviewProgramBuilder.setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9);
            }
            final String activityToStart = getPackageName() + ".TvLoginActivity";
            final String intentAction = "PREVIEW";
            Intent intent2 = new Intent();
            Log.i(TAG, "activityToStart:"+activityToStart);
            intent2.setClassName(getPackageName(), activityToStart);
            intent2.setAction(intentAction);
            intent2.setData(Uri.parse("content://" + getPackageName() + "/program/"+program.id));
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PreviewProgramBuilder.setIntent(intent2);

            // An existing row with this id is removed first so the insert does not clash, and a
            // failed delete is only logged.
            try {
                getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(program.id), null, null);
            }catch (Exception e){
                e.printStackTrace();
            }
            try {
                // The returned row URI is only logged, and a rejected insert is logged and
                // skipped.
                Uri uri = getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, PreviewProgramBuilder.build().toContentValues());
                Log.i(TAG, "AndroidTV:" + uri);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Reads the stored channel id and, when it is 0, creates a preview channel named after the app
     * that links to TvLoginActivity. The new id is the last path segment of the inserted row's
     * URI. It is saved to preferences, the logo is stored, and the system is asked to show the
     * channel. If the insert yields no URI, the id stays 0 and the next run tries again.
     */
    private void createNotificationChannel() {
        AndroidChannelId = GlobalVar.GlobalVars().getPrefLong("AndroidTVChannelRecommend", 0);
        if( 0 == AndroidChannelId ) {
            try {
                String AUTHORITY = getPackageName();
                // An intent URI in the "#Intent;...;end" form that Intent.parseUri reads, naming
                // TvLoginActivity in this package.
                final String appLink = "content://" + AUTHORITY
                        + "/#Intent;category=android.intent.category.LAUNCHER"
                        + ";launchFlags=0x20000000" + ";package=" + AUTHORITY + ";component="
                        + AUTHORITY + "/.TvLoginActivity;end";
                Channel.Builder ChannelBuilder = new Channel.Builder();
                Log.i(TAG, "appLink:" + appLink);
                ChannelBuilder
                        .setType(TvContractCompat.Channels.TYPE_PREVIEW).setDisplayName(getString(R.string.app_name))
                        .setAppLinkIntentUri(Uri.parse(appLink));
                Intent intent2 = new Intent();
                intent2.setClassName(AUTHORITY, AUTHORITY + ".TvLoginActivity");
                ChannelBuilder.setAppLinkIntent(intent2);
                Log.i(TAG, "AndroidTV channelId:" + AndroidChannelId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Uri channelUri = getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI,
                            ChannelBuilder.build().toContentValues());
                    Log.i(TAG, "channelUri:" + channelUri);
                    if (channelUri != null && channelUri.getLastPathSegment() != null) {
                        // NumberFormatException is an IllegalArgumentException, so a non-numeric
                        // segment lands in the catch below with the id still 0.
                        AndroidChannelId = Long.parseLong(channelUri.getLastPathSegment());
                        GlobalVar.GlobalVars().setPrefLong("AndroidTVChannelRecommend", AndroidChannelId);
                        final Bitmap logo = BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_round);
                        ChannelLogoUtils.storeChannelLogo(this, AndroidChannelId, logo);
                        TvContractCompat.requestChannelBrowsable(this, AndroidChannelId);
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Background image URL: the cover when present, otherwise the "wide" image, with size
     * parameters appended. If scaleVal(640) gave 960 and scaleVal(360) gave 540, the URL would end
     * "?w=960&h=540&resize=true".
     */
    private void createNotification(Program program) {
        ContentRecommendation.Builder builder =
                new ContentRecommendation.Builder()
                        .setBadgeIcon(R.drawable.ico);
        int x = GlobalVar.scaleVal(640);
        int y = GlobalVar.scaleVal(360);
        String img = null;
        if(program.cover != null)
            img = program.cover;
        else
            img = program.getImage("wide");
        img = img + "?w="+x+"&h="+y+"&resize=true";
        Log.i(TAG, "Img: " + img);
        builder.setIdTag("Program" + program.getId())
                .setTitle(program.name)
                .setBackgroundImageUri(img)
                .setText(program.shortDescription)
                .setContentIntentData(ContentRecommendation.INTENT_TYPE_ACTIVITY,
                        buildPendingIntent(program), 0, null);
        //Content Image
        Bitmap bitmap = null;
        try {
            // Blocks the worker thread until Glide delivers the bitmap. On interruption or load
            // failure the bitmap stays null and the recommendation goes out without a content
            // image.
            bitmap = Glide.with(getApplication()).asBitmap().load(img)
                    .submit(x,y).get();
        } catch (InterruptedException e) {
            Log.i(TAG, "error:"+e.getMessage());
        } catch (ExecutionException e) {
            Log.i(TAG, "error:"+e.getMessage());
        }
        if(bitmap != null)
            builder.setContentImage(bitmap);
        builder.setAutoDismiss(true);
        try {
            ContentRecommendation contentRecommendation = builder.build();

            Notification notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder n = new Notification.Builder(getApplicationContext(), String.valueOf(AndroidChannelId));
                n.setContentTitle(program.name)
                        .setContentText(program.description)
                        .setSmallIcon(R.drawable.ico);
                n.setChannelId(String.valueOf(AndroidChannelId));
                notification = n.build();
            } else
                notification = contentRecommendation.getNotificationObject(getApplicationContext());

            Log.i(TAG, "Recommending program " + program.name + " channel:" + AndroidChannelId);
            // The notification id is the program id cast to int, so posting the same program again
            // replaces its notification.
            mNotifyManager.notify((int) program.getId(), notification);
        }catch (NoClassDefFoundError e){
            Log.i(TAG, "error:"+e.getMessage());
        }
    }
    /**
     * Returns the intent to be triggered when the user clicks on a notification.
     * @return Intent
     */
    private Intent buildPendingIntent(Program program) {
        final String intentAction = "PREVIEW";
        // Opens Login2Activity, while the preview-program path opens TvLoginActivity.
        Intent intent = new Intent(this, Login2Activity.class);
        intent.setAction(intentAction);
        intent.setData(Uri.parse("content://" + getPackageName() + "/program/"+program.id));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }
}
