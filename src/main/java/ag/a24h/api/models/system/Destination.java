/*
 * Describes a navigation target read by Gson, such as a promo, product, video, packet, channel or
 * filter, and opens it in the app. run makes sure the shared DataMain metadata is loaded, loading
 * it first if needed, and then calls start, which picks the action by type. Some branches act at
 * once on the given EventsFrame, while others fetch the object by id and continue in a loader
 * callback.
 */
package ag.a24h.api.models.system;

import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsFrame;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.views.PromoActivity;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

public class Destination extends DataObject {

    public static EventsFrame baseFragment;
    private static final String TAG = Destination.class.getSimpleName();

    @SerializedName("id")
    public long id;

    @SerializedName("type")
    public String type;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("src")
    public String src;

    @SerializedName("title")
    public String title;

    @SerializedName("description")
    public String description;

    @Override
    public long getId() {
        return id;
    }


    public Destination() {
    }

    public Destination(int id, String type, long timestamp) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
    }

    /**
     * When metadata is not loaded, onLoad calls run again so the check repeats before start; info
     * and error results are reported at level 4 and nothing is opened.
     */
    public void run(EventsFrame baseFragment) {

        if (DataMain.instance().getLoadMetaData()) {
            start(baseFragment);
        } else {
            DataMain.instance().load(new DataMain.Loader() {
                @Override
                public void onLoad() {
                    run(baseFragment);
                }

                @Override
                public void onInfo(String info) {
                    GlobalVar.GlobalVars().error(new Message(new Message.Error(info)), 4);
                }

                @Override
                public void onError(int code, Message msg) {
                    GlobalVar.GlobalVars().error(msg, 4);
                }
            });
        }
    }


    /**
     * type must not be null, because a switch on a null String throws NullPointerException; a type
     * that matches no case does nothing. timestamp is used as a time or an episode id depending on
     * the case.
     */
    public void start(EventsFrame baseFragment) {

        switch (type) {
            case "text":
            case "image":
                // The Destination itself goes to PromoActivity as the promo extra, with request
                // code 2.
                Intent mIntent = new Intent(baseFragment.getContext(), PromoActivity.class);
                mIntent.putExtra("promo", this);
                baseFragment.startActivityForResult(mIntent, 2);
                break;

            case "program":
                baseFragment.showProduct((int) id);
                break;

            case "video":
                baseFragment.showVideo(getId());
                break;

            case "packet":
                // нужно открыть пакет/подписку, но берём только id
                Subscription.Packet.packetsOne(id, new Subscription.Packet.LoaderOne() {
                    @Override
                    public void onLoad(Subscription.Packet obj) {
                        Intent intent = new Intent(WinTools.getActivity(), Settings2Activity.class);
                        intent.putExtra("page", 202);
                        intent.putExtra("obj", obj);
                        WinTools.getActivity().startActivityForResult(intent, 100);
                    }

                    @Override
                    public void onError(int code, Message msg) {
                        Log.i(TAG, "error:" + msg);
                        GlobalVar.GlobalVars().error(msg, 2);
                    }
                });
                break;

            case "playVideo":
                Video.one(id, new Video.LoaderOne() {
                    @Override
                    public void onLoad(Video obj) {
                        Intent intent = new Intent(WinTools.getActivity(), VodActivity.class);
                        intent.putExtra("video", obj);
                        // For this type timestamp carries the episode id.
                        intent.putExtra("episode_id", timestamp);
                        WinTools.getActivity().startActivityForResult(intent, 1);
                    }

                    @Override
                    public void onError(int code, Message msg) {
                        GlobalVar.GlobalVars().error(msg, 2);
                    }
                });
                break;

            case "channel":

                // The channel cached in DataMain is used when present; otherwise it is fetched by
                // id and played when the fetch returns, so in that path playback starts later.
                Channel channel = DataMain.instance().get(id);
                if (channel == null)
                    Channel.one((int) id, new Channel.LoaderOne() {
                        @Override
                        public void onLoad(Channel obj) {
                            baseFragment.playChannel(obj, timestamp);
                        }

                        @Override
                        public void onError(int code, Message msg) {
                            GlobalVar.GlobalVars().error(msg, 2);
                        }
                    });
                else {
                    baseFragment.playChannel(channel, timestamp);
                }
                break;

            case "playChannel":

                // Uses the same lookup as the channel case, but playback goes through
                // channelPlayback instead of baseFragment.playChannel.
                channel = DataMain.instance().get(id);
                if (channel == null)
                    Channel.one((int) id, new Channel.LoaderOne() {
                        @Override
                        public void onLoad(Channel obj) {
                            channelPlayback(obj, timestamp);
                        }

                        @Override
                        public void onError(int code, Message msg) {
                            GlobalVar.GlobalVars().error(msg, 2);
                        }
                    });
                else
                    channelPlayback(channel, timestamp);
                break;

            case "filter":
                baseFragment.showFilter(id);
                break;
        }

    }

    /**
     * The second argument to playBack is true only when time is 0. Only when playBack returns true
     * are the catalog hidden, the player shown and activeAdapter cleared. The controls are shown
     * 100 ms later through a Handler bound to the calling thread's Looper, so this must run on a
     * thread that has one, such as the main thread.
     */
    private void channelPlayback(Channel channel, long time) {

        if (channel.playBack(time, time == 0, true)) {
            GlobalVar.GlobalVars().action("hideCatalog", 0);
            GlobalVar.GlobalVars().action("showPlayer", 0);
            ApiViewAdapter.activeAdapter = null;

            new Handler().postDelayed(() -> {
                GlobalVar.GlobalVars().action("showPlayerControls", 0);
            }, 100);
        }

    }

}
