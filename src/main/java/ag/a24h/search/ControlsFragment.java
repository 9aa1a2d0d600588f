/*
 * Drives the on-screen search keyboard: a horizontal row of character-set tabs picks which keys
 * fill a six-column grid, and typed, clicked or spoken input is collected in mValue. Every change
 * goes through showText, which updates the text view and calls search. search cancels the previous
 * request, empties the result grid and starts a new Api.search only when the query has at least
 * three non-blank characters. Results come back through the SearchResult.Loader callbacks onLoad
 * and onError and are shown in a child SearchViewFragment, whose item clicks open a video or
 * product card. lastView lets the left and right keys hop between the keyboard and the results.
 */
package ag.a24h.search;

import ag.a24h.R;
import ag.a24h.api.Api;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.models.SearchResult;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.v4.holders.ButtonHolders;
import ag.a24h.v4.holders.NumberHolders;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataSource;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.Grid;
import ag.common.widget.ListHorizontal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Locale;

public class ControlsFragment extends Base24hFragment implements SearchResult.Loader{
    /**
     * Built-in key sets, replaced with resource arrays in onCreateView; the built-in sets end with
     * "_" and "<", which addChar treats as space and backspace.
     */
    private String[] aRus = {"а", "б", "в", "г", "д", "е", "ё", "ж", "з", "и", "й", "к", "л", "м", "н", "о", "п", "р", "с", "т", "у", "ф", "х", "ц", "ч", "ш", "щ", "ъ", "ы", "ь", "э", "ю", "я", "_", "<"};
    private String[] aEng = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "_", "<"};
    private String[] aNum = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "-", "+", ".", "_", "<"};
    /**
     * Ids of the character-set tabs; the tab click handler maps them to the locale, number and
     * English key sets in that order.
     */
    private final int[] aCharType = {1, 2, 3};

    private final int REQ_CODE_SPEECH_INPUT = 100;
    /**
     * Count of voice prompts opened so far, sent with each input_voice metric.
     */
    private long input_voice = 0;
    private TextView mSearchText;
    private ImageButton buttonVoice;
    private ApiViewAdapter mCharTypes;
    private ApiViewAdapter mCars;
    private Grid mCharGrid;
    /**
     * Query being edited; showText copies it into mSearchTextValue, which search and the logged
     * search event read.
     */
    private String mValue = "";
    private String mSearchTextValue = "";

    private SearchViewFragment searchViewFragment;
    /**
     * Request currently running, kept so search can cancel it before starting another.
     */
    private DataSource.dataClient client;

    /**
     * Time of the last accepted typed key, used to drop character keys that arrive within 10 ms of
     * it.
     */
    private long lastTime = 0;

    public ControlsFragment() {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_v4_search_controls, container, false);
        init();

        // The resource arrays replace the built-in key sets, so the tab handler and showChars work
        // on the keys defined in resources.
        aRus = getResources().getStringArray(R.array.chars_locale);
        aEng = getResources().getStringArray(R.array.chars_english);
        aNum = getResources().getStringArray(R.array.chars_numbers);

        buttonVoice = mMainView.findViewById(R.id.voice);
        buttonVoice.setOnFocusChangeListener((v, hasFocus)->{
            if( hasFocus ) {
                buttonVoice.setColorFilter(Color.parseColor("#606060"));
            }else {
                buttonVoice.setColorFilter(Color.parseColor("#AAEEEEEE"));
            }
        });
        buttonVoice.setOnClickListener((a)->promptSpeechInput());

        mSearchText = mMainView.findViewById(R.id.textSearch);
        mCharGrid = mMainView.findViewById(R.id.charsList);

        GridLayoutManager layout = new GridLayoutManager(getContext(), 6);
        mCharGrid.setLayoutManager(layout);

        ListHorizontal mList = mMainView.findViewById(R.id.charTypes);
        LinearLayoutManager list = new LinearLayoutManager(mMainView.getContext(), RecyclerView.HORIZONTAL, false);
        mList.setLayoutManager(list);

        // One tab per character set; chars_type_length decides whether the third, English, tab is
        // built.
        Simple[] types = new Simple[getResources().getInteger(R.integer.chars_type_length)];
        String[] names = getResources().getStringArray(R.array.chars_type);

        types[0] = new Simple() {
            @Override
            final public long getId() {
                return aCharType[0];
            }
        };
        types[0].name = names[0];
        types[1] = new Simple() {
            @Override
            final public long getId() {
                return aCharType[1];
            }
        };
        types[1].name = names[1];

        if( 3==getResources().getInteger(R.integer.chars_type_length)) {
            types[2] = new Simple() {
                @Override
                final public long getId() {
                    return aCharType[2];
                }
            };
            types[2].name = names[2];
        }

        // With only two tabs there is no separate English tab, so the first tab shows the English
        // keys instead.
        if( 3!=getResources().getInteger(R.integer.chars_type_length)){
            aRus = aEng;
        }

        // An unselected tab first lets the adapter move focus and stops if it did; otherwise the
        // key grid is refilled with the set whose id matches the tab.
        mCharTypes = new ApiViewAdapter<>(types, (v, o, t) -> {
            if (!v.isSelected() && mCharTypes.updateFocus())
                return;
            if (o.getId() == aCharType[0]) {
                showChars(aRus);
            }
            if (o.getId() == aCharType[1]) {
                showChars(aNum);
            }
            if (o.getId() == aCharType[2]) {
                showChars(aEng);
            }
        }, ButtonHolders.class, (int)types[0].getId(), true);

        mList.setAdapter(mCharTypes);

        // The tab row is not laid out yet at this point, so the first tab is selected by polling.
        focusFirst(0);

        // The results grid is added only while the fragment is attached to an activity; search and
        // onLoad rely on searchViewFragment being set.
        if( getActivity()!=null) {
            searchViewFragment = new SearchViewFragment();
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.grid_search, searchViewFragment).commit();

            searchViewFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                // Each result holds either a video or a program; when video is null, program
                // supplies the metric id, the card to open and the logged name.
                SearchResult result = (SearchResult) item;

                if(result.video !=null) {
                    Metrics.event("search_video", result.video.getId());
                    showVideo(result.video.getId());
                } else {
                    Metrics.event("search_program", result.program.getId());
                    showProduct((int) result.program.getId());
                }

                // The current query and the kind of item opened are logged as a search event.
                Answers.getInstance().logSearch( new SearchEvent()
                    .putQuery( mSearchTextValue )
                    .putCustomAttribute("type", result.video !=null ? "video": "program")
                    .putCustomAttribute("name", result.video !=null ? result.video.name: result.program.name)
                    .putCustomAttribute("open",  "true" )
                );
            });

        }

        // When the fragment root gains focus, it hands focus on to the view saved by the right-key
        // handler.
        mMainView.setOnFocusChangeListener((v,b)->{
            if( b ) {
                if( lastView!=null )
                    lastView.requestFocus();
            }
        });

        return mMainView;
    }

    // Retries until the first char type item is laid out, then selects it
    private void focusFirst(int err){
        // Gives up after 101 attempts (err 0 through 100), about ten seconds of 100 ms retries.
        if( err>100 )
            return;

        ListHorizontal mList = mMainView.findViewById(R.id.charTypes);
        RecyclerView.ViewHolder v = mList.findViewHolderForAdapterPosition(0);

        // A null holder means the first tab is not bound yet, so it tries again after 100 ms with
        // err+1.
        if( v!=null )
            v.itemView.setSelected(true);
        else
            new Handler().postDelayed(()->focusFirst(err+1), 100);
    }

    private void promptSpeechInput() {
        // The post-increment sends the count before this prompt, so the first prompt reports 0.
        Metrics.event("input_voice", input_voice++);

        // Free-form recognition in the device's default locale; the result returns through
        // onActivityResult under REQ_CODE_SPEECH_INPUT.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException | NullPointerException a) {
            Metrics.event("input_voice_error", 0);
            buttonVoice.requestFocus();
            GlobalVar.GlobalVars().error(new Message(WinTools.getActivity()
                            .getResources()
                            .getString(R.string.speech_not_supported))
                    , 4L);
        }
    }

    private void buttonVoiceRequestFocus(){
        // Retries every second until the voice button accepts focus; called after a speech result
        // arrives.
        new Handler().postDelayed(()->{
            if( !buttonVoice.requestFocus())
                buttonVoiceRequestFocus();
        }, 1000);
    }

    // Receiving speech input
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An exit_to_play result from a child activity is passed up to the host activity, which
        // then finishes.
        if (ActivityResult.getValue(resultCode) == ActivityResult.exit_to_play && getActivity()!=null) {
            getActivity().setResult(ActivityResult.exit_to_play.index());
            getActivity().finish();
        }

        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                // Only the first recognized phrase is used, and it replaces the typed query
                // instead of being appended, so a search starts at once.
                if (resultCode == Activity.RESULT_OK && null != data) {

                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if( result!=null && result.size()>0 ) {
                        mValue = result.get(0);
                        showText(mValue);}
                    buttonVoiceRequestFocus();
                }
                break;
            }

        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are examined; all others go to the default dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return  super.dispatchKeyEvent(event);
        }

        boolean handled = false;

        // Character keys closer than 10 ms to the previous accepted one are dropped, while the
        // arrow handling below still runs.
        if( (System.currentTimeMillis() - lastTime) > 10 ) {
            lastTime = System.currentTimeMillis();
            char pressedKey = (char) event.getUnicodeChar();

            Log.i(TAG, "pressedKey:" + pressedKey);

            // Only Cyrillic, Latin and digit characters are taken; other keys, including
            // non-printing ones that yield zero, fall through.
            if ((pressedKey >= 'а' && pressedKey <= 'я')
                    || (pressedKey >= 'А' && pressedKey <= 'Я')
                    || (pressedKey >= 'a' && pressedKey <= 'z')
                    || (pressedKey >= 'A' && pressedKey <= 'Z')
                    || (pressedKey >= '0' && pressedKey <= '9')) {

                String key = String.valueOf(pressedKey);
                key = key.toLowerCase();
                if (key.length() == 1) {
                    // The lower-cased key is posted as an "addChar" event with a PressChar
                    // payload, which onEvent passes to addChar, so typed keys follow the same path
                    // as grid clicks.
                    action("addChar", 0, new PressChar(key));
                    handled = true;
                }
            }
        }

        switch (event.getKeyCode()) {
            // Right saves the focused view without consuming the key, so focus can move on to the
            // results; left returns to that view and consumes the key only when one was saved.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if( getActivity()!=null )
                    lastView = getActivity().getCurrentFocus();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if( lastView!=null ) {
                    lastView.requestFocus();
                    lastView = null;
                    handled = true;
                }
                break;

        }
        // Returning false lets the host activity go on with its own dispatch.
        return handled;
    }

    /**
     * Rebuilds the key grid for one set; each key's id is its index, which the click handler uses
     * to look up the key's label.
     */
    private void showChars(String[] chars){
        Simple[] list = new Simple[chars.length];
        for(int i=0; i<chars.length; i++){
            final int pos = i;

            list[i] = new Simple() {
                @Override
                final public long getId() {
                    return id;
                }
            };
            list[i].name = chars[i];
            list[i].id = pos;
        }

        mCars = new ApiViewAdapter<>(list, (v, o, t)->{
            // An unselected key first lets the adapter move focus; focus changes only select the
            // key, and only a click adds its character.
            if( !v.isSelected() ) {
                if (mCars.updateFocus())
                    return;
                v.setSelected(true);
            }
            if(t== FocusType.click)
                addChar(list[(int)o.getId()].name);
        },  NumberHolders.class, (int)list[0].getId(), false);
        mCharGrid.setAdapter(mCars);
    }

    /**
     * Focused view saved by the right key and restored by the left key or when the fragment root
     * gains focus.
     */
    private View lastView;

    /**
     * "<" removes the last character and does nothing on an empty query, "_" adds a space, and any
     * other string is appended; e.g. "ab" with "<" gives "a", then "_" gives "a ".
     */
    private void addChar(String s){
        switch (s){
            case "<":
                if( mValue.length()>0)
                    mValue = mValue.substring(0, mValue.length()-1);
                break;
            case "_":
                mValue += " ";
                break;
            default:
                mValue += s;
                break;
        }

        showText(mValue);
    }

    private void showText(String s ){
        mSearchTextValue = s;
        mSearchText.setText(mSearchTextValue);
        search();
    }

    /**
     * Runs on every edit, so a newer query always cancels the older request, and the grid is
     * emptied even when no request starts; e.g. "ab " trims to two characters and leaves the grid
     * empty.
     */
    private void search(){
        if(client !=null){
            client.cancel();
        }

        ((DataObjectAdapter)searchViewFragment.getAdapter()).setData(new SearchResult[]{});
        if( mSearchTextValue.trim().length() >=3 ) {
            client = Api.search(mSearchTextValue, this);
        }
    }

    @Override
    protected void onEvent(String eventName, long param, Intent intent){
        super.onEvent(eventName, param, intent);

        switch (eventName ) {
            case "selectSearchItem":
                break;
            case "addChar":
                // Payload posted by dispatchKeyEvent; a missing payload is ignored.
                PressChar pc = (PressChar) intent.getSerializableExtra("obj");
                if( pc!=null)
                    addChar(pc.key);
                break;
            // Opens the product card for the id passed as param.
            case "show_product_card":
                showProduct((int) param);
                break;
        }
    }

    /**
     * Carries a typed character through the event system; the key is serialized under "key" and
     * the id is always 0.
     */
    public static class PressChar extends JObject {
        @SerializedName("key")
        final String key;
        PressChar(String key){
            this.key = key;
        }
        @Override
        final public long getId() {
            return 0;
        }
    }

    @Override
    public void onError(int status, Message message) {
        // Request errors go to the global error display; the grid stays empty because search
        // already cleared it.
        GlobalVar.GlobalVars().error(message, 2L);
    }

    @Override
    public void onLoad(SearchResult[] data) {
        // An empty result leaves the grid as search left it, cleared.
        if( data.length == 0 ) {return;}
        // Results are numbered 0, 1, 2 and so on in arrival order before being shown, overwriting
        // any ids that came with them.
        int id = 0;
        for(SearchResult row: data){
            row.id = id++;
        }
        ((DataObjectAdapter)searchViewFragment.getAdapter()).setData(data);
    }
}
