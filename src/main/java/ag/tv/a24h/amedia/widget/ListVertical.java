/*
 * Vertical list widget for D-pad navigation that tracks the selected item by id in the adapter's
 * selectID instead of by child position. dispatchKeyEvent sends UP and DOWN key-downs to up() and
 * down(). Those find the laid-out holder for selectID, move selection and focus to the neighbour,
 * and scroll one row beyond it. If the neighbour is not laid out yet, they scroll to it, and up()
 * also retries through mHideHandler. focus() and select() poll every 100 ms for a holder that is
 * not laid out yet. At either end of the list, focus goes to the view named by nextFocusUp or
 * nextFocusDown.
 */
package ag.tv.a24h.amedia.widget;

import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.tv.a24h.tools.Common;

import android.content.Context;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

/**
 * Vertical RecyclerView that moves the selection itself on D-pad up and down. The adapter's
 * selectID holds the selected item id, and focus follows that id rather than child order.
 */
public class ListVertical extends RecyclerView implements Common, View.OnFocusChangeListener{
    public static final String TAG = ListVertical.class.getSimpleName();
    /**
     * Counts focus() retries since the last success; reset to 0 on success, whenever there is no
     * adapter, and after the tenth retry.
     */
    protected long nFocus=0;
    private final Handler mFocusHandler = new Handler();
    private final Runnable mFocusRunnable = new Runnable() {
        @Override
        public void run() {
            focus();

        }
    };
    /**
     * Queue for the delayed up() retry; up() and down() remove both pending runnables before
     * anything new is posted.
     */
    private final Handler mHideHandler = new Handler();
    protected final Runnable mUpRunnable = new Runnable() {
        @Override
        public void run() {
            up();
        }
    };
    protected final Runnable mDownRunnable = new Runnable() {
        @Override
        public void run() {
            down();

        }
    };

    public ListVertical(Context context) {
        super(context);
    }

