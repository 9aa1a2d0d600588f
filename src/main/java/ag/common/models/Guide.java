/*
 * Gson-mapped programme guide entry with start and end times in epoch seconds; its helpers format
 * those times after shifting them by TimeFunc.gmt().
 */
package ag.common.models;

import ag.common.tools.TimeFunc;
import ag.tv.a24h.tools.DataMain;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class Guide extends JObject {
    @SerializedName("name")
    public String name;

    @SerializedName("channels_id")
    public int channels_id;
    @SerializedName("id")
    public String id;

    @SerializedName("product_id")
    public int product_id;
    @SerializedName("start")
    public String start;

    @SerializedName("stop")
    public String stop;
    @SerializedName("tm")
    public long tm;
    @SerializedName("s")
    public int s;
    @SerializedName("e")
    public int e;
    @SerializedName("etm")
    public long etm;
    @SerializedName("desc")
    public String desc;
    @SerializedName("age")
    public long age;
    @SerializedName("year")
    public long year;

    @SerializedName("kinopoisk")
    public int kinopoisk;
    @SerializedName("imdb")
    public int imdb;
    @SerializedName("subtitle")
    public String subtitle;
    @SerializedName("descsubtitle")
    public String descsubtitle;
    @SerializedName("descshort")
    public String descshort;

    @SerializedName("img")
    public Image img;

    public boolean showDate = false;


    /**
     * Packs channel and start time into one id: channel 12 with tm 1500000000 gives 120000000000 +
     * 1500000000 = 121500000000.
     */
    public long getId() {
        return   channels_id * 10000000L + tm;
    }
    public String getStrId()
    {
        return   id;
    }

    /**
     * Plays the archive from tm through the channel that DataMain holds for channels_id; that
     * channel must be present.
     */
    public void playBack(final Context active)
    {
        Channels cnl = DataMain.instanse().get(channels_id);
        cnl.playBack(tm,active);
    }

    public String date()
    {
        // Uses the end time etm shifted by gmt, cast to int seconds.
        return  TimeFunc.whatDayOfTime((int)(etm - TimeFunc.gmt()));
    }


    public int day()
    {
        int myNum = 0;
        try {
            // The day string formatted from etm is parsed as a number, and a non-numeric result
            // leaves 0.
            myNum = Integer.parseInt(TimeFunc.day().format(1000L*(etm - TimeFunc.gmt())));
        } catch(NumberFormatException e) {
        }

        return myNum;
    }
    public String shortDay() {
        return TimeFunc.shortProductDay().format(1000L*(etm - TimeFunc.gmt()));
    }

    public String time()
    {
        return TimeFunc.dataShort().format(1000L*(tm - TimeFunc.gmt()));
    }
}
