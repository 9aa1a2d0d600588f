/*
 * Shows one channel's program list in a RecyclerView and keeps it in step with the other screens
 * through a shared "event" broadcast that carries "action" and "value" extras. The receiver turns
 * incoming actions into day loads, list resets, focus moves and re-selection, and action() sends
 * this fragment's own events the same way. Loading goes through Channels.guideList, which calls
 * back onLoad; onLoad may request the next or previous day and return, so a selection can take
 * several load rounds before the adapter is built. Moving onto a program is broadcast at once as
 * startSelectGuide and, after a 300 ms debounce, as selectGuide.
 */
package ag.tv.a24h.teleguide;

import ag.common.models.Catalog;
import ag.common.models.Channels;
import ag.common.models.Guide;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.tools.Common;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.views.GuideHolder;
import ag.tv.a24h.Manifest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

// Фрагмент планировщика по каналу

public class TeleGuideFragment extends Fragment implements JObject.Loader, View.OnFocusChangeListener, Common, View.OnKeyListener {
    public static final String TAG = TeleGuideFragment.class.getSimpleName();
    protected View mMain;     // Корневой View

    protected RecyclerView mGuideView;
    protected ApiViewAdapter mGuides;
    /**
     * Last row the user moved onto while it was marked selected; once set, onLoad looks up this
     * program instead of nId or the one on air.
     */
    protected Guide currentGuide;
    public Channels mChannel;      // Канал
    public Catalog mCatalog;      // Путь каталога
    protected ImageView mCnlImage;
    protected TextView mCnlName;

