/*
 * Drives an on-screen search panel. A row of character-set tabs fills a six-column key grid, each
 * clicked key edits the query in mValue, and showText puts the text in the label and calls search.
 * search cancels any pending request and only calls the API once the trimmed text has at least
 * three characters; onLoad then fills the two-column result grid. Clicking a result either loads
 * and plays its video, checked for source availability and for parental control at age 18 and
 * over, or raises show_product_card. Voice input reaches the same showText path through
 * onActivityResult, and lastView remembers where focus was when D-pad right moves into the
 * results.
 */
package ag.a24h.v4.search;

import ag.a24h.R;
import ag.a24h.SettingsActivity;
import ag.a24h.api.Api;
import ag.a24h.api.Message;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.SearchResult;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.common.BaseFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.search.SearchMainFragment.PressChar;
import ag.a24h.v4.holders.ButtonHolders;
import ag.a24h.v4.holders.NumberHolders;
import ag.a24h.v4.holders.SearchResultHolder;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.a24h.views.PasswordDialog;
import ag.common.data.DataSource;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.Grid;
import ag.common.widget.ListHorizontal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class ControlsFragment extends BaseFragment implements SearchResult.Loader {
    /**
     * Result grid: its adapter is cleared at the start of every search and replaced on each
     * non-empty load.
     */
    protected Grid mProductView;
    protected Grid mCharGrid;
    protected ApiViewAdapter mCharTypes;
    protected ListHorizontal mCharTypesView;
    protected ApiViewAdapter mCars;
    protected TextView mSearchText;
    protected ApiViewAdapter mResult;
    protected Program mProduct;
    protected Program mProductShow;
    /**
     * Handle of the search request in flight, cancelled before a newer one is started.
     */
    protected DataSource.dataClient client;
    protected ImageButton buttonVoice;

    /**
     * Default key sets, replaced by resource arrays in onCreateView. In every set "_" inserts a
     * space and "<" deletes the last character (see addChar).
     */
    String[] aRus = new String[]{"а", "б", "в", "г", "д", "е", "ё", "ж", "з", "и", "й", "к", "л", "м", "н", "о", "п", "р", "с", "т", "у", "ф", "х", "ц", "ч", "ш", "щ", "ъ", "ы", "ь",
            "э", "ю", "я", "_", "<",};
    String[] aEng = new String[]{"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "_", "<",};
    String[] aNum = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "-", "+", ".", "_", "<"};
    /**
     * Tab ids in order: id 1 shows aRus, id 2 shows aNum and id 3 shows aEng, matching the ids
     * returned by the tab objects built in onCreateView.
     */
    int[] aCharType = new int[]{1, 2, 3};
    String[] currentItem;


    /**
     * Lets onActivityResult tell the speech result apart from other results.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;


    public ControlsFragment() {

    }

    /**
     * Query being edited by keys and voice; mSearchTextValue holds the text last shown and
     * searched.
     */
    protected String mValue = "";
    String mSearchTextValue = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_search_controls, container, false);
        init();
        // Loaded after init, so the resource arrays override the defaults above.
        aRus = getResources().getStringArray(R.array.chars_locale);
        aEng = getResources().getStringArray(R.array.chars_english);
        aNum = getResources().getStringArray(R.array.chars_numbers);
        buttonVoice = mMainView.findViewById(R.id.voice);
        buttonVoice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) buttonVoice.setColorFilter(Color.parseColor("#606060"));
                else buttonVoice.setColorFilter(Color.parseColor("#AAEEEEEE"));
            }
        });
        buttonVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptSpeechInput();
            }
        });

        mSearchText = mMainView.findViewById(R.id.textSearch);

        mCharGrid = mMainView.findViewById(R.id.charsList);
        // Six keys per row: for example, the 15-key default number set fills two full rows and
        // three keys of a third.
        mCharGrid.setLayoutManager(new GridLayoutManager(getContext(), 6));

        mCharTypesView = mMainView.findViewById(R.id.charTypes);
        LinearLayoutManager lln = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mCharTypesView.setLayoutManager(lln);

        // Tab count comes from resources. The first two tabs are always built, and the third only
        // when the count is 3.
        Simple[] types = new Simple[getResources().getInteger(R.integer.chars_type_length)];
        String[] aType = getResources().getStringArray(R.array.chars_type);
        types[0] = new Simple() {
            @Override
            public long getId() {
                return 1;
            }
        };
        types[0].name = aType[0];
        types[1] = new Simple() {
            @Override
            public long getId() {
                return 2;
            }
        };
        types[1].name = aType[1];
        if (3 == getResources().getInteger(R.integer.chars_type_length)) {
            types[2] = new Simple() {
                @Override
                public long getId() {
                    return 3;
                }
            };
            types[2].name = aType[2];
        }

        // With only two tabs, the first tab shows the English set, because aRus is pointed at
        // aEng.
        if (3 != getResources().getInteger(R.integer.chars_type_length)) aRus = aEng;
        mCharTypes = new ApiViewAdapter<Simple>(types, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View v, JObject obj, FocusType focus) {
                // An unselected tab that makes updateFocus return true stops here; otherwise the
                // tab's id picks the key set to show. Tab id 1 is passed as the initial item.
                if (!v.isSelected() && mCharTypes.updateFocus()) return;
                if (obj.getId() == aCharType[0]) showChars(aRus);
                if (obj.getId() == aCharType[1]) showChars(aNum);
                if (obj.getId() == aCharType[2]) showChars(aEng);
            }
        }, ButtonHolders.class, (int) types[0].getId(), true);
        mCharTypesView.setAdapter(mCharTypes);

        mProductView = mMainView.findViewById(R.id.searchView);
        mProductView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // When the fragment root itself takes focus, focus is handed back to the view saved by
        // D-pad right.
        mMainView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && lastView != null) lastView.requestFocus();
            }
        });
        return mMainView;

    }

    /**
     * Launches the system speech recognizer in the device's default locale. The recognized text
     * comes back in onActivityResult under REQ_CODE_SPEECH_INPUT.
     */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.speech_prompt));
        // Devices without a recognizer throw ActivityNotFoundException. The error is shown as a
        // message and focus goes back to the voice button.
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException | NullPointerException e) {
            buttonVoice.requestFocus();
            GlobalVar.GlobalVars().error(new Message(WinTools.getActivity().getResources().getString(R.string.speech_not_supported)), Message.errorInfo);
        }
    }

    /**
     * Tries again every second, with no limit, until the voice button accepts focus.
     */
    protected void buttonVoiceRequestFocus() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!buttonVoice.requestFocus()) buttonVoiceRequestFocus();
            }
        }, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        // Checked before the request code, so any result of exit_to_play closes the hosting
        // activity with that same result.
        ActivityResult activityResult = ActivityResult.getValue(result);
        switch (activityResult) {
            case exit_to_play:
                getActivity().setResult(ActivityResult.exit_to_play.index());
                getActivity().finish();
                break;
        }
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                if (result == Activity.RESULT_OK && null != data) {
                    ArrayList<String> sResult = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // The first recognized phrase replaces the whole query rather than being
                    // appended, and it triggers a search through showText.
                    mValue = sResult.get(0);
                    showText(mValue);
                    buttonVoiceRequestFocus();
                }
                break;
            }
        }
    }

    /**
     * View that held focus when D-pad right was pressed, used to return there on D-pad left.
     */
    protected View lastView;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is handled here. Returning false lets the event continue to normal focus
        // handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Jumps back to the saved key or tab in one press and clears the saved view, so
                // the next left press moves normally.
                if (lastView != null) {
                    lastView.requestFocus();
                    lastView = null;
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Nothing to move to when there are no search results
                if (mProductView.getAdapter() == null || mProductView.getAdapter().getItemCount() == 0) {
                    return true;
                }
                // Saved before focus moves into the results.
                lastView = getActivity().getCurrentFocus();
                break;
        }
        return false;
    }

    /**
     * Builds one item per key with id equal to its index, so the click handler maps the id back to
     * the key text through list. The key grid adapter is rebuilt every time a tab is chosen,
     * starting at item 0.
     */
    protected void showChars(final String[] car) {
        currentItem = car;
        final Simple[] list = new Simple[car.length];
        for (int i = 0; i < car.length; ++i) {
            list[i] = new Simple() {
                @Override
                public long getId() {
                    return id;
                }
            };
            list[i].name = car[i];
            list[i].id = i;
        }
        mCars = new ApiViewAdapter<Simple>(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View v, JObject obj, FocusType focus) {
                // On an unselected key, the method stops if updateFocus returns true, otherwise it
                // marks the key selected. Only a click edits the query.
                if (!v.isSelected()) {
                    if (mCars.updateFocus()) return;
                    v.setSelected(true);
                }
                if (focus == FocusType.click) {
                    addChar(list[(int) obj.getId()].name);
                }
            }
        }, NumberHolders.class, (int) list[0].getId(), false);
        mCharGrid.setAdapter(mCars);
    }

    /**
     * For example, "abc" with "<" becomes "ab", "<" on an empty query leaves it empty, and "_"
     * turns "ab" into "ab ".
     */
    protected void addChar(String k) {
        switch (k) {
            case "<":
                if (mValue.length() > 0)
                    mValue = mValue.substring(0, mValue.length() - 1);
                break;
            case "_":
                mValue += " ";
                break;
            default:
                mValue += k;
                break;
        }
        showText(mValue);
    }

    protected void showText(String value) {
        mSearchTextValue = value;
        mSearchText.setText(mSearchTextValue);
        search();
    }

    protected void search() {
        if (client != null) client.cancel();
        mProductView.setAdapter(null);
        // Example: "ab" or "   ab " (trimmed length 2) leaves the grid empty with no request,
        // while "abc" calls Api.search with this fragment as loader.
        if (mSearchTextValue.trim().equals("") || mSearchTextValue.trim().length() < 3) {
            mProductView.setAdapter(null);
            return;
        }
        client = Api.search(mSearchTextValue, this);
    }

    @Override
    protected void onEvent(String eventName, long id, Intent data) {
        // Handles fragment events. addChar comes from a pressed key object, show_product_card
        // comes from result clicks, and selectSearchItem stores the clicked result for focus
        // restore.
        super.onEvent(eventName, id, data);
        switch (eventName) {
            case "addChar":
                PressChar press = (PressChar) data.getSerializableExtra("obj");
                addChar(press.key);
                break;
            case "show_product_card":
                showProduct((int) id);
                break;
            case "selectSearchItem":
                selectSearchItem = id;
                break;
            case "productHideDetail_search":
            case "productHideDetail":
                // Пробуем найти item с ранее выбранным продуктом
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Иногда ещё объекта нет,пробуем несколько раз запросить...
                        JViewHolder vh = (JViewHolder) mProductView.findViewHolderForItemId(selectSearchItem);
                        if (vh == null || !vh.itemView.requestFocus()) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    action("productHideDetail", selectSearchItem);
                                }
                            }, 100);
                        }
                    }
                }, 100);
                break;
        }
    }

    protected long selectSearchItem = 0;

    @Override
    public void onLoad(final SearchResult[] data) {
        // An empty result leaves the grid empty, since search already cleared it. Otherwise the
        // first result is the initial item.
        if (data.length == 0) return;
        long defaultId = data[0].getId();
        mResult = new ApiViewAdapter<SearchResult>(data, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View v, JObject obj, FocusType focus) {
                // A result that is not yet selected only updates focus; only clicks on a selected
                // result act.
                if (!v.isSelected()) {
                    mResult.updateFocus();
                    return;
                }
                if (focus == FocusType.click) {
                    SearchResult item = (SearchResult) obj;
                    // Raised first, so the focus restore after the card closes knows which result
                    // to return to.
                    action("selectSearchItem", item.getId());
                    // Video results are loaded by id and played. Program results open a product
                    // card through the show_product_card event, which onEvent handles.
                    if (item.video != null) {
                        Video.one(item.video.getId(), new Video.LoaderOne() {
                            @Override
                            public void onLoad(Video data) {
                                playVideo(data);
                            }

                            // Load failures are ignored.
                            @Override
                            public void onError(int code, Message message) {
                            }
                        });
                    } else action("show_product_card", item.program.getId());
                }
            }
        }, SearchResultHolder.class, (int) defaultId, false);
        mProductView.setAdapter(mResult);
    }

    @Override
    public void onError(int code, Message message) {

    }

    @Override
    protected void playVideo(Video product) {
        // Playback goes ahead only if Video.exist accepts the source id or the source id is 3;
        // otherwise the video's access message is shown and nothing plays.
        if (Video.exist(product.source.id)
                || product.source.getId() == 3L
        ) {
        } else {
            product.accessMessage();
            return;
        }
        // Videos rated 18 or over need AgeTime.access. A correct password sets the access time and
        // calls playVideo again, which then passes this check; a wrong one shows an error.
        if (product.age >= 18 && !AgeTime.access()) {
            SettingsActivity.accessPassword(getResources().getString(R.string.parent_control), new PasswordDialog.PasswordDialogAccess() {
                @Override
                public void onAccessDialog(String password, boolean access) {
                    if (access) {
                        AgeTime.setAccessTime();
                        playVideo(product);
                    } else {
                        GlobalVar.GlobalVars().error(new Message(WinTools.getActivity().getResources().getString(R.string.parent_control_error)), Message.errorInfo);
                    }
                }
            });
            return;
        }

        // MultiActivity is used only for more than one episode; zero or one episode opens
        // SingleActivity. It always starts at episode id 0, with request code 1001 on the hosting
        // activity.
        Intent intent = new Intent(getActivity(), MultiActivity.class);
        if (product.episodes.length <= 1) intent = new Intent(getActivity(), SingleActivity.class);

        intent.putExtra("video", product);
        intent.putExtra("episode_id",(long) 0);
        getActivity().startActivityForResult(intent, 1001);

    }
}
