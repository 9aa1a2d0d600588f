/*
 * Wires the on-screen play, seek, track and playlist buttons to named events sent through action,
 * and keeps the play button's icon in step with the player state. The last "playState" event
 * decides whether a tap on the play button sends "pause" or "resume".
 */
package ag.tv.a24h.v3.player;

import ag.tv.a24h.R;
import ag.tv.a24h.constant.PlayState;
import ag.tv.a24h.v3.Fragmets.BaseFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class PlayControlsFragment extends BaseFragment {
    protected ImageButton btPlay;
    /**
     * Null until the first "playState" event; until then a tap sends "resume", because only
     * PLAYING yields "pause".
     */
    protected PlayState playState;


    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        this.mMainView = inflater.inflate(R.layout.fragment_play_controls, container, false);
        init();
        btPlay = (ImageButton) mMainView.findViewById(R.id.play);
        btPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action(playState == PlayState.PLAYING ? "pause" : "resume", 0);
            }
        });
        mMainView.findViewById(R.id.forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // forward, rewind, next and prev carry no value; PlayProgressFragment handles them
                // by seeking within the current guide or moving to another guide.
                action("forward", 0);
            }
        });
        mMainView.findViewById(R.id.rewind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action("rewind", 0);
            }
        });
        mMainView.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action("next", 0);
            }
        });
        mMainView.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action("prev", 0);
            }
        });
        mMainView.findViewById(R.id.playlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlaylist();
            }
        });
        return mMainView;
    }

    protected void showPlaylist() {
        // Unlike the other buttons, this goes through actionOld with 2 as the value, and being
        // protected lets a subclass change what the playlist button opens.
        actionOld("showCatalog", 2);
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action) {
            case "playState":
                this.playState = PlayState.fromString(value);
                // Only PLAYING shows the pause icon, and every other state shows the play icon.
                if(this.playState == PlayState.PLAYING) {
                    btPlay.setImageResource(R.drawable.ic_pause_white_48dp);
                } else {
                    btPlay.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                }
                break;
        }
    }
}
