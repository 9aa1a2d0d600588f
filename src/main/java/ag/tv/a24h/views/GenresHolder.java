package ag.tv.a24h.views;

import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.tv.a24h.archive.view.GenreHolder;

import android.view.View;
import android.view.ViewGroup;

/**
 * Genre row of the EPG category screen (GenresFragment): the archive genre row with its
 * horizontal product list, whose events go out as "event" broadcasts, the channel that
 * GenresFragment and the product panel listen on.
 */
public class GenresHolder extends GenreHolder {
    public static final String TAG = GenresHolder.class.getSimpleName();

    public GenresHolder(View newItemView) {
        super(newItemView);
    }

    public GenresHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        super(viewGroup, own);
    }

    /**
     * Marks the row selected when it is the adapter's selected genre.
     */
    public void updateState() {
        if (data() == null || adapter == null)
            return;
        itemView.setSelected(adapter.selectID == data().getId());
    }

    /**
     * A negative value is sent without a "value" extra.
     */
    @Override
    protected void action(String action, long newVal) {
        GlobalVar.GlobalVars().runAction("event", action, newVal);
    }
}
