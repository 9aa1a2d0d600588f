/*
 * Runs a product search screen. Each text change or search-button press sends a query through
 * Product.search, and the results fill a six-column grid through ApiViewAdapter. Replies for an
 * outdated query are discarded by comparing them with the current input. Clicking a result
 * remembers it and broadcasts showSearchProduct with its id. D-pad DOWN from the input, or a
 * restoreSearch broadcast, returns focus to that remembered product, or to the first result if
 * none is remembered. UP from the grid's first row goes back to the input.
 */
package ag.tv.a24h.frame;

import ag.common.models.JObject;
import ag.common.models.Product;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.R;
import ag.tv.a24h.tools.Common;
import ag.tv.a24h.archive.view.ProductHolder;
import ag.tv.a24h.Manifest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

public class SearchFragment extends Fragment implements Common {
    public static final String TAG = SearchFragment.class.getSimpleName();
    protected View mMain;
    protected String mSearchText;
    protected AutoCompleteTextView mInput;
    /**
     * Null before the first search and after an empty result, and focusList relies on that to do
     * nothing.
     */
    protected ApiViewAdapter mResult;
    /**
     * The last clicked result; it is cleared at the start of every search so focus falls back to
     * the first item of the new results.
     */
    protected Product mProduct;
    RecyclerView mProductView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMain = inflater.inflate(R.layout.fragment_search, container, false);

        mMain.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(mInput.getText().toString());
            }
        });

        mProductView = (RecyclerView) mMain.findViewById(R.id.searchResult);
        // Six columns, which matches the top-row test getActive() < 6 in dispatchKeyEvent.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 6);
        mProductView.setLayoutManager(mLayoutManager);


        mInput = (AutoCompleteTextView) mMain.findViewById(R.id.search_input);
        mInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean bUsed = false;
                // Only ACTION_DOWN is acted on, so each press works once; the matching ACTION_UP
                // returns false.
                if ( event.getAction() == KeyEvent.ACTION_DOWN) {
                    Log.i(TAG, "onKey:" + keyCode + " action:" + event.getAction() + " keyBoardState:" + isShowKeyBoard);
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputMethodManager != null) {
                                // isShowKeyBoard is this fragment's own record of the keyboard and
                                // is changed only here. Each centre/Enter press flips it, hiding
                                // the keyboard if it was recorded as shown and showing it
                                // otherwise.
                                if( isShowKeyBoard ) {
                                    isShowKeyBoard = false;
                                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
                                    inputMethodManager.hideSoftInputFromWindow(mInput.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
                                }else {
                                    inputMethodManager.showSoftInput(mInput, InputMethodManager.SHOW_IMPLICIT);
                                    isShowKeyBoard = true;
                                }
                            }
                            bUsed = true;
                            break;

                        // Consumed even when focusList finds nothing to focus, so DOWN never
                        // leaves the input by default navigation.
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            focusList();
                            bUsed = true;
                            break;
                    }
                }
                return bUsed;
            }
        });

        mInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {    }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {    }
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit starts a search, so several requests can be pending at once; the
                // check in onLoad keeps only the one matching the current text.
                search(mInput.getText().toString());
            }
        });
        return mMain;
    }

    protected void focusList() {
        if( mResult == null || mResult.getItemCount() == 0 )
            return;

        // Prefers the last clicked product so returning to the list lands where the user left off;
        // otherwise it uses the first result.
        JObject object = mProduct == null ? mResult.getDataSet()[0] :mProduct;

        // The holder is found by item id. If that item is not currently laid out the lookup
        // returns null, and focus stays where it is.
        JViewHolder vh = (JViewHolder) mProductView.findViewHolderForItemId(object.getId());

        if( vh != null )
            vh.itemView.requestFocus();
    }

    boolean isShowKeyBoard = false;


    protected void search(final String text) {
        mProduct = null;
        Product.search(text, new JObject.Loader(){
            @Override
            public void onLoad(JObject[] list) {
                // Drops replies for an earlier query; for example, after typing "ab" then "abc", a
                // late reply for "ab" is ignored.
                if( !text.equals( mInput.getText().toString() ))
                    return;
                // An empty result clears both the field and the grid, so stale items from the
                // previous query are not shown.
                if( list.length == 0 ) {
                    mResult = null;
                    mProductView.setAdapter(null);
                    return;
                }
                Log.i(TAG, "result:" + list.length );
                // The first result's id is handed to the adapter constructor, narrowed to int.
                long lastProduct = list[0].getId();

                mResult = new ApiViewAdapter<>( list, new ApiViewAdapter.onSelectItem() {
                    @Override
                    public void select(View view, JObject item, FocusType bCilck) {
                        // Selecting an item that is not yet selected only moves the adapter's
                        // focus; a click on the already selected item records it and broadcasts
                        // its id.
                        if( !view.isSelected())
                            mResult.updateFocus();
                        else if( bCilck == FocusType.click ){
                            mProduct = (Product)item;
                            action( "showSearchProduct", item.getId());
                        }
                    }
                }, ProductHolder.class, (int)lastProduct, false );

                mProductView.setAdapter(mResult);
            }
        });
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


    protected void action(String action, long newVal){
        Intent intent = new Intent( "event" );
        intent.putExtra( "action", action );
        if( newVal >= 0 )
            intent.putExtra( "value", newVal  );
        getActivity().sendBroadcast( intent );
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean bUsed = false;
        // Keys reaching a hidden search screen are ignored.
        if( !isVisible() )
            return bUsed;

        switch (event.getKeyCode()) {

            case KeyEvent.KEYCODE_DPAD_UP:
                // An active index below 6 is in the grid's first row; for example, index 4 sends
                // focus to the input, while index 7 does not. The method still returns false
                // either way.
                if( mResult != null && mResult.getActive() < 6 )
                    mInput.requestFocus();
                break;
        }
        return bUsed;
    }

    private BroadcastReceiver mEvents = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra( "action" );
            long value    = intent.getLongExtra  ( "value" , 0 );
            switch (action){
                // showSearch puts focus on the input, while restoreSearch returns it to the
                // results at the remembered product.
                case "showSearch":
                    mInput.requestFocus();
                    break;
                case "restoreSearch":
                    focusList();
                    break;
            }
        }
    };

    @Override
    public boolean focus() {
        return false;
    }
}