    // Обработка команд
    private BroadcastReceiver mEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");    // тип
            // action() leaves out the value extra for negative numbers, so those arrive here as 0.
            long value = intent.getLongExtra("value", 0);       // Идентификатор
            switch (action) {
                case "setGuide":        // Установить точку гида
                    setGuide();
                    break;
                case "catalog":         // Каталог
                    mCatalog = DataMain.instanse().getCatalog(value);
                    break;
                case "startSelectChannels":
                case "startSelectCatalog":   //  Сброс списка  при смене каталога
                    // -1 makes the next onLoad search for the program on air instead of a stored
                    // id.
                    nId = -1;
                    if (mGuides != null)
                        mGuides.clearData();
                    break;
                case "selectChannels":          // Канал
                    Log.i(TAG, "!selectChannels:" + value);
                    // The channel is looked up in the global list first and, failing that, in the
                    // current catalog; if both fail, loadChannel receives null and does nothing.
                    Channels cnl = DataMain.instanse().get((int) value);
                    if (cnl == null && mCatalog != null) {
                        for (Channels icnl : mCatalog.channels) {
                            if (icnl.getId() == value) {
                                cnl = icnl;
                                break;
                            }
                        }
                    }
                    Log.i(TAG, "selectChannels loadChannel:" + value);
                    loadChannel(cnl, 0);
            break;
                case "view_guides_show":
                    view_guides_show();
                    break;
                case "guideUpdate":
                    updateGuides();
                    break;
                // Передвижение курсора по каналам
                case "guide_down":
                    guide_down();
                    break;
                case "guide_up":
                    guide_up();
                    break;
                case "search_view_guides":          // Изменить гид
                    Log.i(TAG, "search_view_guides:" + (mChannel == null || mChannel.getId() != DataMain.instanse().getChannel().getId() || currentGuide == null || currentGuide.getId() != value));
                    // Re-requests only when the shown channel is not the one playing, or the
                    // selected program differs from the requested id, so a repeat for the row
                    // already in place sends nothing.
                    if (mChannel == null || mChannel.getId() != DataMain.instanse().getChannel().getId() || currentGuide == null || currentGuide.getId() != value)
                    {
                        nId = value;
                        action("view_guides", nId);
                    }
                    break;
            }
        }
    };

    /**
     * Program that mGuideChange will announce; it is replaced on every move, so only the latest
     * one survives the delay.
     */
    Guide mSelectGuide;                          // Выбранное положение в гиде
    protected boolean bShowPlayer = false;     // Включить проигрыватель
    /**
     * Id of the program to highlight; zero or less means find the one on air. It is also carried
     * between chained day loads in onLoad.
     */
    protected long nId = -1;
    /**
     * Lets onLoad fetch the previous day once per loadChannel; it is cleared as soon as that fetch
     * is made.
     */
    protected boolean firstLoad = false;

    private final Handler mHideHandler = new Handler();
    /**
     * Debounce delay in milliseconds used by planingChange.
     */
    private int UI_ANIMATION_DELAY = 300;

    /**
     * Sends the debounced selectGuide for the last selected program.
     */
    private final Runnable mGuideChange = new Runnable() {
        @Override
        public void run() {
            if (mSelectGuide != null)
                action("selectGuide", mSelectGuide.getId()); // Установить в другое меню.
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // From Android 13 the receiver is registered as not exported; older versions guard it with
        // the app's permission instead, so only this app's "event" broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mEvents, new IntentFilter("event"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mEvents, new IntentFilter("event"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the registration made in onAttach, so events stop reaching the fragment once it
        // leaves its activity.
        getContext().unregisterReceiver(mEvents);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMain = inflater.inflate(R.layout.fragment_tele_guide, container, false);

        mGuideView = (RecyclerView) mMain.findViewById(R.id.guideList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMain.getContext());
        mGuideView.setLayoutManager(mLayoutManager);
        // Gaining or losing focus on the root or the list makes onFocusChange broadcast the panel
        // updates.
        mMain.setOnFocusChangeListener(this);
        mGuideView.setOnFocusChangeListener(this);

        mCnlImage = (ImageView)mMain.findViewById(R.id.cnlImage);
        mCnlName = (TextView)mMain.findViewById(R.id.cnlName);

        mGuideView.setOnKeyListener(this);

        return mMain;
    }

    /**
     * Opens the schedule around the program held by DataMain: its id becomes nId, so onLoad
     * highlights it instead of the one on air.
     */
    protected void view_guides_show() {
        Guide gd = DataMain.instanse().getGuide();
        if (gd != null) {
            nId = gd.getId();
            Log.i(TAG, "view_guides_show:" + gd.name);
            Channels cnl = DataMain.instanse().get(gd.channels_id);
            viewChannels(cnl);
            // gd.tm is in seconds, so it is multiplied by 1000 before the day is formatted.
            String day = TimeFunc.sysDayFormat().format(gd.tm * 1000L);
            // Makes onLoad broadcast showPlayer once more after the list is built.
            bShowPlayer = true;
            if (cnl != null)
                cnl.guideList(day, this);
            action("showPlayer", 0); // Показать проигрыватель;

        }
    }

    protected void viewChannels(Channels cnl){
        mChannel = cnl;
        if (cnl != null)
            mCnlName.setText(cnl.name);
        if (cnl != null && cnl.bigimg != null && cnl.bigimg.url != null && !cnl.bigimg.url.equals("")) {
            // Asks for a resized picture, e.g. ".../res/a.png" becomes
            // ".../resize/100x50/res/a.png"; a url without "/res/" is loaded as it is.
            String sImg = cnl.bigimg.url.replace("/res/", "/resize/100x50/res/");
            Picasso.get().load(sImg).into(mCnlImage);
            mCnlImage.setVisibility(View.VISIBLE);
        } else {
            mCnlImage.setVisibility(View.GONE);
        }
    }


    // Загрузка списка программ
    public void loadChannel(Channels cnl, long tm) {
        if (cnl != null) {
            viewChannels(cnl);
            // tm is in milliseconds, unlike Guide.tm; 0 means today.
            String day = TimeFunc.sysDayFormat().format(tm == 0 ? System.currentTimeMillis() : tm);
            firstLoad = true;
            Log.i(TAG, "view_guides_show:" + day);
            cnl.guideList(day, this);
        }
    }

    /**
     * Receives one day's programs. A round can end by requesting another day: the next day when
     * the target is not in this list, or the previous day once when the target sits too near the
     * top. Otherwise it builds the adapter, scrolls and schedules the selection.
     */
    @Override
    public void onLoad(@Nullable JObject[] list) {
        if (list != null) {

            // Current time in seconds plus the TimeFunc.gmt() offset, compared against each
            // Guide.tm.
            int time = (int) (System.currentTimeMillis() / 1000) + TimeFunc.gmt();
            int z = 0;
            Guide selgdn = null;
            // Number of rows wanted above the selected program.
            int scroll = 8;

            // Поиск бeжащей передачи
            if (nId <= 0) {
                // The last entry whose start is not after now is the airing one, found when the
                // first later entry appears; e.g. starts 10:00, 11:00, 12:00 at 11:30 pick 11:00
                // with z = 3. If the first entry is already later, nothing is picked.
                Guide gdn = null;
                for (Guide gd : (Guide[]) list) {
                    z++;
                    if (time >= gd.tm) {
                        gdn = gd;
                    } else {
                        if (gdn != null) {
                            selgdn = gdn;
                            nId = gdn.getId();
                        }
                        break;
                    }
                }
                // Without a pick, and with more than two entries, the next day is requested and
                // this round ends.
                if (selgdn == null && list.length > 2) {
                    // Поиск на следующий день
                    Guide gd = (Guide) list[list.length - 1];
                    // Adding 86400 s moves one day past the last entry before the date is
                    // formatted.
                    String sDate = TimeFunc.dayFormat().format((gd.tm + 86400L) * 1000L);
                    Log.i(TAG, "Search:" + sDate);
                    // With nId set to the last entry, the next round looks programs up by id
                    // instead of by time.
                    nId = gd.getId();
                    mChannel.guideList(sDate, this);
                    return;
                }
            }

            // Поиск выбранной передачи
            if(currentGuide != null){
                // A program the user moved onto takes precedence over the id found or passed in.
                nId = currentGuide.getId();
            }
            if (nId > 0) {
                // z is rebuilt as the 1-based position of the match, e.g. z = 20 for the twentieth
                // row.
                z = 0;
                scroll = 8;
                for (Guide gd : (Guide[]) list) {
                    z++;
                    if (nId == gd.getId()) {
                        selgdn = gd;
                        break;
                    }
                }
                // An id not in this day's list makes the next day load and this round end.
                if(selgdn == null && list.length > 0){
                    // Поиск на следующий день
                    Guide gd = (Guide) list[list.length-1];
                    String sDate = TimeFunc.dayFormat().format((gd.tm + 86400L) * 1000L);
                    Log.i(TAG, "Search:" + sDate);
                    nId = gd.getId();
                    mChannel.guideList(sDate, this);
                    return;
                }
            }

            // Если список не содержить достатчно страниц то загружаем данные на предыдущий день
            if (firstLoad && z < scroll && list.length > 0) {
                // Reached when the match is among the first seven rows, e.g. z = 3 with 40 rows:
                // list[3], the row after the match, dates the request one day earlier; z is
                // clamped when it counts past the end.
                if (z >= list.length)
                    z = list.length - 1;
                // Cleared before the request, so the following round builds the list instead of
                // going back another day.
                firstLoad = false;
                Guide gd = (Guide) list[z];
                String sDate = TimeFunc.dayFormat().format((gd.tm - 86400L) * 1000L);
                mChannel.guideList(sDate, this); // Найти время
            } else {
                // Заполнение списка
                ApiViewAdapter.onSelectItem o = new ApiViewAdapter.onSelectItem() {
                    // Called as rows take focus or are clicked; it marks this panel active, then
                    // acts only for a selected row.
                    @Override
                    public void select(View origin, JObject data, FocusType focus) {
                        Log.i(TAG, "GuideSelect:" + focus);
                        action("selectPanel", 3);

                        // Without a row view there is nothing to compare, so only selectPanel is
                        // sent.
                        if(origin == null) {
                            return;
                        }

                        // Если это не выбраная строка то главное окно выглядим так же как и другое окно.
                        if(!origin.isSelected()){
                            // Rows not marked selected only refresh the adapter's focus and go no
                            // further.
                            mGuides.updateFocus();
                            return;
                        }

                        currentGuide = (Guide)data;

                        // Проверка позиции риссования
                        JViewHolder vh = (JViewHolder) mGuideView.findViewHolderForItemId(data.getId());
                        // Reaching the top row pulls in the previous day, dated from the end time
                        // etm minus one day, unless the channel reports that day as already
                        // present.
                        if (vh != null) {
                            Guide gd = (Guide) data;
                            int nPos = vh.getAdapterPosition();
                            Log.i(TAG, "Guide Position:" + nPos + "   day:" + TimeFunc.dayFormat().format(gd.tm * 1000L));
                            if(nPos == 0)
                            {
                                // Поиск на предыдущий день
                                String sDate = TimeFunc.dayFormat().format((gd.etm - 86400L) * 1000L);
                                Log.i(TAG, "Search:" + sDate);
                                // Keeps the current row as the target, so the reloaded list
                                // reselects it.
                                nId = gd.getId();
                                if (!mChannel.exist(sDate))
                                    mChannel.guideList(sDate, TeleGuideFragment.this);
                            }
                        }

                        mSelectGuide = (Guide) data;
                        if (focus == FocusType.click) {
                            // A program that is not on air now is started from the archive at its
                            // start time, and the catalog is hidden in favour of the player.
                            if (!TimeFunc.checkNow(mSelectGuide.tm)) {
                                // Если передача старая то стартуем архив
                                mChannel.playBack(mSelectGuide.tm, getActivity());
                                action("hideCatalog", 0); // Скрыть каталог;
                                action("showPlayer", 0); // Показать проигрыватель;
                            }
                        }
                        // Sent at once for every move; the selectGuide for the same row follows
                        // after the debounce.
                        action("startSelectGuide", data.getId());   // Выбрана программа

                        Log.i(TAG, "select:" + data.name + " focus:" + focus);

                        // Restarts the delay, so a quick run of moves sends selectGuide only for
                        // the last row.
                        planingChange(); // Планирование установки
                    }
                };
                long l = (int) nId;
                mGuides = new ApiViewAdapter(list, o, GuideHolder.class, l, mSelectGuide != null);

                Log.i(TAG, "select" + nId + " guide:" + (selgdn == null ? "" : selgdn.name) + " scroll:" + scroll + " position: " + z);
                // The scroll below uses z - 8, so the match sits about eight rows below the top;
                // e.g. z = 20 scrolls to position 12.
                mGuideView.setAdapter(mGuides);
                // Установка прокрутки
                mGuideView.getLayoutManager().scrollToPosition(z - 8);

                action("updatePanelIF", 3);

                // The found program is announced after the debounce; without a match nothing is
                // scheduled.
                mSelectGuide = selgdn;
                if (selgdn != null)
                    planingChange(); // Планирование установки

                // Flag set by view_guides_show; it is cleared after one use.
                if (bShowPlayer) {
                    action("showPlayer", 0); // Показать проигрыватель;
                    bShowPlayer = false;
                }
            }
        }
    }

    //  Обработка действий
    protected void action(String action, long newVal) {
        Log.i(TAG, "send:" + action + "value:" + newVal);
        Intent intent = new Intent("event");
        intent.putExtra("action", action);
        // A negative value is left out, so receivers reading it with a default of 0 see 0.
        if (newVal >= 0)
            intent.putExtra("value", newVal);
        // Sent through the application-wide context, so every receiver registered for "event",
        // this one included, gets it.
        GlobalVar.GlobalVars().content().sendBroadcast(intent);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.i(TAG, "onFocusChange");
        // Sent whether focus is gained or lost.
        action("selectPanel", 3);
        action("updatePanels", 3);
    }


    // Установка выбранной передачи в списке
    protected void setGuide() {
        // Chooses which row to select: for a channel that is not playing, the adapter's active
        // row; for the playing channel, DataMain's current program, and nothing happens without
        // one.
        if (mGuides != null && mChannel != null) {
            long nPos;
            Log.i(TAG, "view channel:" + mChannel.getId() + "   playChannel:" + DataMain.instanse().getChannel().getId());
            if (mChannel.getId() != DataMain.instanse().getChannel().getId()) {
                int position = mGuides.getActive();
                nPos = mGuides.getItemId(position);
            } else {
                long value = DataMain.instanse().getGuide() != null ? DataMain.instanse().getGuide().getId() : -1;
                Log.i(TAG, "setGuide:" + value);
                if (value == -1)
                    return;
                nPos = value;
            }
            action("selectGuide", nPos);
            Log.i(TAG,"setGuide: id + :"+ nPos);
            // A holder exists only while the row is laid out; otherwise selectGuide is still sent
            // but focus does not move.
            JViewHolder vh = (JViewHolder) mGuideView.findViewHolderForItemId(nPos);
            if (vh != null){
                vh.itemView.requestFocus();
                vh.itemView.setSelected(true);
                // Scrolls to one row above the selected one, so that row shows at the top.
                mGuideView.getLayoutManager().scrollToPosition(vh.getAdapterPosition() - 1);

                Log.i(TAG,"setGuide:"+nPos+" name + :"+ vh.data().name);

            }
        }
    }

    protected void planingChange() {
        // Removing before posting keeps at most one pending run; e.g. three moves 100 ms apart
        // send one selectGuide 300 ms after the last.
        mHideHandler.removeCallbacks(mGuideChange);
        mHideHandler.postDelayed(mGuideChange, UI_ANIMATION_DELAY);
    }


    /**
     * Only logs and never consumes the key.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i(TAG, "key:" + event.getKeyCode());
        return false;
    }

    /**
     * Always reports that it did not take focus.
     */
    public boolean focus() {
        return false;
    }

    /**
     * Only logs key presses; returning false leaves the event unconsumed.
     */
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            Log.i(TAG, "key:" + event.getKeyCode());
        return false;
    }

    /**
     * Refreshes the state of each GuideHolder currently laid out as a child of the list.
     */
    protected void updateGuides() {
        if (mGuideView != null) {
            Log.i(TAG, "updateGuide:" + mGuideView.getChildCount());
            for (int i = 0; i < mGuideView.getChildCount(); i++) {
                View iv = mGuideView.getChildAt(i);
                RecyclerView.ViewHolder viewHolder = mGuideView.getChildViewHolder(iv);
                if (viewHolder instanceof GuideHolder) {
                    GuideHolder catalogHolder = (GuideHolder) viewHolder;
                    catalogHolder.updateState();
                }

            }
        }
    }


    /**
     * Moves focus to the row above the active one and scrolls three rows past it, e.g. active row
     * 10 focuses row 9 and scrolls to 6.
     */
    protected void guide_up() {
                  if (mGuides != null) {
                                JViewHolder vh = (JViewHolder) mGuideView.findViewHolderForAdapterPosition(mGuides.getActive() - 1);
                                if (vh != null) {
                                    int z = 3;
                                    // z is reduced when position plus three would pass the item
                                    // count.
                                    if (vh.getAdapterPosition() + z > mGuides.getItemCount())
                                        z = mGuides.getItemCount() - vh.getAdapterPosition();
                                    mGuideView.scrollToPosition(vh.getAdapterPosition() - z);
                                   vh.itemView.requestFocus();
                              }
                                else  if (mGuides.getActive() > 0) {
                                    // When the row above is not laid out, scrolling to it makes
                                    // the list bind it; focus is not moved this time.
                                    mGuideView.scrollToPosition(mGuides.getActive() - 1);
                                }

                            }
                   }

           /**
            * Acts only when a row exists below the active one; it focuses that row and scrolls
            * three rows beyond it, e.g. active 10 focuses 11 and scrolls to 14.
            */
           protected void guide_down() {
                       if (mGuides != null && mGuides.getActive() + 1 < mGuides.getItemCount()) {
                                 JViewHolder vh = (JViewHolder) mGuideView.findViewHolderForAdapterPosition(mGuides.getActive() + 1);
                                 if (vh != null) {
                                       mGuideView.scrollToPosition(vh.getAdapterPosition() + 3);
                                       vh.itemView.requestFocus();
                                     }
                                 else
                                       mGuideView.scrollToPosition(mGuides.getActive() + 1);
                               }
                   }

}
