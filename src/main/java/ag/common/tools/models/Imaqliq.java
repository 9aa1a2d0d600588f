/*
 * Turns channel entries into bookmark records and broadcasts them, serialized as one JSON string,
 * in an Android Intent for any receiver of the bookmark action. saveFavor builds one Bookmark per
 * channel and passes the list to sendBookmarksMessage, which serializes it with Gson and sends it
 * from the current activity.
 */
package ag.common.tools.models;

import ag.a24h.api.v3.ChannelList;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

public  class Imaqliq {

    /**
     * Gson serializes fields by name, so renaming id, title, icon or packageName changes the JSON
     * keys the receiver reads.
     */
    public static class Bookmark implements Serializable{

        Integer id;
        String title;
        String icon;
        String packageName;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String geticon() {
            return icon;
        }

        public void seticon(String icon) {
            this.icon = icon;
        }


        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Bookmark(int id, String title, String icon, String packageName){
            this.id = id;
            this.title = title;
            this.icon = icon;
            this.packageName = packageName;
        }
    }

    public static void sendBookmarksMessage(ArrayList<Bookmark> channels) {
        Activity activity = WinTools.CurrentActivity();
        // With no current activity the bookmarks are dropped without any error.
        if (activity != null) {
            Intent intent = new Intent();

            String channelsJSON = new Gson().toJson(channels);
            // The sender's package name goes both inside each bookmark and as a separate extra.
            String packageName = activity.getBaseContext().getPackageName();

            intent.putExtra("tv.imaqliq.launcher.action.bookmarks.channels", channelsJSON);
            intent.putExtra("packageName", packageName);
            // set the action to your intent:
            intent.setAction("tv.imaqliq.launcher.action.BOOKMARKS");
            activity.sendBroadcast(intent);
        }
    }

    public static void saveFavor(ChannelList[] channels){
        ArrayList<Bookmark> channelsArr = new ArrayList<>();

        for (ChannelList channel : channels ){
            // Each logo is requested at 320 by 180; an empty array still broadcasts "[]".
            channelsArr.add( new Bookmark(channel.id, channel.name, channel.getLogo(320, 180), WinTools.getContext().getPackageName()));
        }
        sendBookmarksMessage(channelsArr);
    }



}
