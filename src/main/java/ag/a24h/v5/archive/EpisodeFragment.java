/*
 * Shows the host's video as one vertical list of season rows built with SeasonHolders, and
 * registers itself as each row's ListHorizontal.Delegate. Up and down on a row move focus between
 * rows and report the row with "select_row". A "playVod" event runs playVideo, which checks the
 * subscription and the age limit before starting VodActivity. select and the focus helpers scroll
 * and retry while the target row is not yet laid out.
 */
package ag.a24h.v5.archive;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.v4.holders.SeasonHolders;
import ag.a24h.v4.vod.VodActivity;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.widget.ListHorizontal;
import ag.common.widget.ListVertical;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import es.dmoral.toasty.Toasty;

/**
 * The episodes of the video of the host screen (its "video" extra), one row per season
 * (SeasonHolders). A click on an episode plays it in VodActivity. "select_row" tells the host the
 * row in focus; up from the first row sends "lostVideoList". "updateHistory" brings the video
 * again after playback.
 */
public class EpisodeFragment extends Base24hFragment implements ListHorizontal.Delegate {
    private static final String TAG = EpisodeFragment.class.getSimpleName();

    private ListVertical mSeasonsList;
    private ApiViewAdapter<Video.Season> mSeasonAdapter;
    private Video video;
    /**
     * Starts empty so select, row and onDown work even when there is no video.
     */
    private Video.Season[] seasons = new Video.Season[0];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v5_episodes, container, false);
        init();
        mSeasonsList = mMainView.findViewById(R.id.seasonList);
        mSeasonsList.setLayoutManager(new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.VERTICAL, false));

        if (getActivity() != null)
            video = (Video) getActivity().getIntent().getSerializableExtra("video");
        if (video != null) {
            seasons = video.seasons();
            // The first season, or 0 when there are none, starts as the selected id. A focused row
            // that is not selected asks the adapter to update its focus.
            mSeasonAdapter = new ApiViewAdapter<>(seasons, (view, data, type) -> {
                if (view != null && !view.isSelected())
                    mSeasonAdapter.updateFocus();
            }, SeasonHolders.class, seasons.length > 0 ? seasons[0].getId() : 0, false);
            mSeasonAdapter.delegate = this;
            mSeasonsList.setAdapter(mSeasonAdapter);
        }
        return mMainView;
    }

    /**
     * Focuses this episode in its season row.
     */
    public void select(Video.Episode episode) {
        if (episode == null)
            return;
        for (int n = 0; n < seasons.length; n++) {
            // Seasons are matched by their number n, not by id.
            if (seasons[n].n != episode.season)
                continue;
            focusEpisode(n, episode.getId(), 0);
            action("select_row", n);
            return;
        }
    }

    private void focusEpisode(int row, long id, int attempt) {
        // The holder is null while the row is not laid out.
        SeasonHolders holder = (SeasonHolders) mSeasonsList.findViewHolderForAdapterPosition(row);
        if (holder != null) {
            holder.focusEpisode(id);
        } else if (attempt < 20) {
            mSeasonsList.scrollToPosition(row);
            new Handler().postDelayed(() -> focusEpisode(row, id, attempt + 1), 50);
        }
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        switch (event) {
            case "playVod":
                playVideo(id);
                break;
            case "updateHistory":
                // The updated video comes in the intent's "obj" extra; a missing one keeps the
                // current video.
                Video updated = data == null ? null : (Video) data.getSerializableExtra("obj");
                if (updated != null)
                    video = updated;
                break;
        }
    }

    private void playVideo(long episodeId) {
        if (video == null || getActivity() == null)
            return;
        // Without the source's subscription the play waits as a Destination and the packets are
        // offered.
        if (!Video.exist(video.source.id)) {
            // The pending play is saved with the video id, the "playVideo" action and the episode,
            // so it can be resumed after the packets are offered.
            Destination.baseFragment = this;
            ((EventsActivity) getActivity()).setDestination(new Destination(video.id, "playVideo", episodeId));
            video.accessMessage();
            return;
        }
        // Adult content needs the parental code unless access is still open.
        if (video.age >= 18 && !AgeTime.access()) {
            NumbersDialog.run((EventsActivity) getActivity(), getString(R.string.parent_control), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String code) {
                    boolean ok = code.equals(Users.user.parental_code);
                    if (ok) {
                        // A correct code opens the access window. onHide then plays only if access
                        // is open, so a cancel or a wrong code ends there.
                        AgeTime.setAccessTime();
                    } else {
                        GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), Message.errorInfo);
                        Toasty.error(WinTools.getActivity(), getString(R.string.settings_password_error)).show();
                    }
                    return ok;
                }

                @Override
                public void onHide() {
                    if (AgeTime.access())
                        playVideo(episodeId);
                }
            });
            return;
        }
        Log.i(TAG, "play video:" + video.id + " episode:" + episodeId);
        Intent intent = new Intent(getActivity(), VodActivity.class);
        intent.putExtra("video", video);
        intent.putExtra("episode_id", episodeId);
        // Started from the host activity with request code 1, so the result goes to the host, not
        // to this fragment.
        getActivity().startActivityForResult(intent, 1);
    }

    private int row(long seasonId) {
        for (int n = 0; n < seasons.length; n++)
            if (seasons[n].getId() == seasonId)
                return n;
        // -1 means the id is not one of these seasons.
        return -1;
    }

    private void focusRow(int row) {
        focusRow(row, 0);
    }

    private void focusRow(int row, int attempt) {
        SeasonHolders holder = (SeasonHolders) mSeasonsList.findViewHolderForAdapterPosition(row);
        if (holder == null) {
            if (attempt < 20) {
                mSeasonsList.scrollToPosition(row);
                // Up to 20 tries 100 ms apart; a row that never appears is left unfocused.
                new Handler().postDelayed(() -> focusRow(row, attempt + 1), 100);
            }
            return;
        }
        // After the row takes focus, the list scrolls smoothly to it and the host is told which
        // row is current.
        holder.focusItem();
        mSeasonsList.smoothScrollToPosition(row);
        action("select_row", row);
    }

    @Override
    public boolean onUp(long id) {
        // From the first row or an unknown id (-1), focus leaves the list through "lostVideoList".
        // The key is consumed either way.
        int row = row(id);
        if (row > 0) {
            focusRow(row - 1);
            return true;
        }
        action("select_row", 0);
        action("lostVideoList", 0);
        return true;
    }

    @Override
    public boolean onDown(long id) {
        int row = row(id);
        // On the last row or an unknown id this returns false, leaving Down to default handling.
        if (row >= 0 && row < seasons.length - 1) {
            focusRow(row + 1);
            return true;
        }
        return false;
    }

    @Override
    public boolean onLeft(long id) {
        // Left and right stay within the row's own horizontal list.
        return false;
    }

    @Override
    public boolean onRight(long id) {
        return false;
    }
}
