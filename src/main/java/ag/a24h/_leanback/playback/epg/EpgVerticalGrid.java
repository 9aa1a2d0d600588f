/*
 * Sets up the EPG channel column in onCreate as one grid column with no zoom, shadow or focus
 * dimming, over an empty DataObjectAdapter of channel cards. The grid presenter keeps the grid
 * view it creates, so setSelectedPositionQuick can move that view directly.
 */
package ag.a24h._leanback.playback.epg;

import ag.a24h._leanback.playback.epg.presenters.ChannelsPresenter;
import ag.common.data.DataObjectAdapter;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.SinglePresenterSelector;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

/**
 * The channel column of the player's EPG: one column of channel cards over a DataObjectAdapter
 * that EpgChannelsFragment fills.
 */
public class EpgVerticalGrid extends VerticalGridSupportFragment {
    private static final String TAG = "EpgVerticalGrid";

    /**
     * Stays null until the presenter initializes its grid view holder, that is, until the
     * fragment's view is built.
     */
    private VerticalGridView verticalGridView;

    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        ChannelGridPresenter gridPresenter = new ChannelGridPresenter();
        gridPresenter.setNumberOfColumns(1);
        gridPresenter.setShadowEnabled(false);
        setGridPresenter(gridPresenter);
        setAdapter(new DataObjectAdapter(new SinglePresenterSelector(new ChannelsPresenter())));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No title, branding or search over the column.
        getTitleViewAdapter().updateComponentsVisibility(0);
    }

    /**
     * Jumps to the row without the smooth scroll of setSelectedPosition.
     */
    public void setSelectedPositionQuick(int position) {
        // Before the view exists, the fragment's own setSelectedPosition handles the jump.
        if (verticalGridView != null)
            verticalGridView.setSelectedPosition(position);
        else
            setSelectedPosition(position);
    }

    class ChannelGridPresenter extends VerticalGridPresenter {
        ChannelGridPresenter() {
            // ZOOM_FACTOR_NONE keeps focused cards unscaled, and false turns off dimming of the
            // unfocused cards.
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }

        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.initializeGridViewHolder(vh);
            // The grid view is kept here so that later jumps can reach it.
            verticalGridView = vh.getGridView();
        }
    }
}