    public ListVertical(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListVertical(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fires on both gaining and losing focus: whenever the list has no adapter or no items, it
        // calls runAction("mainEvent", "emptyList", ...) with this view's id. Installed only by
        // the constructors that take attributes.
        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(TAG, "SelfFocus:"+hasFocus);
                if(getAdapter()==null || ((ApiViewAdapter) getAdapter()).getItemCount()==0){
                    GlobalVar.GlobalVars().runAction("mainEvent", "emptyList", getId());
                }
            }
        });
    }
    /**
     * Visits only children currently attached to the list, so holders not laid out are not
     * touched.
     */
    public void clearSelect(){
        View iv;RecyclerView.ViewHolder viewHolder;
        for(int i=0; i<getChildCount(); ++i) {
            iv = getChildAt(i);
            viewHolder = getChildViewHolder(iv);
            if (viewHolder instanceof JViewHolder && viewHolder.itemView.isSelected()) {
                viewHolder.itemView.setSelected(false);
            }
        }
    }
    /**
     * Selects the item with the given id as a focus-type selection through the adapter's
     * selectData, then clears the static activeAdapter. When no holder exists for the id, it
     * scrolls to the adapter position for that id and calls itself again 100 ms later, repeating
     * until the holder is laid out.
     */
    public void select(final long id){
        ApiViewAdapter adpater=(ApiViewAdapter) getAdapter();
        JViewHolder vh=(JViewHolder)findViewHolderForItemId(id);
        if(vh !=null){
            adpater.selectData(vh.itemView, vh.getAdapterPosition(), vh.data(), FocusType.focus, vh);
            ApiViewAdapter.activeAdapter=null;
        }else{
            // item not laid out yet: scroll to it and retry
            int ps=adpater.getPositionId(id);
            scrollToPosition(ps);
            postDelayed(new Runnable() {
                @Override public void run() {
                    select(id);
                }
            }, 100);
        }
    }
    /**
     * While there is no adapter, this re-posts every 100 ms until the list is detached. Once an
     * adapter exists, it stops re-posting after nFocus reaches 10. Always returns true.
     */
    @Override
    public boolean focus() {
        if(((ApiViewAdapter)getAdapter())==null){
            mFocusHandler.postDelayed(mFocusRunnable, 100);
            nFocus=0;
        }else{

            Log.i(TAG, "focus:"+((ApiViewAdapter)getAdapter()).selectID+" nFocus:"+nFocus);
            JViewHolder vh = (JViewHolder)findViewHolderForItemId(((ApiViewAdapter)getAdapter()).selectID);
            // A failed requestFocus is treated like a missing holder and retried; with at most 10
            // retries of 100 ms, the attempt lasts about one second before it gives up.
            if (vh !=null && vh.itemView.requestFocus()){
                nFocus=0;
                vh.selectItem(FocusType.select);
            }else{
                if(nFocus <10) {
                    mFocusHandler.postDelayed(mFocusRunnable, 100);
                    ++nFocus;
                }else{
                    nFocus=0;
                }
            }
        }
        return true;
    }

    protected long lastTime=0;
    protected int[] keys={KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP};

    /**
     * Only key-down events for UP and DOWN go to up() and down(). Key-up events, other keys, and
     * moves that return false fall back to RecyclerView's default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res=false;
        if(event.getAction()!= KeyEvent.ACTION_DOWN){
            res=super.dispatchKeyEvent(event);
        }else{
            // Recorded for every key-down, including keys other than UP and DOWN.
            lastTime = System.currentTimeMillis();
            switch (event.getKeyCode()){
                case KeyEvent.KEYCODE_DPAD_UP : res=up();break;
                case KeyEvent.KEYCODE_DPAD_DOWN : res=down();break;
            }

            if(!res)
                res=super.dispatchKeyEvent(event);
        }
        return res;
    }
    /**
     * Returns false, letting RecyclerView handle the key, when there is no adapter, when no holder
     * is laid out for selectID, or when the first item is selected and no nextFocusUp is set.
     * Example: from position 5, focus and selectID move to 4 and the list scrolls to 3, so the row
     * above is ready for the next press.
     */
    protected boolean up(){
        boolean result=false;
        if(getAdapter()==null) return false;
        JViewHolder vh = (JViewHolder)findViewHolderForItemId(((ApiViewAdapter)getAdapter()).selectID);
        if(vh==null) return false;
        int ps=vh.getAdapterPosition();
        if(ps>0){
            JViewHolder vhn=(JViewHolder)findViewHolderForAdapterPosition(ps-1);
            if(vhn !=null){
                clearSelect();

                vhn.itemView.requestFocus();
                ((ApiViewAdapter)getAdapter()).selectID=vhn.getItemId();
                scrollToPosition(ps-2);
                result=true;
            }else {
                // previous item not laid out yet: scroll and retry shortly
                scrollToPosition( ps-1);
                // Both pending retries are removed before posting, so repeated presses leave a
                // single up() retry queued 200 ms ahead.
                mHideHandler.removeCallbacks(mUpRunnable);
                mHideHandler.removeCallbacks(mDownRunnable);
                mHideHandler.postDelayed(mUpRunnable, 200);
                result=true;
            }
        }else{
            // At the first item, a nextFocusUp id equal to this list consumes the key and keeps
            // focus here; any other id moves focus to that view in the current activity.
            if(getNextFocusUpId()!=0){
                if(getNextFocusUpId()!= this.getId()){
                    View obj=WinTools.getActivity().findViewById(getNextFocusUpId());
                    if(obj!=null) obj.requestFocus();
                }
                result=true;
            }
        }

        return result;
    }
    /**
     * Mirrors up() for the next position, but returns false only when no holder is laid out for
     * selectID. Every other path returns true and so consumes the key, including a missing adapter
     * and the last item with no nextFocusDown. When the next holder is not laid out, it only
     * scrolls to it and cancels pending retries.
     */
    protected boolean down(){
        boolean result=false;
        if(getAdapter()==null) return true;
        JViewHolder vh = (JViewHolder)findViewHolderForItemId(((ApiViewAdapter)getAdapter()).selectID);
        if(vh==null) return false;
        int ps=vh.getAdapterPosition();
        if((ps+1)<getAdapter().getItemCount()){
            JViewHolder vhn=(JViewHolder)findViewHolderForAdapterPosition(ps+1);
            if(vhn !=null){
                clearSelect();
                ((ApiViewAdapter)getAdapter()).selectID=vhn.getItemId();
                vhn.itemView.requestFocus();
                // Example: from position 5, selection moves to 6 and the list scrolls to 7,
                // keeping one row below the new selection in view.
                scrollToPosition(ps+2);
                result= true;
            }else {
                scrollToPosition(ps+1);
                mHideHandler.removeCallbacks(mUpRunnable);
                mHideHandler.removeCallbacks(mDownRunnable);
                result= true;
            }
        }else{
            if(getNextFocusDownId()!=0){
                if(getNextFocusDownId()!= this.getId()) {
                    View obj = WinTools.getActivity().findViewById(getNextFocusDownId());
                    if (obj != null)  obj.requestFocus();
                }
                result= true;
            }
        }
        return true;
    }

    /**
     * Redirects focus gained by the list to the holder of the adapter's focused object, matched by
     * that object's id; nothing happens when that holder is not laid out.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus){
            ApiViewAdapter adp=(ApiViewAdapter)getAdapter();
            if(adp!=null && adp.getFocusedObj()!=null){
                JViewHolder vhn=(JViewHolder)findViewHolderForItemId(adp.getFocusedObj().getId());
                if(vhn !=null){
                    vhn.itemView.requestFocus();
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels a pending focus() retry so polling stops once the list leaves the window.
        mFocusHandler.removeCallbacks(mFocusRunnable);
        super.onDetachedFromWindow();
    }
}
