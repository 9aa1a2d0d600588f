/*
 * Audio and subtitle choice in a two-column settings dialog: the first column lists the audio
 * tracks and the second the subtitle tracks, both read from PlaybackOptions. Picking an entry
 * writes it back to PlaybackOptions and refreshes that column, and both picks and focus changes
 * are reported to Metrics. A column is hidden when it would offer no real choice.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.Track;
import ag.a24h.common.EventsHandler;
import ag.common.data.DataObject;
import ag.counters.Metrics;
import ag.service.PlaybackOptions;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class LanguageDialog extends SettingsDialog {
    private static final String TAG = LanguageDialog.class.getSimpleName();

    public LanguageDialog(EventsHandler eventsHandler) {
        super(eventsHandler);
    }

    @Override
    protected void init() {
        super.init();

        title1.setText(R.string.player_language_title);
        title2.setText(R.string.player_subtitle_title);

        ArrayList<Track> tracks = PlaybackOptions.getAudioTracks();
        // The audio column only appears when there are at least two tracks; otherwise there is
        // nothing to choose between.
        if(  tracks.size() > 1) {

            valueList1.getAdapter().setData((DataObject[]) tracks.toArray(new Track[0]));
            updateHeight();
            settings1.setVisibility(View.VISIBLE);
            valueList1.getVerticalGridView().requestFocus();

            // Selects and scrolls to the active audio track, or to the first entry when none is
            // set.
            if(PlaybackOptions.getAudioTrack() != null) {
                int pos = valueList1.getAdapter().getPosition(PlaybackOptions.getAudioTrack().getId());
                valueList1.setSelectedPosition( pos );
                valueList1.getVerticalGridView().scrollToPosition(pos);
            }else
                valueList1.setSelectedPosition( 0 );

        } else {
            // With the audio column hidden, the subtitle column's side margins are removed so it
            // lays out alone.
            settings1.setVisibility(View.GONE);

            ((FrameLayout.LayoutParams)settings2.getLayoutParams()).setMarginStart(0);
            ((FrameLayout.LayoutParams)settings2.getLayoutParams()).setMarginEnd(0);

        }

        // The subtitle column is shown when there is at least one subtitle track.
        if( PlaybackOptions.getSubtitleTracks().size() > 0) {

            initSubtitle();
            settings2.setVisibility(View.VISIBLE);
        } else
            settings2.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the subtitle column from PlaybackOptions each time it is called, so it can be run
     * again after the audio track changes.
     */
    protected void initSubtitle() {
        ArrayList<Track> tracks = new ArrayList<>();
        Stream current = Stream.current;
        // Adds a leading default entry with id -2 unless the current stream forces subtitles; with
        // no current stream the entry is always added.
        if(current == null || !current.forceSubtitles())
            tracks.add(new Track(-2, getContext().getResources().getString(R.string.subtitle_default), -2, -2, -2, "--", 3, null));

        tracks.addAll(PlaybackOptions.getSubtitleTracks());

        valueList2.getAdapter().setData((DataObject[]) tracks.toArray(new Track[0]));

        // The active subtitle track is found by id in the rebuilt list; updateHeight runs in both
        // branches.
        if( PlaybackOptions.getSubtitleTrack() != null) {
            int pos = valueList2.getAdapter().getPosition( PlaybackOptions.getSubtitleTrack().getId() );
            updateHeight();
            valueList2.setSelectedPosition( pos );
            valueList2.getVerticalGridView().scrollToPosition(pos);

        } else
            updateHeight();

    }

    @Override
    protected void select1(Name data) {
        super.select1(data);

        if( data instanceof Track) {
            Track track = (Track) data;

            // The selection is only reported when the track has a language and the grid exists.
            if(track.lang!=null && valueList1.getVerticalGridView()!=null)
               Metrics.event("click_audio", valueList1.getVerticalGridView().getSelectedPosition(), track.lang);

            PlaybackOptions.setAudioTrack(track);
            valueList1.getAdapter().notifyChangedData();

            // For streams with forced subtitles, the subtitle column is rebuilt 50 ms after an
            // audio change.
            if(Stream.hasForceSubtitles())
                new Handler().postDelayed(
                        this::initSubtitle,
                        50);
        }

    }

    @Override
    protected void select2(Name data) {
        super.select2(data);
        if( data instanceof Track) {
            Track track = (Track) data;

            // Reports the selected grid position and the track's language for the subtitle pick.
            if(track.lang!=null && valueList2.getVerticalGridView()!=null)
                Metrics.event("click_subtitle", valueList2.getVerticalGridView().getSelectedPosition(), track.lang);

            PlaybackOptions.setSubtitleTrack(track);
            Log.i(TAG, "update: "+ valueList2.getAdapter().size());
            valueList2.getAdapter().notifyChangedData();
        }
    }

    @Override
    protected void focus1() {
        super.focus1();
        // Focus events report the track name, while selection events report the language.
        if(dataObject1 instanceof Track) {
            Track track = (Track) dataObject1;

            if(track.name!=null && valueList1.getVerticalGridView() !=null)
                Metrics.event("focus_audio", valueList1.getVerticalGridView().getSelectedPosition(), track.name);

        }
    }

    @Override
    protected void focus2() {
        super.focus2();
        if(dataObject2 instanceof Track) {
            Track track = (Track) dataObject2;

            if(track.name!=null && valueList2.getVerticalGridView() !=null)
                Metrics.event("focus_subtitle", valueList2.getVerticalGridView().getSelectedPosition(), track.name);

        }
    }
}
