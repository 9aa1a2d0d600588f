/*
 * Finds and shows the programme (Guide) of the current channel at the playback position: a short
 * description and a line of properties. A "progress" value outside the current programme's window
 * sends "search_guide". That loads the day's guide list and runs Search, which draws the match,
 * stores it in DataMain and broadcasts "guideUpdate". "nextGuide" and "prevGuide" move playback to
 * a nearby programme. Guide times tm and etm are seconds, while progress values are compared after
 * multiplying those times by 1000.
 */
package ag.tv.a24h.frame;

import ag.common.models.Channels;
import ag.common.models.Guide;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.tv.a24h.R;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.v3.Fragmets.BaseFragment;
import ag.tv.a24h.Manifest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class  GuideFragment extends BaseFragment {

    public static final String TAG = GuideFragment.class.getSimpleName();
    protected View main;
    protected TextView mTitle;
    protected TextView mProp;
    protected Guide guide;

    /**
     * Last playback position from a "progress" event, compared against guide times multiplied by
     * 1000.
     */
    protected long nProgress = 0 ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        main = inflater.inflate(R.layout.fragment_guide, container, false);
        mTitle=main.findViewById(R.id.guide_title);
        mProp = main.findViewById(R.id.prodProp);
        return main;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mEvents, new IntentFilter("event"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mEvents, new IntentFilter("event"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        getContext().unregisterReceiver(mEvents);
    }


    /**
     * Keeps the current guide while it spans value. Otherwise it walks the list in order, keeping
     * the last entry that starts at or before value and stopping at the first later one. With
     * value at 10:30 and entries at 10:00 and 11:00, the 10:00 entry is kept.
     */
    public void Search(Guide[] list,long value){
        if( guide != null && guide.tm * 1000L <= value &&
                guide.etm * 1000L >= value)
        {
        }
        else {
            guide = null;
            boolean bFiend = false;
            Channels crcnl = DataMain.instanse().getChannel();
            for (Guide gdn : list) {
                // An entry from another channel ends the search before showGuide, leaving guide as
                // whatever entry was last kept.
                if ( gdn.channels_id !=  crcnl.id) {
                    return;
                }
                if (gdn.tm * 1000 > value) {
                    bFiend = true;
                    break;
                }
                guide = gdn;

            }
            // If no later entry was found, the last entry may run into the next day, so that day's
            // list is loaded unless the channel already holds it, and Search runs again on it.
            if (!bFiend && guide != null) {
                // reload
                String day = TimeFunc.sysDayFormat().format((guide.tm + 86400) * 1000L);
                if (!DataMain.instanse().getChannel().exist(day)) {
                    DataMain.instanse().getChannel().guideList(day, new JObject.Loader() {
                        @Override
                        public void onLoad(JObject[] list) {
                            // An empty or missing list ends the retry instead of searching again.
                            if (list==null || list.length==0) return;
                            Search((Guide[]) list,value);
                        }
                    });
                }
            }
        }
        // Runs even while a next-day load is pending, so the entry found so far is shown at once.
        showGuide(value);
    }

    /**
     * The "guideUpdate" broadcast also returns to this fragment's receiver, which reads the guide
     * back from DataMain and redraws it.
     */
    protected void showGuide(long value){
        if ( guide !=null ) {
            drawGuide();
            action("guideUpdate",value);
        }
    }



    /**
     * Saves the guide id, shows descshort and publishes the guide to DataMain. Each property is
     * added with a ", " prefix and the first two characters are cut. Ratings are stored times 1000
     * and duration comes from seconds, so age 16, year 2019, imdb 7450 and 5400 s give "16+,
     * 2019г, <b>IMDB</b>: 7.45, 90мин." with the label rendered bold.
     */
    protected void drawGuide() {

        Log.i(TAG, "Guide:"+guide.name );
        GlobalVar.GlobalVars().setPrefStr("guide",  guide.getStrId());

        mTitle.setText(guide.descshort);

        DataMain.instanse().setGuide(guide);
        String prop = "";
        if (guide.age > 0)
            prop += ", " + guide.age + "+";
        if (guide.year > 0)
            prop += ", " + guide.year + "г";
        if (guide.imdb > 0)
            prop += ", <b>IMDB</b>: " + (guide.imdb / 1000f);
        if (guide.kinopoisk > 0)
            prop += ", <b>КиноПоиск</b>: " + (guide.kinopoisk / 1000f);
        long min = (guide.etm - guide.tm) / 60;
        prop += ", " + min + "мин.";
        if (prop.length()<2)
            prop="";
        else
            prop = prop.substring(2);
        mProp.setText(Html.fromHtml(prop));

    }


    /**
     * For prev it plays the entry before the current one; for next it plays the entry after it.
     * With [A, B, C] and current B, prev plays A and next reaches C with prv at B. If current is
     * the first entry, prev plays that entry again. The list is only searched when a guide is set.
     */
    protected void selectGuide(Guide[] list, boolean next ){
        Guide prv= list[0];
        Log.i(TAG, "selectGuide:"+list.length+" next:"+next);
        for (Guide gd : list ) {
            if( guide!=null  ){
                if (gd.id.equals(guide.id) && !next   ){
                    Log.i(TAG, "PlayBack:" + prv.name +" current:"+guide.name);
                    playBack(prv);
                    return;
                }else
                if (gd != prv && guide.id.equals(prv.id) && (next  )   ){
                    Log.i(TAG, "next: " + gd.name +" |> "+ TimeFunc.dateFormat().format( gd.tm*1000));
                    playBack(gd);
                    return;
                }
                prv=gd;
            }
        }
    }

    protected void playBack(Guide gdn){
        // Clearing guide makes prevGuide and nextGuide do nothing, and stops progress checks
        // against the old window, until guideUpdate or a search sets a new guide.
        guide = null ;
        GlobalVar.GlobalVars().setActivity(getActivity());
        gdn.playBack(getActivity());
        Log.i(TAG,"playBack:"+gdn.name+"|"+gdn.tm);
    }

    private BroadcastReceiver mEvents = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            long value = intent.getLongExtra("value", 0);
            switch (action) {
                case "guideUpdate":{
                    guide=DataMain.instanse().getGuide();
                    drawGuide();
                }break;
                case "channel":{
                    mProp.setText("");
                    mTitle.setText("");
                } ;break;
                case "progress": {
                    nProgress=value;
                    // Searches only when a guide is known, seek mode is 0 and the position lies
                    // outside [tm, etm]. Clearing guide sends a single "search_guide" for each
                    // exit from the window.
                    if ( guide != null && DataMain.instanse().getSeekMode()==0 &&
                            (  (value<guide.tm*1000L || value> guide.etm *1000L)     )    ) {
                        Log.i(TAG,"search_guide:"+ value);
                        guide=null;
                        action("search_guide",value);
                    }
                };break;
                //  Server tm
                case "search_guide": {
                    Log.i(TAG,"Guide!FixTime??: server:"+  TimeFunc.dateFormat().format(value*1000L) );
                    mTitle.setText("");
                    // Loads the guide list for the day formatted from value and hands it to Search
                    // with the same value.
                    String day= TimeFunc.sysDayFormat().format(value) ;
                    DataMain.instanse().getChannel().guideList(day, new JObject.Loader() {
                        @Override
                        public void onLoad(JObject[] list) {
                            Search((Guide[])list,value);
                        }
                    });
                }; break;
                case "nextGuide":
                case "prevGuide":{
                    // Ignored until a guide is known, and any seek mode is reset to 0 first.
                    if( guide==null ) break;
                    DataMain.instanse().setSeekMode(0);
                    if( action.equals("prevGuide") )
                        Log.i(TAG,"Prev:"+(nProgress/1000L-guide.tm));
                    // prevGuide more than 60 seconds into the programme restarts it; with tm 36000
                    // and nProgress 36090000 the offset is 90, so the current programme plays
                    // again.
                    if( action.equals("prevGuide")   && nProgress/1000L-guide.tm >60 ) {
                        Log.i(TAG, "Prev:" + (nProgress / 1000L - guide.tm)+"  --- play");
                        action("pause", 0);
                        playBack(guide);
                    }else {
                        Log.i(TAG,"Prev: prevGuide!!!");
                        // nextGuide formats the day from the end time, so a programme ending after
                        // midnight loads the next day's list; prevGuide uses the start time.
                        String day = TimeFunc.sysDayFormat().format(
                                        action.equals("nextGuide") ? guide.etm * 1000L : guide.tm * 1000L
                        );
                        DataMain.instanse().getChannel().guideList(day, new JObject.Loader() {
                            @Override
                            public void onLoad(JObject[] list) {
                                Log.i(TAG,"list action: "+list.length);
                                action("pause", 0);
                                selectGuide((Guide[]) list, action.equals("nextGuide"));
                            }
                        });
                    }
                };break;
            }
        }
    };

}
