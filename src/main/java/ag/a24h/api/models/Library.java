/*
 * Models a content library read from the API and drives VOD playback of its contents. Two static
 * arrays cache the full library list (load) and the user's own libraries (loadSelf). Lookups by
 * id, access() and getMiPrice read these caches, so they give null, false or 0 until the matching
 * load has succeeded. The startPlayBack overloads lead to one request for the stream, which may
 * first load screenshots, picks a URL in onLoadStream, and then sets the current stream, content
 * and library before handing off to pack shots or a global "play_library" action. Other methods
 * load cover images and purchase packet data for this library.
 */
package ag.a24h.api.models;

import ag.a24h.Managers.PackShots;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.StreamContent;
import ag.a24h.api.models.system.Cover;
import ag.a24h.api.models.system.ImageScale;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsHandler;
import ag.advertising.AdStarter;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.Background;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ImageShow;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Library extends DataObject {
    private static final String TAG = "Library";

    @SerializedName("id")
    public int id;

    @Override
    public long getId() { return  id; }

    @SerializedName("library_type")
    public String libraryType;

    @SerializedName("title")
    public String title;

    @SerializedName("logo")
    public ImageScale logo;

    @SerializedName("cover")
    public Cover cover;

    @SerializedName("min_price")
    public float minPrice;

    /**
     * Returns the minPrice of the matching entry in the self-libraries cache, not this instance's
     * own minPrice; gives 0 when that cache is null or holds no entry with this id.
     */
    public float getMiPrice() {
        Library[] l = selfLibraries;
        if ( l != null)
            for ( Library li: l ) {
             if ( li.getId() == getId() )
                 return li.minPrice;
        }
        return 0f;
    }

    /**
     * Appends a fixed 320x120 size query to the cover's color_bg URL; without a cover or color_bg
     * it parses an empty string instead.
     */
    public Uri getCommonLogo() {
        String img = "";
        if ( cover != null && cover.color_bg != null ){
            img = cover.color_bg + "?w=320&h=120";
            Log.i(TAG, "channelImage img:" + img);
        }
        return Uri.parse( img );
    }

    @SerializedName("description")
    public String description;

    /**
     * Linear search of the cache filled by load(); gives null before that load or when no id
     * matches.
     */
    public static Library getLibrary(long id) {
        if ( allLibraries != null)
            for (Library l : allLibraries) {
                if (id == l.getId()) {
                    return l;
                }
            }
        return null;
    }

    /**
     * Same search over the cache filled by loadSelf(), which access() and getMiPrice also depend
     * on.
     */
    public static Library getSelLibrary(long id) {
        if ( selfLibraries != null)
            for (Library l : selfLibraries) {
                if (l.getId() == id) {
                    return l;
                }
            }
        return null;
    }

    /**
     * Each array is replaced only by a parse that yields non-null data, so a failed or empty
     * response keeps the previous array.
     */
    protected static Library allLibraries[] = null;
    protected static Library selfLibraries[] = null;

    /**
     * A JSON syntax error goes to the loader as code -1 with the exception text and leaves the
     * cache untouched. A null parse result, such as from an empty body, still reaches
     * loader.onLoad as null.
     */
    public static void load( final  Loader loader ){
         DataSource.call( new String[]{"libraries"},new ResponseObject.LoaderAll(){
             @Override
             public void onLoad(String text) {
                 Library[] data;
                 try {
                     data = new Gson().fromJson(text, Library[].class);
                 } catch (JsonSyntaxException  e) {
                     if (loader != null)
                         loader.onError( -1, new Message( new Message.Error( e.getMessage() ) ));
                     return;
                 }

                 if (data != null) {
                     allLibraries = data;
                 }
                 if (loader != null)
                     loader.onLoad( data );
             }
             @Override
             public void onError(int code, Message message) {
                if (loader != null) loader.onError( code, message);
             }
         } , null, true);
    }

    /**
     * Mirrors load() but goes through DataSource.callCache for users/self/libraries and feeds
     * selfLibraries.
     */
    public static void loadSelf( final Loader loader ){
        DataSource.callCache( new String[]{"users", "self", "libraries"}, new ResponseObject.LoaderAll(){
            @Override
            public void onLoad(String text) {
                Library[] data;
                try {
                    data = new Gson().fromJson(text, Library[].class);
                } catch (JsonSyntaxException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }

                if (data != null) {
                    selfLibraries = data;
                }
                if (loader != null)
                    loader.onLoad( data );
            }
            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError( code, message);
            }
        } , null, true);
    }

    /**
     * Playback is allowed only for libraries present in the user's own list, so this stays false
     * until loadSelf has filled it.
     */
    public boolean access() {
        return getSelLibrary( id ) != null;
    }


    /**
     * setCurrent stores the copy found in allLibraries, not the instance passed in, so the value
     * becomes null when that list lacks the id or is not loaded. Being LiveData, setValue here
     * must run on the main thread.
     */
    protected static MutableLiveData<Library> current = new MutableLiveData<>();
    public static void setCurrent(Library library) {
        Log.i(TAG, "setCurrent: " + library.id);
        current.setValue(getLibrary( library.id ));
    }
    public static Library getCurrent() {
        Log.i(TAG, "getCurrent: " + (current.getValue() == null ? current.getValue() : current.getValue().id) );
        return current.getValue();
    }
    /**
     * Returns 0 when no library is current.
     */
    public static long getCurrentId() {
        Log.i(TAG, "getCurrent: " + (current.getValue() == null ? current.getValue() : current.getValue().id) );
        return current.getValue() == null ? 0L : current.getValue().id;
    }
    public static boolean isCurrent(long id) {
        if (current.getValue() == null) return false;
        return current.getValue().id == id;
    }

    public Content content;

    /**
     * Passes ts 0, meaning no start position.
     */
    public void startPlayBack(Content content, boolean user_start, Start startPlayback) {
        startPlayBack(content, user_start, 0L, startPlayback);
    }

    public void startPlayBack(Content content, boolean user_start, long ts, Start startPlayback) {
        startPlayBack(true, content, user_start, ts, startPlayback);
    }

    /**
     * Passes history true.
     */
    public void startPlayBack(boolean fullScreen, Content content, boolean user_start, long ts, Start startPlayback) {
        startPlayBack(fullScreen, content, user_start, ts, true, startPlayback);
    }

    /**
     * Without access it reports StartType.access and sends no request. A null content returns
     * without calling startPlayback at all. The local argument is the inverse of fullScreen.
     */
    public void startPlayBack(boolean fullScreen, Content content, boolean user_start, long ts, boolean history, Start startPlayback) {
        if (!access()) {
            startPlayback.result(StartType.access);
            return;
        }
        if (content == null) return;
        startPlayBack(content, ts, user_start, !fullScreen, history, new Stream.LoaderOne() {
            @Override
            public void onLoad(Stream stream) {
                // onLoadStream already sets url to "drm" for DRM streams, so this only rejects a
                // stream that has neither a URL nor DRM data.
                if (stream.url == null && stream.drm == null) {
                    startPlayback.result(StartType.error);
                    return;
                }
                stream.setStreamContent(StreamContent.vod);
                ChannelList.setCurrent(null);
                stream.startPosition = ts;
                stream.startPositionOrigin = ts;
                // new Handler() binds to the calling thread's Looper. One second later it writes
                // the same ts again, overwriting any change made to the start position during that
                // second.
                Handler h = new Handler();
                h.postDelayed(() -> {
                    stream.startPosition = ts;
                    stream.startPositionOrigin = ts;
                }, 1000);

                ScheduleContent.setScheduleContentCurrent(null);

                Content.setCurrent(content);
                PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.vod);
                EventsHandler act = WinTools.getActivity();

                // The stream's ad settings become the global current ones before the ad check. A
                // user start from position 0 with ads present returns StartType.ad and skips the
                // play actions below.
                AdLinks.setCurrent(stream.adLinks);
                if (user_start && ts == 0 && AdStarter.adExist()) {
                        startPlayback.result(StartType.ad);
                        return;
                }

                // Pack shots play only if the stream has them, an activity exists, and the start
                // is either user-made or from 0; every other case goes through the "play_library"
                // action.
                if (stream.havePackShots() && act != null && (user_start || ts == 0)) {
                    // special ads before playback
                    PackShots.instance(act).play(Library.this, stream, content);
                } else
                    GlobalVar.GlobalVars().action( "play_library", content.getId(), stream );
                if (fullScreen) {
                    GlobalVar.GlobalVars().action("start_playback_content", content.getId(), content);
                }
                // Reported as ok on both the pack-shot and the plain play path.
                startPlayback.result(StartType.ok);
            }
            @Override
            public void onError(int code, Message message) {
                // 401 maps to auth_error. 403 maps to access only when error_code is
                // "Subscription_needed"; for example, a 403 with any other code, and every other
                // status, maps to error.
                if (startPlayback == null) return;
                String error_code = "";
                error_code = message != null && message.error_code != null ? message.error_code : "";
                switch (code) {
                    case 401:
                        startPlayback.result(StartType.auth_error);break;
                    case 403:
                        if ("Subscription_needed".equals(error_code))
                            startPlayback.result(StartType.access);
                        else {
                            startPlayback.result(StartType.error);
                        }
                        break;
                    default:
                        startPlayback.result(StartType.error);
                }
            }
        });
    }

    /**
     * Skips the access check and the start-result mapping; uses ts 0, local false and history
     * true.
     */
    public void startPlayBack(Content content, boolean actual, Stream.LoaderOne loader) {
        startPlayBack( content, 0L, actual, false, true, loader);
    }

    /**
     * hls_mbr overrides hls first. With type "hls" and hls_mbr set, url becomes hls_mbr. With type
     * "local" and local null, url falls back to hls. Any drm value then replaces url with the
     * "drm" marker.
     */
    protected void onLoadStream( Stream stream, final Stream.LoaderOne loader  ) {
        if (stream.hls_mbr != null) stream.hls = stream.hls_mbr;
        String type = Stream.streamType().key;
        switch (type) {
            case "hls": if (stream.hls != null) stream.url = stream.hls; break;
            case "local": stream.url = stream.local; break;
            case "local_low": stream.url = stream.local_low; break;
        }
        if (stream.url == null && stream.hls != null) stream.url = stream.hls;
        if (stream.drm != null) stream.url = "drm";
        // A missing URL is reported to the loader as -1 and shown as a global error, but only when
        // a loader is given.
        if (stream.url == null) {
            if (loader != null) {
                loader.onError(-1, null);
                GlobalVar.GlobalVars().error(new Message( new Message.Error( WinTools.getString(ag.a24h.R.string.error_play_vod) ) ), 3);
            }
        } else {
            // Current stream and library are set before loader.onLoad, so the callback can already
            // read them.
            Stream.setCurrent(stream);
            setCurrent(Library.this);
            if (loader != null) loader.onLoad(stream);
        }
    }


    /**
     * ts is sent only when positive. preview is the inverse of the current full-screen state. The
     * library becomes current before the request, not just after it succeeds.
     */
    public void startPlayBack(Content content, long ts, boolean user_start, boolean local, boolean history, Stream.LoaderOne loader) {
        HashMap<String, String> data = new HashMap<>();
        if (ts > 0L) data.put("ts", String.valueOf(ts));
        data.put("preview", String.valueOf( !ScreenState.isFullScreen() ));
        setCurrent(Library.this);

        DataSource.call(new String[]{"libraries", String.valueOf(id), "contents", content.getStringId(),"stream"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String text) {
                try {
                    Stream stream = new Gson().fromJson(text, Stream.class);
                    if (stream == null) {
                        if (loader != null) loader.onError(-1, new Message(new Message.Error(WinTools.getString(ag.a24h.R.string.error_play_vod))));
                        return;
                    }
                    stream.setStreamContent(StreamContent.vod);
                    if (stream.stat != null) {
                        // Counts a user start as 1 and any other start as 0, and passes ts times
                        // 1000, so ts 90 is sent as 90000.
                        Metrics.playbackStart(stream.stat.id, 0, content, null, user_start ? 1L : 0L, ts * 1000, Library.this.id);
                    }
                    stream.startPosition = ts;

                    // When timings exist, screenshots load first, and both the success and the
                    // failure path still call onLoadStream, so a screenshot failure does not stop
                    // playback. On every path, start_history_library is posted 100 ms later only
                    // for a resumed (non-zero ts) user start with history on.
                    if (stream.screenshotTimings != null) {

                        // load ScreenShot slides if src link is present
                        stream.loadScreenShot( new Stream.ScreenShot.Loader() {
                            @Override
                            public void onLoad(Stream.ScreenShot result) {
                                stream.screenShots = result;
                                onLoadStream( stream, loader );
                                if ( ts != 0L && history && user_start )
                                    new Handler().postDelayed( () -> GlobalVar.GlobalVars().action( "start_history_library", content.getId(), Library.this ), 100L);
                                GlobalVar.GlobalVars().action( "update_screens", 0L );
                            }
                            @Override
                            public void onError(int code, Message message) {
                                GlobalVar.GlobalVars().error(message, 4L);
                                if (ts != 0L && history && user_start)
                                    new Handler().postDelayed( () -> GlobalVar.GlobalVars().action( "start_history_library", content.getId(), Library.this ), 100L);
                                onLoadStream( stream, loader );
                            }
                        } );
                    } else {
                        if ( ts != 0L && history && user_start)
                            new Handler().postDelayed( () -> GlobalVar.GlobalVars().action( "start_history_library", content.getId(), Library.this ), 100L);
                        onLoadStream( stream, loader );
                    }
                } catch ( JsonSyntaxException | OutOfMemoryError e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }
            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, data );
    }

    /**
     * Width and height are scaled through GlobalVar.scaleVal before going into the cropped image
     * query. cover.bg, when present, is loaded separately as the view's background.
     */
    public void image(@NonNull ImageView imageView, int w, int h) {
        w = GlobalVar.scaleVal(w);
        h = GlobalVar.scaleVal(h);

        if (cover != null && cover.color_bg != null) {
            String img =  cover.color_bg + "?" + "w=" + w + "&h=" + h + "&crop=true";
            Log.i(TAG, "channelImage img:" + img);
            // Loads the same URL into the view through both ImageShow and Glide.
            ImageShow.load(img).into(imageView);
            try {
                // Glide.with can throw IllegalArgumentException, for example for a destroyed
                // activity, so it is caught and only printed.
                Glide.with(imageView.getContext()).asBitmap().load(img).into(imageView);
            } catch ( IllegalArgumentException e ) { e.printStackTrace(); }

            if (cover.bg != null && !cover.bg.isEmpty()) {
                String img_bg =  cover.bg + "?" + "w=" + w + "&h=" + h + "&crop=true";
                Log.i(TAG, "channel background:" + img_bg);
                try {
                Glide.with(imageView.getContext()).asBitmap().load(img_bg).into(new Background() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        Drawable banner = new BitmapDrawable(imageView.getContext().getResources(), resource);
                        Log.i( TAG, "onBitmapLoaded");
                        imageView.setBackground(banner);
                    }
                });
                } catch ( IllegalArgumentException e ) { e.printStackTrace(); }
            }
        } else {
            // Without a cover, both image and background are cleared, so nothing from an earlier
            // load stays on the view.
            imageView.setImageDrawable(null);
            imageView.setBackground(null);
        }
    }

    /**
     * Each packet's id is overwritten with its position, giving 0..n-1 whatever the JSON held, and
     * a null body becomes an empty array.
     */
    public void quickPackets(PayProduct.Loader loader) {
        DataSource.call(new String[]{"libraries", String.valueOf(id), "quick_sales_packets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String text) {
                QuickPackets[] nodes;
                Gson gson = new Gson();
                try {
                    nodes = gson.fromJson(text, QuickPackets[].class);
                    if (nodes == null) nodes = new QuickPackets[0];
                    for (int i = 0; i < nodes.length; i++)
                        nodes[i].id = i;
                } catch (JsonSyntaxException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                if (loader != null) loader.onLoad(nodes);
            }
            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Fetches the short purchase list, then converts it through Billing's getPayProduct before
     * passing it to the loader.
     */
    public void purchasePacket(final PayProduct.Loader loader) {
        // purchase/pack short
        purchasesShort(new Billing.IdsShort.Loader() {
            @Override
            public void onLoad(Billing.IdsShort[] result) {
                if ( loader != null ) loader.onLoad(Billing.getInstance().getPayProduct(result));
            }
            @Override
            public void onError(int code, Message message) {
                if ( loader != null ) loader.onError(code, message);
            }
        });
    }

    /**
     * IllegalStateException is caught along with syntax errors. A null parse result is passed on
     * to onLoad unchanged.
     */
    public void purchasesShort(Billing.IdsShort.Loader loader) {
        DataSource.call(new String[]{"libraries", String.valueOf(id), "purchasepacket_short"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String text) {
                Billing.IdsShort[] cs;
                try {
                    cs = new Gson().fromJson(text, Billing.IdsShort[].class);
                } catch ( JsonSyntaxException | IllegalStateException e ){
                    if ( loader != null ) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                if ( loader != null ) loader.onLoad(cs);
            }
            @Override
            public void onError(int code, Message message) {
                if ( loader != null ) loader.onError(code, message);
            }
        },null);
    }

    /**
     * Callback used by load and loadSelf; failures arrive through onError, as those methods call
     * it.
     */
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Library[] librarys );
    }
}
