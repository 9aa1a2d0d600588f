package ag.a24h._leanback.activities.fragments.content;

import androidx.leanback.widget.VerticalGridView;

/**
 * The main button column of a content card: it keeps the focused button at a fixed line while
 * the column scrolls.
 */
public class ButtonsScrollList extends ButtonsList {

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        VerticalGridView grid = getVerticalGridView();
        if (grid != null) {
            grid.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_NO_EDGE);
            grid.setWindowAlignmentOffsetPercent(VerticalGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
        }
    }
}
