/*
 * Shows a horizontal panel of schedule entries for the current program and lets a click play one
 * of them. A "guideUpdate" event reads the current guide from DataMain, sets the title and calls
 * loadList, which asks the program for its schedule with this fragment as the loader. onLoad
 * builds the adapter from the entries, while onError hides the panel and shows the error text. A
 * "mooreGuideShow" event with value 1 calls showGuide to scroll to and focus the current guide's
 * entry; the up, back and escape keys send "mooreGuide" with 0 to hide the panel. mooreGuide keeps
 * the last show value, and bEmpty records whether the last load returned any entries.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.GuideBigHolder;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

public class MoreFragment extends BaseFragment implements Schedule.Loader {
    public static final String TAG = "MoreFragment";
    protected ApiViewAdapter mGuidesAdapter;
    protected ListHorizontal mList;
    /**
     * Program whose schedule is loaded; set from the current guide in guideUpdate and required by
     * loadList.
     */
    protected Program nCurrentProduct;
    protected Schedule nCurrentGuide;
    // текущий выбор на экране гидов
    protected long current_guide_id;
    /**
     * Set from DataMain in showGuide, from each selection, and reset to the first entry in onLoad.
     */
    protected Schedule mCurrentGuide;
    /**
     * Last value received by mooreGuideShow while an adapter exists; onUp hides the panel only
     * when it is 1.
     */
    protected long mooreGuide = 0;
    /**
     * True from loadList until onLoad receives a non-empty schedule; showGuide re-sends
     * mooreGuideShow only when it is false.
     */
    boolean bEmpty = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_more, container, false);

        init();

        mList = mMainView.findViewById(R.id.guideListMore);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mList.setLayoutManager(layoutManager);

        mList.setDelegate(new ListHorizontal.Delegate() {
            @Override
            public boolean onLeft(long new_position) {
                return false;
            }

            @Override
            public boolean onRight(long new_position) {
                return false;
            }

            // The up key is consumed either way, but it only hides the panel when mooreGuide is 1.
            @Override
            public boolean onUp(long new_position) {
                // спрятать если список показан
                if (mooreGuide == 1)
                    action("mooreGuide", 0);
                return true;
            }

            @Override
            public boolean onDown(long new_position) {
                return false;
            }

        });

        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back and escape are consumed on key down and always hide the panel; key-up events and
        // other keys return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_BACK:
                    action("mooreGuide", 0);
                    return true;
            }
        }
        return false;
    }

    @Override
    protected void onEvent(String function, long value, Intent intent) {
        super.onEvent(function, value, intent);
        switch (function) {
            case "widgetUP":
                // Reacts only when the event's value equals this list's view id.
                if (value == mList.getId())
                    action("mooreGuide", 0);
                break;

            case "mooreGuideShow":
                // With no adapter, for example after guideUpdate found no guide, a show request
                // becomes a hide and mooreGuide keeps its old value.
                if (mList.getAdapter() == null) {
                    action("mooreGuide", 0);
                } else {
                    mooreGuide = value;
                    // отобразить список с гидами
                    if (value == 1) {
                        showGuide(0);
                    }
                }
                break;

            case "guideUpdate":
                Log.i(TAG, "guideUpdate");

                // Попытка повторить свежие данные
                Schedule sc = DataMain.instanse().getGuide();
                // When DataMain has no guide, the title is cleared and the adapter removed, so
                // later show requests hide the panel.
                if (sc != null) {
                    nCurrentGuide = sc;
                    nCurrentProduct = sc.program;
                    loadList();
                } else {
                    TextView textView = mMainView.findViewById(R.id.title);
                    textView.setText("");
                    mList.setAdapter(null);
                }
                break;

            case "progress":
                // Passes the value as progress to the current guide's holder, but only if it is
                // bound and is a GuideBigHolder.
                Schedule sh = DataMain.instanse().getGuide();
                if (sh != null) {
                    JViewHolder ho = (JViewHolder) mList.findViewHolderForItemId(sh.getId());
                    if (ho != null && ho instanceof GuideBigHolder) {
                        ((GuideBigHolder) ho).setCurrentProgress(value);
                    }
                }
                break;
        }
    }

    protected void loadList() {
        // bEmpty is reset before the request so a delayed showGuide does not re-show stale
        // entries; the title is set at once and does not wait for the schedule.
        bEmpty = true;
        nCurrentProduct.schedule(this);

        TextView textView = mMainView.findViewById(R.id.title);
        textView.setText(nCurrentProduct.name);
    }

    /**
     * Retries every 10 ms while the current entry cannot take focus, for up to 101 calls (attempt
     * 0 to 100). It relies on mGuidesAdapter, which onLoad creates before mooreGuideShow can reach
     * this method.
     */
    protected void showGuide(final int attempt) {
        if (attempt > 100)
            return;
        mCurrentGuide = DataMain.instanse().getGuide();
        if (mCurrentGuide != null) {
            Log.i(TAG, "showGuide1");

            long id = mCurrentGuide.getId();
            int position = -1;
            Schedule[] dataSet = (Schedule[]) mGuidesAdapter.getDataSet();
            for (int i = 0; i < dataSet.length; i++) {
                if (dataSet[i].id.equals(mCurrentGuide.id)) {
                    position = i;
                    break;
                }
            }
            // Scrolls one past the current entry, capped at the last index. For example, with 5
            // items and the current entry at 4, position+1 is 5, which is not below 5, so it
            // scrolls to 4. If the id is not found, position stays -1 and it scrolls to 0.
            mList.scrollToPosition(position+1 < mGuidesAdapter.getItemCount() ? position + 1 : mGuidesAdapter.getItemCount() - 1);
            // First looks up the holder by item id, then by adapter position.
            JViewHolder holder = (JViewHolder) mList.findViewHolderForItemId(id);
            if (holder != null)
                if (holder.itemView.requestFocus())
                    return;

            JViewHolder vh = (JViewHolder) mList.findViewHolderForAdapterPosition(position);
            if (vh != null) {
                if (vh.itemView.requestFocus())
                    return;
            }
           new Handler().postDelayed(new Runnable() {
               @Override
               public void run() {
                   showGuide(attempt + 1);
               }
           }, 10);
           return;
        }
        // With no current guide in DataMain, mooreGuideShow 1 is re-sent after 100 ms, but only if
        // the last load returned entries.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!bEmpty) {
                    action("mooreGuideShow", 1);
                    Log.i(TAG, "mooreGuideShow");
                }
            }
        }, 100);
    }

    @Override
    public void onError(int code, Message msg) {
        // В случаее ошибки спрятать окно вывода гидов
        action("mooreGuide", 0);
        // The toast appears only when the message carries an error object.
        if (msg != null && msg.error != null) {
            Toasty.info(getContext(), msg.error.message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoad(Schedule[] data) {
        Log.i(TAG, "onLoad");
        // An empty schedule hides the panel and leaves bEmpty true and the previous adapter in
        // place.
        if (data.length == 0) {
            action("mooreGuide", 0);
            return;
        }

        bEmpty = false;

        // Each focus or click records the entry in mCurrentGuide and current_guide_id. A click
        // plays the entry only if DataMain knows its channel, then stores it as the current guide,
        // sends view_guides with its id and hides the panel; an unknown channel shows the access
        // message instead.
        ApiViewAdapter.onSelectItem action = new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View newView, JObject item, FocusType type) {
                Log.i(TAG, "select");
                mCurrentGuide = (Schedule) item;
                current_guide_id = item.getId();
                if (type == FocusType.click) {
                    // нажали проиграть гид
                    Channel channel = DataMain.instanse().get(((Schedule) item).channel_id);
                    if (channel != null) {
                        ((Schedule) item).playBack();
                        DataMain.instanse().setGuide((Schedule) item);
                        Log.i(TAG, "view_guides:" + item.getId());
                        action("view_guides", item.getId());
                        action("mooreGuide", 0);
                    } else {
                        // нет доступа - развлекаем покупкой
                        Channel.accessMessage(((Schedule) item).channel_id);
                    }
                }
            }
        };
        // data is non-empty at this point, so the first entry's id is always the one passed to the
        // adapter.
        long id = data.length != 0 ? data[0].getId() : 0;
        mGuidesAdapter = new ApiViewAdapter<Schedule>(data, action, GuideBigHolder.class, id, false);
        mList.setAdapter(mGuidesAdapter);

        // Replaces any guide that showGuide took from DataMain with the first loaded entry.
        mCurrentGuide = data.length == 0 ? null : data[0];
    }
}
