/*
 * Shows one serial's seasons in a vertical list and the videos of the chosen season in a second
 * list, and opens a player activity for a clicked video. newInstance stores the serial id and a
 * mode in the arguments, and onCreate reads them back. onCreateView then looks the serial up,
 * fills its name and description, sets up both lists and calls seasons(). Choosing a season passes
 * this fragment as the loader to that season's Load, and onLoad swaps in a new video adapter. The
 * back key, the left key and the back button all end in back(), whose hide action depends on the
 * mode.
 */
package ag.tv.a24h.v3.amedia;

import ag.common.models.JObject;
import ag.common.models.VodSeasons;
import ag.common.models.VodSerials;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.VodActivity;
import ag.tv.a24h.amedia.widget.ListVertical;
import ag.tv.a24h.v3.Fragmets.BaseFragment;
import ag.tv.a24h.v3.Holders.VodVideoHolder;
import ag.tv.a24h.views.SeasonHolder;

import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AmediaSerialsFragment extends BaseFragment implements JObject.Loader {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them.
     */
    private final static String ARG_Serials_id = "SERIALS_ID";
    private final static String ARG_MODE = "VIEW_MODE";

    private long serials_id;
    /**
     * Mode 1 makes back() send "amediaProductHide" and mode 2 makes it send
     * "amediaProductHideMain"; with any other value back() sends nothing.
     */
    private int modeid;

    protected ListVertical tabs;
    protected ListVertical videoList;

    protected ApiViewAdapter mSeasonAdapter;
    protected ApiViewAdapter mVideoAdapter;

    VodSerials serial ;

    public AmediaSerialsFragment() {
        // Required empty public constructor
    }

    /**
     * The id and mode go through setArguments rather than a constructor, so they are still there
     * when the framework recreates the fragment with the empty constructor.
     */
    public static AmediaSerialsFragment newInstance(long id, int mode) {
        AmediaSerialsFragment fragment = new AmediaSerialsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_Serials_id, id);
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay 0, so the serial with id 0 is looked up and back()
        // sends no action.
        if (getArguments() != null) {
            serials_id = getArguments().getLong(ARG_Serials_id);
            modeid = getArguments().getInt(ARG_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_amedia_serials, container, false);

        init();

        mMainView.findViewById(R.id.backAmediaProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        mMainView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionOld("hideCatalog",0);
            }
        });
        // Focus starts on the back button, not in either list.
        mMainView.findViewById(R.id.backAmediaProduct).requestFocus();

        // The serial must already be known to VodSerials.get: its name, description and seasons
        // are used with no null check.
        serial = VodSerials.get(serials_id);
        ((TextView) mMainView.findViewById(R.id.prodName)).setText(serial.name);
        ((TextView) mMainView.findViewById(R.id.prodDesc)).setText(serial.description);
        tabs = mMainView.findViewById(R.id.seasonsList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        tabs.setLayoutManager(mLayoutManager);

        videoList = mMainView.findViewById(R.id.videoList);
        RecyclerView.LayoutManager mLayoutManager2 = new LinearLayoutManager(mMainView.getContext());
        videoList.setLayoutManager(mLayoutManager2);


        seasons();

        return mMainView;
    }

    protected void seasons() {

        boolean[] bEvent = new boolean[1];
        bEvent[0] = true;

        // A null view is ignored. An unselected view means the list was just redrawn, so focus is
        // restored. A selected view loads that season's videos. seasons[0] must exist because its
        // id is the first selected item.
        mSeasonAdapter = new ApiViewAdapter(serial.seasons
                , new ApiViewAdapter.onSelectItem() {
                    @Override
                    public void select(View view, JObject item, FocusType bClcik) {

                        if (view == null) {
                        } else if (!view.isSelected()) { // после прорисовки восстанавливаем фокус
                            mSeasonAdapter.updateFocus();
                        } else {
                              showList((VodSeasons)item);
                        }


                    }
                }
                , SeasonHolder.class
                , serial.seasons[0].getId(), true);
        tabs.setAdapter(mSeasonAdapter);
        // The holder is null until the list has been laid out, so the null check is needed;
        // updateFocus and tabs.focus() cover that case.
        JViewHolder vh =(JViewHolder)tabs.findViewHolderForAdapterPosition(0);
        if (vh!=null) vh.itemView.requestFocus();
        mSeasonAdapter.updateFocus();
        tabs.focus();

        // This fragment is the loader for both calls, and every list handed to onLoad replaces the
        // video adapter.
        serial.loadVideo(this);
        showList(serial.seasons[0]);
    }

    public void showList(VodSeasons item) {
        item.Load(this);
    }

    /**
     * A new adapter is built for each list. An unselected view only restores focus. A click on a
     * selected item starts VodActivity with the item id under "vodVideoId", and a plain focus on a
     * selected item does nothing.
     */
    @Override
    public void onLoad(JObject[] list) {
        ApiViewAdapter.onSelectItem o = new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {
                if (!view.isSelected()) { // после прорисовки восстанавливаем фокус
                    mVideoAdapter.updateFocus();
                } else if (bClick == FocusType.click) {

                        // item start here
                        Bundle b = new Bundle();
                        b.putLong("vodVideoId", item.getId());

                        Intent myIntent = new Intent(getContext(), VodActivity.class);
                        myIntent.putExtras(b);
                        getContext().startActivity(myIntent);
                }
            }
        };

        // The first video starts selected, or id 0 when the season has no videos.
        long l = list.length>0?list[0].getId():0;
        mVideoAdapter = new ApiViewAdapter(list, o
                , VodVideoHolder.class, l, false);
        videoList.setAdapter(mVideoAdapter);
    }

    /**
     * Only key-down events are handled, and the return value tells the caller whether the key was
     * consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_BACK:
                    res = back();

                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    final View current = getActivity().getCurrentFocus();

                    // walk up from the focused view to find which list contains it
                    View vw = current;
                    // This walks up from the focused view. If it reaches tabs first, the key acts
                    // as back. If it reaches videoList, focus moves to the seasons. For example, a
                    // video row whose parent is videoList moves focus to the season list.
                    while (vw != null && vw.getParent() instanceof View) {
                        vw = (View) vw.getParent();
                        if (vw == null) break;
                        if (vw == tabs) {
                            res = back();
                            break;
                        }
                        if (!(vw.getParent() instanceof View)) break;
                        if (vw == videoList) {
                            res = tabs.focus();
                            break;
                        }
                    }

                    // This runs if the walk handled nothing, including when tabs.focus() returned
                    // false. From close, focus goes to the back button. On the back button itself,
                    // or on the season list, the key acts as back. From any other view, focus goes
                    // to close, and that includes no focus at all, because a null current is not
                    // the back button.
                    if (!res) {
                        if (current == mMainView.findViewById(R.id.close)) {
                            mMainView.findViewById(R.id.backAmediaProduct).requestFocus();
                            res = true;
                        } else if (current == tabs) {
                            res = back();
                        } else if (current != mMainView.findViewById(R.id.backAmediaProduct)) {
                            mMainView.findViewById(R.id.close).requestFocus();
                            res = true;
                        } else {
                            res = back();
                        }
                    }
                    break;
            }
        }



        return res;
    }


    /**
     * This always returns true, so the key counts as consumed even when the mode matches neither
     * case.
     */
    protected boolean back() {

        switch (modeid) {
            case 1:
                action("amediaProductHide", 0);
                break;
            case 2:
                action("amediaProductHideMain", 0);
                break;
        }
        return true;
    }
}
