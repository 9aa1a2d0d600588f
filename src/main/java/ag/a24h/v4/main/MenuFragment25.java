/*
 * Builds a side menu of three vertical lists stacked top to bottom: a fixed base list, a list of
 * program filters and, when the use_vod resource allows, a list of video filters, with an account
 * row and a blurred profile background above them. onCreateView gives each list an up/down
 * delegate so the D-pad moves focus between the ends of neighbouring lists. It then fills the base
 * list locally and the other two from asynchronous filter loads that retry on error. A click
 * stores the focused view in lastItemFocus and calls action with "menu" and the item id. onEvent
 * turns those ids into catalog, genre or settings events and uses lastItemFocus to put focus back
 * when the menu is shown again.
 */
package ag.a24h.v4.main;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.Menu2Holders;
import ag.common.models.JObject;
import ag.common.tools.BlurBuilder;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListVertical;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class MenuFragment25 extends BaseFragment {
    public static final String TAG = "MenuFragment25";

    /**
     * The delegates look up rows in each other's lists, so all three fields are assigned in
     * onCreateView before it returns.
     */
    protected ListVertical mBaseMenuView;
    protected ListVertical mProgramMenuView;
    protected ListVertical mVideoMenuView;

    protected ApiViewAdapter baseMenuAdapter;
    protected ApiViewAdapter programAdapter;
    protected ApiViewAdapter videoAdapter;

    /**
     * The view that gets focus back on "mainMenu", "focusMain" or restoreView; null means there is
     * nothing to restore. It is nulled in onResume and after each restore.
     */
    protected View lastItemFocus; // элемент что был выбран


    protected TextView mAccount; // лиц счет
    protected ImageView mAccountImage; // избражение лиц счета
    protected View mAccountNameView;
    protected ImageView mSettings; // кнопка настроек
    protected ImageView mPosState; // позиция курсора
    protected ImageView profileImage; // размытый фон профиля
    /**
     * Read from R.bool.use_vod. When it is false the video list and its title are hidden, and the
     * video list gets no layout manager or delegate.
     */
    protected boolean use_vod;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_menu25, container, false);
        init();
        mBaseMenuView = mMainView.findViewById(R.id.menuList);
        LinearLayoutManager llm = new LinearLayoutManager(mMainView.getContext());
        mBaseMenuView.setLayoutManager(llm);
        mBaseMenuView .setOnDelegate(new ListVertical.listDelegate() {
            /**
             *  отработка нажатий
             */
            @Override
            public boolean onUp() {
                return false;
            }
            // Down from the base list goes to the first row of the program list. If the program
            // adapter was never set (still loading, or the load came back empty), it goes to the
            // video list instead. Returning true consumes the key even when that row is not laid
            // out and nothing gets focus.
            @Override
            public boolean onDown() {
                JViewHolder viewHolder;
                if (mProgramMenuView.getAdapter() == null) {
                    viewHolder = (JViewHolder) mVideoMenuView.findViewHolderForLayoutPosition(0);
                    if (viewHolder != null) viewHolder.itemView.requestFocus();
                } else {
                    viewHolder = (JViewHolder) mProgramMenuView.findViewHolderForLayoutPosition(0);
                    if (viewHolder != null) viewHolder.itemView.requestFocus();
                }
                return true;
            }
            @Override
            public boolean onLeft() {
                return false;
            }
            @Override
            public boolean onRight() {
                return false;
            }
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                return false;
            }
        });

        mProgramMenuView = mMainView.findViewById(R.id.archiveList);
        LinearLayoutManager llm2 = new LinearLayoutManager(mMainView.getContext());
        mProgramMenuView.setLayoutManager(llm2);
        mProgramMenuView .setOnDelegate(new ListVertical.listDelegate() {
            // Up from the program list goes to the last base row. The base list has two entries,
            // so getItemCount()-1 is position 1, the search entry with id -5.
            @Override
            public boolean onUp() {
                JViewHolder viewHolder = (JViewHolder) mBaseMenuView.findViewHolderForLayoutPosition(mBaseMenuView.getAdapter().getItemCount()-1);
                if (viewHolder != null) viewHolder.itemView.requestFocus();
                return true;
            }
            // Down is consumed only when the video title is GONE, which happens when VOD is off or
            // returned no filters, so focus cannot leave the bottom list. Otherwise false leaves
            // the key to the list.
            @Override
            public boolean onDown() {
                return mMainView.findViewById(R.id.videoTitle).getVisibility() == View.GONE;
            }
            @Override
            public boolean onLeft() {
                return false;
            }
            @Override
            public boolean onRight() {
                return false;
            }
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                return false;
            }
        });

        mVideoMenuView = mMainView.findViewById(R.id.videoList);
        use_vod = WinTools.getActivity().getResources().getBoolean(R.bool.use_vod);
        if (!use_vod) {
            mVideoMenuView.setVisibility(View.GONE);
            mMainView.findViewById(R.id.videoTitle).setVisibility(View.GONE);
        } else {
            LinearLayoutManager llm3 = new LinearLayoutManager(mMainView.getContext());
            mVideoMenuView.setLayoutManager(llm3);
            mVideoMenuView .setOnDelegate(new ListVertical.listDelegate() {
                // Up from the video list goes to the last program row, or to the last base row
                // when the program list has no adapter.
                @Override
                public boolean onUp() {
                    JViewHolder viewHolder;
                    if (mProgramMenuView.getAdapter() == null) {
                        viewHolder = (JViewHolder) mBaseMenuView.findViewHolderForLayoutPosition(mBaseMenuView.getAdapter().getItemCount() - 1);
                        if (viewHolder != null) viewHolder.itemView.requestFocus();
                    } else {
                        viewHolder = (JViewHolder) mProgramMenuView.findViewHolderForLayoutPosition(mProgramMenuView.getAdapter().getItemCount()-1);
                        if (viewHolder != null) viewHolder.itemView.requestFocus();
                    }
                    return true;
                }
                @Override
                public boolean onDown() {
                    return false;
                }
                @Override
                public boolean onLeft() {
                    return false;
                }
                @Override
                public boolean onRight() {
                    return false;
                }
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    return false;
                }
            });
        }


        mPosState = mMainView.findViewById(R.id.posState);
        mAccount = mMainView.findViewById(R.id.accountName);
        // With no current profile the name is blank and the app is asked to restart. The early
        // return skips image loading, the listeners and all list setup.
        String accountName = Profiles.current ==null ? "" : Profiles.current.name;
        mAccount.setText(accountName); // показываем
        if (Profiles.current == null) {
            GlobalVar.GlobalVars().app().restart();
            return mMainView;
        }

        // Sized icon URL built by appending w and h query parameters, both GlobalVar.scaleVal(60),
        // to the profile icon address.
        String img_url = Profiles.current.icon + "?w="+ GlobalVar.scaleVal(60)+
                "&h="+ GlobalVar.scaleVal(60) ;

        mAccountImage = mMainView.findViewById(R.id.accountImg);
        mSettings = mMainView.findViewById(R.id.settingsImage);
        profileImage = mMainView.findViewById(R.id.profileBackground);
        // The bare icon URL, without the size parameters, is downloaded separately and blurred
        // with radius 22.5f for the background. The isAdded and getActivity checks skip the update
        // if the fragment was detached before the download finished.
        new DownloadBitmapTask(null, new DownloadBitmapTask.Loader() {
            @Override
            public void onLoad(Bitmap bitmap) {
                if (bitmap != null && MenuFragment25.this.isAdded() && MenuFragment25.this.getActivity() != null) {
                    bitmap = BlurBuilder.blur(MenuFragment25.this.getActivity(), bitmap, 22.5f);
                    if (bitmap != null) {
                        profileImage.setImageDrawable(new BitmapDrawable(MenuFragment25.this.getResources(), bitmap));
                    }
                }
            }
        }).execute(Profiles.current.icon);
        Picasso.get().load(img_url).into( mAccountImage );

        mAccountNameView = mMainView.findViewById(R.id.accountNameView);
        mAccountNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action("selectProfile", 0);
            }
        });
        // While the account row has focus, the blurred background is hidden and the text and
        // settings icon turn grey. When focus leaves, the background returns and both get a light
        // grey with alpha 178 of 255.
        mAccountNameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    profileImage.setVisibility(View.GONE);
                    mAccount.setTextColor(Color.parseColor("#606060"));
                    mSettings.setColorFilter(Color.parseColor("#606060"));
                } else {
                    profileImage.setVisibility(View.VISIBLE);
                    mAccount.setTextColor(Color.argb(178, 238, 238, 238));
                    mSettings.setColorFilter(Color.argb(178, 238, 238, 238));
                }
            }
        });

        // When the base list container itself takes focus, rather than one of its rows, it calls
        // action("mainMenu") and passes focus on to the account row.
        mMainView.findViewById(R.id.menuList).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    action("mainMenu", 0);
                    mAccountNameView.requestFocus();
                }
            }
        });

        // The account row is the first focus target to restore.
        lastItemFocus = mAccountNameView;
        mMainView.findViewById(R.id.closeState).setVisibility(View.VISIBLE); // всегода свернуто

        // The base menu is built at once; the program and video lists fill later, when their loads
        // return.
        initBaseMenu();
        initProgram();
        initVideo();
        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On D-pad right, remember the focused view so it can get focus back later. If the base
        // entry with id -1 is focused, nothing is remembered. Returning false lets the key
        // continue.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            JViewHolder viewHolder = (JViewHolder) mBaseMenuView.findViewHolderForItemId(-1L);
            if (viewHolder != null && viewHolder.itemView.isFocused())
                lastItemFocus = null;
            else
                lastItemFocus = this.getActivity().getCurrentFocus();
        }
        // Back asks the app for exit confirmation and consumes the key.
        if (GlobalVar.isBack(event)){
            GlobalVar.GlobalVars().app().exitConfirm();
            return true;
        }
        return false;
    }

    /**
     * загруть и выбор программ
     */
    protected void initProgram(){
        // A null or empty result leaves mProgramMenuView without an adapter. The base and video
        // delegates test for that to skip this list.
        Program.filters25(new Filter.Loader() {
            @Override
            public void onLoad(Filter[] list) {
                if (list != null && list.length > 0) {
                    programAdapter = new ApiViewAdapter<>(
                            list,
                            new ApiViewAdapter.onSelectItem() {
                                @Override
                                public void select(View v, JObject item, FocusType type) {
                                    // Every select, whether focus or click, calls
                                    // action("mainMenu"). Only a click also records focus, clears
                                    // the holder's focus state and sends "menu" with the filter
                                    // id. onEvent passes any id outside -7..-1 on as showGenre.
                                    action("mainMenu", 0);
                                    if (type == FocusType.click) { //нажатие
                                        JViewHolder h = (JViewHolder) mProgramMenuView.findViewHolderForItemId(item.getId());
                                        lastItemFocus = MenuFragment25.this.getActivity().getCurrentFocus(); // надо запомнить что выбрали
                                        if (h != null) h.focus(false);
                                        action("menu", item.getId());
                                    }
                                }
                            },
                            Menu2Holders.class,
                            (int) list[0].getId(),
                            false
                    );
                    programAdapter.bIsButtons = false;
                    mProgramMenuView.setAdapter(programAdapter);
                }
            }
            @Override
            public void onError(int code, Message mes) {
                // повторная загрузка
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initProgram();
                    }
                },100);
            }
        });
    }


    /**
     * загруть и выбор видео
     */
    protected void initVideo(){
        // An empty or null result hides the video title and list. The program list's onDown then
        // starts consuming the down key.
        Video.filters(new Filter.Loader() {
            @Override
            public void onLoad(Filter[] list) {
                //如果没有VOD
                if (list != null && list.length > 0) {
                    videoAdapter = new ApiViewAdapter<>(
                            list,
                            new ApiViewAdapter.onSelectItem() {
                                @Override
                                public void select(View v, JObject item, FocusType type) {
                                    action("mainMenu", 0);
                                    if (type == FocusType.click) { //нажатие
                                        JViewHolder h = (JViewHolder) mVideoMenuView.findViewHolderForItemId(item.getId());
                                        lastItemFocus = MenuFragment25.this.getActivity().getCurrentFocus(); // надо запомнить что выбрали
                                        if (h != null) h.focus(false);
                                        // для имени шаблона подфильтров
                                        Filter f = (Filter) item;
                                        // A filter whose template is "subfilters" sends "video";
                                        // any other filter, including one with a null template,
                                        // sends "menuVideo".
                                        if (f.template != null && f.template.equals("subfilters"))
                                            action("video", item.getId());
                                        else
                                            action("menuVideo", item.getId());
                                    }
                                }
                            },
                            Menu2Holders.class,
                            (int) list[0].getId(),
                            false
                    );
                    videoAdapter.bIsButtons = false;
                    mVideoMenuView.setAdapter(videoAdapter);
                } else {
                    mMainView.findViewById(R.id.videoTitle).setVisibility(View.GONE);
                    mVideoMenuView.setVisibility(View.GONE);
                }
            }
            @Override
            public void onError(int code, Message mes) {
                // повторная загрузка
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initVideo();
                    }
                },100);
            }
        });
    }

    protected void clearSelect(){
        mVideoMenuView.clearSelect();
        mBaseMenuView.clearSelect();
        mProgramMenuView.clearSelect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forgets the stored focus on resume, so a later "mainMenu" does not send focus to a view
        // from before the pause.
        lastItemFocus = null;
    }

    protected void initBaseMenu(){

        // Two local entries with fixed negative ids: -1 is labelled menu_air and -5 menu_search.
        // In onEvent, -1 maps to showCatalog 2 and -5 to showCatalog 5.
        Filter[] list = new Filter[]{
                new Filter() {
                    @Override
                    public long getId() {
                        return -1;
                    }
                },
                new Filter() {
                    @Override
                    public long getId() {
                        return -5;
                    }
                }
        };
        list[0].name =  getString(R.string.menu_air);
        list[1].name =  getString(R.string.menu_search);

        baseMenuAdapter = new ApiViewAdapter<>(
                list,
                new ApiViewAdapter.onSelectItem() {
                    @Override
                    public void select(View v, JObject item, FocusType type) {
                        action("mainMenu", 0);
                        if (type == FocusType.click) { //нажатие
                            JViewHolder h = (JViewHolder) mBaseMenuView.findViewHolderForItemId(item.getId());
                            // Clicking the -1 entry clears lastItemFocus, so nothing is restored
                            // afterwards; other entries remember the current focus.
                            if (item.getId() == -1)
                                lastItemFocus = null; // никуда не идем
                            else
                                lastItemFocus = MenuFragment25.this.getActivity().getCurrentFocus(); // надо запомнить что выбрали

                            if (h != null) {
                                h.itemView.setSelected(false);
                                h.focus(false);
                            }
                            action("menu", item.getId());
                        }
                    }
                },
                Menu2Holders.class,
                (int) list[0].getId(),
                false
        );
        baseMenuAdapter.bIsButtons = false;
        mBaseMenuView.setAdapter(baseMenuAdapter);
    }


    @Override
    protected void onEvent(final String event, final long id, final Intent intent) {
        switch (event){
            case "showMenu":{
                action("mainMenu", 0);
                mAccountNameView.requestFocus();
                break;
            }
            case "mainMenu":{
                // сброс главного меню
                mMainView.findViewById(R.id.closeState).setVisibility(View.GONE);
                if (lastItemFocus != null)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        restoreView();
                        }
                    }, 50);
                break;
            }
            case "menuHide":{
                // Hiding the menu shows the closeState and Shadow views again.
                mMainView.findViewById(R.id.closeState).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.Shadow).setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 500);

                break;
            }
            case "focusMainMenu":{ // переход из поиска в меню и фокус в меню

                // Waits 100 ms, then calls action("showMenu"), which focuses the account row.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        action("showMenu", 0);
                    }
                },100);
                // далее на фокус

                break;
            }
            // Picks the position icon from id: 0 is top, 1 is middle, and any other value,
            // negative included, is bottom. ProductFragment sends its adapter position this way.
            case "listPos":{ // стандартное поведение позиция
                switch  ((int) id) {
                    case 0: // вверху
                        mPosState.setImageResource(R.drawable.menu_closed_1);
                        break;
                    case 1: // середина
                        mPosState.setImageResource(R.drawable.menu_closed_2);
                        break;
                    default: // низ
                        mPosState.setImageResource(R.drawable.menu_closed_3);
                };
                break;
            }

            case "focusSearch":{
                Log.i(TAG, "focusSearch" + id);
                // Tries to focus the search row (id -5). If the row is not laid out, or focus
                // fails, it calls action("focusSearch") again after 100 ms with id+1. The id only
                // counts attempts for the log; there is no limit.
                JViewHolder viewHolder = (JViewHolder) mBaseMenuView.findViewHolderForItemId(-5);
                if (viewHolder!=null && (viewHolder.itemView.requestFocus() || viewHolder.itemView.isFocused()))
                    viewHolder.focus(true);
                else {
                    if (viewHolder != null)
                        viewHolder.focus(true);
                    // пока не создалось а может не существует (новый элемент)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            action("focusSearch", id+1);
                        }
                    }, 100);
                }
                break;
            }
            case "focusMain":{ // переход на предыдущее место
                // Focus goes back to the remembered view once, and then the reference is dropped.
                // Without one, the account row gets focus.
                if (lastItemFocus!=null){
                    lastItemFocus.requestFocus();
                    lastItemFocus = null;
                } else
                    mAccountNameView.requestFocus();
                break;
            }
        }
        // Runs after the switch for "menu" events. Fixed negative ids open set screens; for
        // example, -1 sends showCatalog 2, -5 sends showCatalog 5, and -3 uses actionOld. Any
        // other id, such as 12, becomes showGenre 12.
        if (event.equals("menu")) {
            switch ((int) id) {
                case -7: // exit
                    action("exit", 0);
                    break;
                case -6: // настройки
                    action("showSettings", 0);
                    break;
                case -5: // найти
                    action("showCatalog", 5);
                    break;
                case -4:
                    action("showGenre", -2);
                    break;
                case -3: // для совместимости старый формат
                    actionOld("showCatalog", 7);
                    break;
                case -2:
                    action("showGenre", -1);
                    break;
                case -1: // эфир
                    action("showCatalog", 2);
                    break;
                default:
                    action("showGenre", id);
            }
        }
    }

    /**
     * Вернуться после просмотра или удержания кнопки или курсора
     */
    protected void restoreView(){
        // Clears selection in all three lists first. After 5 ms it resets
        // ApiViewAdapter.activeAdapter and focuses the stored view. The second null check covers
        // an event clearing the field during the delay, and nulling the field afterwards makes
        // each restore happen once.
        if (lastItemFocus==null) return;
        mBaseMenuView.clearSelect();
        mVideoMenuView.clearSelect();
        mProgramMenuView.clearSelect();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (lastItemFocus != null) {
                    ApiViewAdapter.activeAdapter = null; // обнуляем
                    lastItemFocus.requestFocus();
                }
                lastItemFocus = null; // больше делать нечего
            }
        } , 5);
    }


}
