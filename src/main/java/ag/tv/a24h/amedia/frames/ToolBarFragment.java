/*
 * Top bar with playlist, settings and back buttons; each click sends "showList", "settings" or
 * "exit" through action(). When a "hideList" event arrives, focus goes back to the playlist
 * button.
 */
package ag.tv.a24h.amedia.frames;

import ag.tv.a24h.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ToolBarFragment extends VodFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_tool_bar, container, false);

        mMainView.findViewById(R.id.playlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // VideoListFragment handles a "showList" event by sending "selectVideo", which
                // focuses the current video in the list.
                action( "showList",0 );
            }
        });
        mMainView.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                action( "settings",0 );
            }
        });
        mMainView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                action( "exit",0);
            }
        });

        return mMainView;
    }

    @Override
    protected void onEvent(String sAction, long val, Intent intent) {
        super.onEvent(sAction, val, intent);
        switch (sAction){
            case "hideList":
                // Puts focus back on the button that opened the list.
                mMainView.findViewById(R.id.playlist).requestFocus();
                break;
            default:
        }
    }

}
