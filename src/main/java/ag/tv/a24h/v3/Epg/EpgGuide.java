/*
 * Shows one channel's programme schedule as a vertical list and keeps the chosen programme in step
 * with the rest of the guide screen. Fragments are cached per channel id. Building the view calls
 * load, which asks the channel for one day's schedule with this fragment as the callback. onLoad
 * then either asks for another day or builds the adapter. nId, currentGuide and firstLoad carry
 * state between these callbacks, so one load may chain several guideList requests before any rows
 * appear. Selections go out as selectGuide actions, and updateScroll slides the outer horizontal
 * scroller to the guide column.
 */
package ag.tv.a24h.v3.Epg;

import ag.common.models.Channels;
import ag.common.models.Guide;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.widget.ListVertical;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.v3.Epg.holders.EpgChannelHolder;
import ag.tv.a24h.v3.Epg.holders.EpgGuideHolder;
import ag.tv.a24h.v3.Fragmets.BaseFragment;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class EpgGuide extends BaseFragment implements JObject.Loader {

    public static final String TAG = EpgGuide.class.getSimpleName();

    protected Channels mChannel;
    protected ListVertical mGuideView;
    protected ApiViewAdapter mGuides;
    protected Guide mSelectGuide;
    protected Guide currentGuide;
    /**
     * Set by every load call. onLoad clears it after its one request for the previous day, so the
     * next result builds the list instead of asking again.
     */
    protected boolean firstLoad = false;
    /**
     * Id of the programme to select. It starts at -1, and any value up to 0 makes onLoad pick the
     * programme on air now. focus2 reads -1 as nothing chosen yet.
     */
    protected long nId = -1;
    /**
     * Id of the row the user last selected, which the adapter restore hook uses to put focus back
     * on it.
     */
    protected long nLastId = 0;
    /**
     * Set while a previous-day request started from the top row is pending. onLoad clears it on
     * any non-null result, so only one such request runs at a time.
     */
    protected boolean isLoading = false;
    ObjectAnimator crObjectAnimator; //Анимация смещения

    public long getChannelId() {
        return channel_id;
    }

    private long channel_id;


    /**
     * Fragments kept per channel id in a static map, so newInstance returns the same instance,
     * with its selection state, for a channel it has already seen.
     */
    protected static Map<String,EpgGuide> ChannelGuideAll = new HashMap<>();

    private static final String ARG_CHANEL = "ARG_CHANEL_ID";

    public static EpgGuide newInstance(long channel_id) {
        EpgGuide fragment = ChannelGuideAll.get( String.valueOf(channel_id));
        if( fragment == null ) {
            fragment = new EpgGuide();
            Bundle args = new Bundle();
            args.putLong(ARG_CHANEL, channel_id);
            fragment.setArguments(args);
            ChannelGuideAll.put(String.valueOf(channel_id),fragment);
        }
        return fragment;
    }

    public EpgGuide() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The channel id comes only from arguments set by newInstance. Without them mChannel stays
        // null and load does nothing.
        if (getArguments() != null) {
            channel_id  = getArguments().getLong(ARG_CHANEL);
            // The lookup takes an int, so the long id is narrowed here.
            mChannel = DataMain.instanse().get( (int)channel_id );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_epg_guide, container, false);
        init();
        //Список
        mGuideView = (ListVertical) mMainView.findViewById(R.id.epgGuideVerticalList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mGuideView.setLayoutManager(mLayoutManager);

        // The fragment itself is the loader, so the schedule arrives in onLoad.
        load(0);
        return mMainView;
    }

    protected void load( long tm) {
        // 0 means today; any other tm is read as epoch milliseconds.
        String day = TimeFunc.sysDayFormat().format(tm ==0 ? System.currentTimeMillis() : tm );
        firstLoad = true;
        Log.i(TAG, "view_guides_show:" + day);
        if (mChannel != null) mChannel.guideList(day, this);
    }


    public void clear() {
        if (mGuideView != null) mGuideView.clearSelect();
    }

    /**
     * Restores focus to the row for nId and returns true only if that row is currently bound. When
     * nothing has been chosen yet, it reloads and returns false.
     */
    public boolean focus2() {
        boolean bSet = false;
        if (nId != -1) {
            JViewHolder vh = (JViewHolder) mGuideView.findViewHolderForItemId(nId);
            if (vh != null) {
                vh.itemView.requestFocus();
                action( "selectGuide", nId, vh.data());
                updateScroll();
                bSet = true;
            }
        }
        else {
            //Прогрузить новые данные для ТВ
            load(0);
        }
        return bSet;
    }

    @Override
    public boolean focus() {
        // Takes the programme held in DataMain as the one to select; onLoad then moves nId to it.
        currentGuide = DataMain.instanse().getGuide();
        load(0);
        return false;
    }

    /**
     * Drops the selection and rebuilds from today. If no adapter exists yet, it only clears the
     * list selection.
     */
    public void reset(){
        if (mGuideView != null) mGuideView.clearSelect();
        currentGuide =null;
        if (mGuides != null) {
            mGuides.clear();

            // Deselects any attached child whose holder is an EpgChannelHolder.
            for (int i = 0; i < mGuideView.getChildCount(); i++) {
                View iv = mGuideView.getChildAt(i);
                RecyclerView.ViewHolder viewHolder = mGuideView.getChildViewHolder(iv);
                if( viewHolder instanceof EpgChannelHolder ) {
                    if( viewHolder.itemView.isSelected() ) viewHolder.itemView.setSelected( false);
                }
            }


            load(0);
        }
    }

    @Override
    public void onLoad(JObject[] list) {
        if (list != null) {
            isLoading = false;
            // Current time in seconds, shifted by TimeFunc's GMT offset so it compares directly
            // with each programme's tm.
            int time = (int) (System.currentTimeMillis() / 1000) + TimeFunc.gmt();
            Guide selgdn = null;
            Guide gdn = null;
            int scroll = 8;
            int position = 0;
            // No programme chosen yet, so take the last one that started before the first upcoming
            // one, which is the one on air. Example: starts at 10:00, 11:00 and 12:00, checked at
            // 11:30, give the 11:00 programme with position 3.
            if( nId <=0 ) {
                for (Guide gd : (Guide[]) list) {
                    position += 1;
                    if (time >= gd.tm) { //Ищем по времени
                        gdn = gd;
                        continue; // Следующая передача
                    }
                    if (gdn != null) {
                        selgdn = gdn;
                        nId = gdn.getId();
                    }
                    break;
                }

                // No upcoming programme means every entry has already started. It requests the day
                // after the last entry and stores that entry's id in nId, so the next onLoad
                // searches by id. Lists of two or fewer entries fall through instead.
                if( selgdn == null && list.length > 2) {
                    Guide gd = (Guide) list[list.length-1];
                    String sDate = TimeFunc.dayFormat().format((gd.tm+86400L) *1000L );
                    Log.i(TAG, "Search:"  + sDate );
                    nId = gd.getId();
                    mChannel.guideList(sDate, this);
                    return;
                }
            }

            // An explicitly chosen programme overrides the one found by time.
            if( currentGuide != null ) nId = currentGuide.getId();
            //Ищем выделение
            if ( nId > 0 ) {
                scroll = 8;
                position = 0;
                for (Guide gd : (Guide[]) list) {
                    position += 1;
                    if( nId == gd.getId() ) {
                        selgdn = gd;
                        break;
                    }
                }
                // The id is not in this day's list, so it requests the following day, with nId now
                // set to this list's last entry.
                if( selgdn == null && list.length > 0 ) {
                    Guide gd = (Guide) list[list.length-1];
                    String sDate = TimeFunc.dayFormat().format((gd.tm+86400L) *1000L );
                    Log.i(TAG, "Search:"  + sDate );
                    nId = gd.getId();
                    mChannel.guideList(sDate, this);
                    return;
                }
            }

            // On the first result of a load, a selection in the first eight rows triggers one
            // request for the day before an entry. position never exceeds the list length, so that
            // entry is always the last one.
            if( firstLoad && ( position  < scroll ) && list.length > 0  ) {
                if( list.length >= position ) position = list.length-1;
                firstLoad = false;
                Guide gd = (Guide) list[position];
                String sDate = TimeFunc.dayFormat().format((gd.tm-86400L) *1000L );
                mChannel.guideList(sDate, this);
            }
            else {
                // Clears the selection on the old adapter before it is replaced.
                if (mGuides != null) mGuideView.clearSelect();

                boolean bSelect = currentGuide != null;
                //Заполнение фрагментами
                mGuides = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {
                    @Override public void select(View view, JObject item, FocusType bCilck) {
                        updateScroll();
                        if (view != null) {
                            if (!view.isSelected()) {
                                // When updateFocus returns true, the event stops here and the row
                                // stays unselected.
                                if (mGuides.updateFocus()) return;
                                view.setSelected(true);
                            }
                            nLastId = item.getId();
                            currentGuide =(Guide)  item;
                            JViewHolder vh = (JViewHolder) mGuideView.findViewHolderForItemId(item.getId());
                            if (vh != null) {
                                Guide gd = (Guide) item;
                                int nPos = vh.getAdapterPosition();
                                Log.i(TAG, "Guide Position:" + nPos + "   day:" + TimeFunc.dayFormat().format(gd.tm * 1000L));
                                // Reaching the top row asks for the day before this programme's
                                // end. It skips the request if one is already pending or the
                                // channel already holds that day.
                                if (nPos == 0) {
                                    String sDate = TimeFunc.dayFormat().format((gd.etm - 86400L) * 1000L);
                                    Log.i(TAG, "Search:" + sDate);
                                    nId = gd.getId();
                                    if (!isLoading && !mChannel.exist(sDate)) {
                                        isLoading = true;
                                        mChannel.guideList(sDate, EpgGuide.this);
                                    }
                                }
                            }
                            mSelectGuide = (Guide) item;
                            if( bCilck == FocusType.click ) {
                                // Clicking a programme that is not on air now plays it back from
                                // its start and swaps the catalog for the player. Clicking the
                                // live programme only selects it.
                                if (!TimeFunc.checkNow(mSelectGuide.tm)) {
                                    mChannel.playBack(mSelectGuide.tm,getActivity());
                                    actionOld("hideCatalog", 0);
                                    actionOld("showPlayer", 0);
                                }
                            }
                            action("selectGuide", item.getId(), item);
                            Log.i(TAG, "select:" + item.name + " focus:" + bCilck);
                        }
                    }
                }, EpgGuideHolder.class, nId, bSelect);
                // Used by the adapter to restore focus to the last selected row, if that row is
                // bound.
                mGuides.setAdapterRestore(new ApiViewAdapter.AdapterRestore() {
                    @Override public boolean restore() {
                        if (nLastId != 0) {
                            JViewHolder jh = (JViewHolder) mGuideView.findViewHolderForItemId(nLastId);
                            if (jh != null) return jh.itemView.requestFocus();
                        }
                        return false;
                    }
                });
                // A programme chosen before the load is announced at once, without waiting for the
                // user to move.
                if( bSelect) {
                    Log.i(TAG, "Show");
                    action("selectGuide", currentGuide.getId(), currentGuide);
                }
                Log.i(TAG, "select" + nId + " guide:" + (selgdn == null ? "" : selgdn.name) + " scroll:" + scroll + " position: " + position);
                mGuideView.setAdapter(mGuides);
                // Scrolls so the selected row lands about eight rows down; for example, position
                // 20 scrolls to row 12.
                mGuideView.getLayoutManager().scrollToPosition(position-scroll);
                mSelectGuide = selgdn;
            }
        }
    }

    @Override protected void onEvent(String action, long value, Intent intent) {
        switch ( action) {
            case "epgProductHide": {
                updateScroll();
            }
            break;
            case "emptyList": {
                // Reacts only when the empty list is this fragment's own list view, then sends
                // selectChannels with this channel's id.
                if (value == mGuideView.getId()) {
                    action("selectChannels", channel_id);
                }
            }
            break;
        }
    }

    /**
     * Resets the guide column's margins, then animates the outer scroller so the column's left
     * edge, offset by the channel list's left and minus a scaled 30, comes into view.
     */
    public void updateScroll() {
        if( getActivity() != null ) {
            final HorizontalScrollView sv = ((HorizontalScrollView) getActivity().findViewById(R.id.epgScroll));
            View parent = getActivity().findViewById(R.id.epgGuideList);
            LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.epgGuideList);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            params.setMargins(GlobalVar.scaleVal(100), GlobalVar.scaleVal(40), 0, GlobalVar.scaleVal(40));
            layout.setLayoutParams(params);

            // The 100 ms delay lets the new margins be laid out before positions are read.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int left = parent.getLeft();
                    if( getActivity() != null ) {
                        left += getActivity().findViewById(R.id.epgChannelsList).getLeft();
                        left = left - GlobalVar.scaleVal(30);
                        Log.i(TAG, "Scroll:" + left + " realsScrool:" + sv.getScrollX());
                        if (sv.getScrollX() != left) {
                            // A running slide is not restarted, so repeated calls do not cause
                            // jumps.
                            if (crObjectAnimator == null || !crObjectAnimator.isStarted()) {
                                Log.i(TAG, "mMainView:" + left);
                                crObjectAnimator = ObjectAnimator.ofInt(sv, "scrollX", left);
                                crObjectAnimator.setDuration(750).start();
                            }
                        }
                    }
                }
            }, 100);
        }
    }



    /**
     * Handles left and right presses only while the focused view is a row holder, and consumes
     * them so the default focus search does not run.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        if( event.getAction() == KeyEvent.ACTION_DOWN ) {
            View cvw = getActivity().getCurrentFocus();
            switch ( event.getKeyCode() ) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    //Обрабатываем
                    if( cvw != null && cvw.getId() == R.id.mainHolder ) {
                        Log.i(TAG, "returnToChanel");
                        //Чтоб небыло чтоб пропускать
                        if( crObjectAnimator == null || !crObjectAnimator.isStarted() ) action("returnToChanel", 0);
                        res = true;
                    }
                break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    //Переключаемся на следующие фрагменты
                    if( cvw != null && cvw.getId() == R.id.mainHolder ) {
                        // The play button sits in the info panel's layout and is found through the
                        // activity.
                        getActivity().findViewById(R.id.epgPlpayGuide).requestFocus();
                        res = true;
                    }
                break;
            }
        }
        return res;
    }

}
