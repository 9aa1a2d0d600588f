/*
 * Represents one TV channel and drives both its programme guide and the start of playback.
 * guideList fetches a day's schedule, merges it with the days already loaded and mirrors the
 * result onto the channel instance held by DataMain. playBack checks channel access, archive
 * payment and age in that order, showing dialogs that may call playBack again. It then requests a
 * stream Url and broadcasts it as a play_url intent. access looks the id up in DataMain, so these
 * checks depend on DataMain already holding the user's channels.
 */
package ag.common.models;

import ag.common.tools.DataCallback;
import ag.common.tools.GlobalVar;
import ag.common.tools.ModelMan;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.tv.a24h.R;
import ag.tv.a24h.tools.DataMain;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class Channels extends JObject {
    @SerializedName("name")
    public String name;

    public final static String TAG =  Channels.class.getSimpleName();
    /**
     * Static and shared by every channel: true when the latest playBack call was for live
     * (position 0), set before any access check.
     */
    public static boolean bPlaybackLive = true;

    @SerializedName("id")
    public int id;
    @SerializedName("priorety")
    public int priorety;
    @SerializedName("img")
    public Image img;
    @SerializedName("age")
    public int age;
    @SerializedName("logo")
    public Image logo;
    @SerializedName("bigimg")
    public Image bigimg;
    @SerializedName("ascpectRatio")
    public int ascpectRatio;

    /**
     * Merged guide entries of every loaded day, in day-key order; null until the first guideList
     * reply.
     */
    public Guide[] guides = null;
    /**
     * Day strings already requested; a day is added when its request is sent, before the reply
     * arrives.
     */
    protected Vector<String> days = new Vector<String>();


    public long getId() { return id;};

    /**
     * Each loaded day's guide array keyed by the day string; replaced by a TreeMap after each
     * reply so iteration follows key order.
     */
    Map<String,Guide[]> allGuide = new HashMap<>();

    /**
     * Fetches profile/channels3 and passes the decoded array to the loader without storing it.
     */
    static public void LoadAll(final Loader loader) {
        Map<String, String> param = new HashMap<>();

        ModelMan.getInstance().api("profile/channels3",param,new DataCallback() {
                @Override
                public void callbackCall(String data) {
                    Gson gson = new Gson();
                    Channels[] list = gson.fromJson(data, Channels[].class);
                    loader.onLoad(list);
                }
            },null);
    }

    /**
     * True once guideList has been called for that day, whether or not its reply has come back.
     */
    public boolean exist(String day) {
        int  nSrc = days.indexOf(day);
        return nSrc != -1;
    }


    public void guideList(final String day,final Loader loader)
    {
        int  nSrc = days.indexOf(day);
        Log.i(TAG, "Search:"+ day +" index:"+nSrc);
        // A cache hit returns the whole merged list of all loaded days, not only the entries for
        // day.
        if (guides != null && nSrc!=-1)
        {
            loader.onLoad(guides);
        } else {
            Map<String, String> param = new HashMap<>();
            param.put("channels_id", String.valueOf(id));
            param.put("sort", "start");
            param.put("date", day);
            days.add(day);

            ModelMan.getInstance().api("epg/epgguide",param,new DataCallback() {
                @Override
                public void callbackCall(String data) {
                    Gson gson = new Gson();
                    Guide[] list = gson.fromJson(data, Guide[].class);
                    // Flags the first entry of each new day() value so a list can show a date
                    // header; e.g. day() values 5, 5, 6 give showDate true, false, true. Each
                    // entry is compared only with the one before it.
                    int nDay = -1;
                    for (Guide gdn : list)
                    {
                        if (nDay != gdn.day())
                        {
                            nDay = gdn.day();
                            gdn.showDate = true;
                        } else {
                            gdn.showDate = false;
                        }
                    }

                    // keep loaded days sorted and merge them into one list
                    allGuide.put(day,list);
                    // The ordering is plain string comparison of the day keys, so the merged list
                    // is chronological only if the day format sorts that way.
                    allGuide = new TreeMap<>(allGuide);

                    Iterator it = allGuide.entrySet().iterator();
                    int z = 0;
                    ArrayList<Guide> all = new ArrayList<>();

                    while (it.hasNext()) {
                        z++;
                        Map.Entry pairs = (Map.Entry) it.next();
                        Log.i(TAG, z+" Show:"+pairs.getKey());
                        List<Guide> merged = new ArrayList<Guide>(Arrays.asList((Guide[])pairs.getValue()));
                        all.addAll(merged);
                    }
                    // The ArrayList is copied element by element into a fresh array that becomes
                    // the new guides value.
                    Guide[]  res = new Guide[all.size()];

                    for (int i = 0; i < all.size(); i++)
                        res[i] = all.get(i);
                    Log.i(TAG, "Size:"+res.length);
                    list = res;
                    guides = list;
                    // The instance held by DataMain may be a different object from this one, so it
                    // receives the same merged array.
                    Channels cnl = DataMain.instanse().get(id);
                    if (cnl != null)
                        cnl.guides = list;
                    loader.onLoad(list);
               }
           },null);
       }
    }


    /**
     * Finds the first catalog channel with this id and shows that instance's access dialog; if no
     * catalog lists it, only a plain error alert with a no-op listener appears. getCatalogs must
     * return non-null.
     */
    static public void accessMessage(long cnl_id,final Context active) {
        Catalog[] nList =  DataMain.instanse().getCatalogs();

        for (Catalog ctg : nList)
        {
            for (Channels cnl : ctg.channels)
                if (cnl.id == cnl_id)
                {
                    cnl.accessMessage(active);
                    return;
                }
        }


        WinTools.alert(active.getString(R.string.title_error),active.getString(R.string.title_access),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }
    /**
     * Shown when archive playback is requested with no payments: the negative button broadcasts an
     * event asking to open settings page 0, any other button falls back to live playback.
     */
    public void accessMessage2(final Context active)
    {
        WinTools.confirm(active.getString(R.string.title_error),active.getString( R.string.access_archive), "подключить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE)
                {
                    Intent intent = new Intent("event");
                    intent.putExtra("action", "showSettings");
                    intent.putExtra("value", 0);
                    active.sendBroadcast(intent);
                } else {
                    playBack(0,active);
                }
            }
        });
    }

    public void accessMessage(final Context active){
        // A positive contValue selects the message that includes that count; otherwise the message
        // lists the tariffs that carry this channel.
        if (DataMain.instanse().contValue() > 0)
        {
            WinTools.confirm(active.getString(R.string.title_error), active.getString(R.string.access_many,DataMain.instanse().contValue()), "оплатить",  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_NEGATIVE)
                    {
                        Intent intent = new Intent("event");
                        intent.putExtra("action", "showSettings");
                        intent.putExtra("value", 0);
                        active.sendBroadcast(intent);
                    } else {
                        playBack(0,active);
                    }
                }
            });
        } else {
            String sVals = "";

            // Builds a comma-joined list of tariff names containing this channel, each tariff at
            // most once; e.g. tariffs A and B give "A,B," and the trailing comma is cut to "A,B".
            // With no match the list stays empty.
            for (Tariffs trf : Tariffs.all) {
                for (Channels cnl : trf.channels)
                    if (cnl.getId() == this.getId()) {
                        sVals += trf.name+",";
                        break;
                    }
            }
            if (sVals.length()>0)
               sVals = sVals.substring(0,sVals.length() - 1);
            WinTools.confirm(active.getString(R.string.title_error), active.getString(R.string.access_tarrifs,sVals), "подключить", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // In this branch only the negative button acts; the other button just closes
                    // the dialog.
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        Intent intent = new Intent("event");
                        intent.putExtra("action", "showSettings");
                        intent.putExtra("value", 0);
                        active.sendBroadcast(intent);
                    }
                }
            });
        }
    }

    /**
     * Position is a programme start time from the guide, or 0 for live; the first failing check
     * shows its dialog and stops.
     */
    public void playBack(final long position, final Context active)
    {
        bPlaybackLive = (position == 0);

        if (!access()) {
            accessMessage(active);
        } else if (position != 0 && Payment.payment.length == 0)
            accessMessage2(active);
        else if (age != 0 && !DataMain.instanse().ageAccess())
        {
            // After the age dialog succeeds, the callback re-enters playBack with the same
            // arguments so every check runs again.
            WinTools.ageProcess(new WinTools.callBack() {
                                    @Override
                                    public void call() {
                                        playBack(position,active);
                                    }
                                });

        } else {
            Log.i(TAG, "playBack:"+ name +" position:"+position);

            // When TimeFunc.checkNow accepts the position it is replaced by 0, and a toast tells
            // the user live play starts instead; a position of 0 never triggers the toast.
            long position2 = TimeFunc.checkNow(position)? 0 : position;

            if (position != position2 && position2 == 0)
              Toast.makeText(active,active.getString(R.string.online),Toast.LENGTH_SHORT).show();

            Log.i(TAG, "diff:"+(position - TimeFunc.now()) +" position2:"+ position2 + " !");

            // The played channel id is remembered in preferences as lastPlayChannel before the
            // stream URL request is sent.
            GlobalVar.GlobalVars().setPrefInt("lastPlayChannel",id);
            final  long  livePosition = position2;
            // The URL request and the live extra both carry the adjusted position.
            Url.load(id,position2, new Url.Loader() {
                @Override
                public void onLoad(final Url url) {
                    Log.i(TAG,"play_url:"+url.hls);
                    Intent intent = new Intent("play_url");
                    intent.putExtra("action", "play_url");
                    intent.putExtra("url", url);
                    intent.putExtra("channel", id);
                    intent.putExtra("live", livePosition);
                    // ident carries a random double from 0 up to 10000 with each broadcast.
                    intent.putExtra("ident", Math.random()*10000);
                    active.sendBroadcast(intent);
                }
            });
        }
    }

    /**
     * Access means DataMain.get returns a channel for this id, regardless of this object's own
     * fields.
     */
    public boolean access()
    {
        Channels cnl = DataMain.instanse().get(id);
        return (cnl!=null) ? true : false;
    }
}
