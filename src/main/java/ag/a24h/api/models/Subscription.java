/*
 * Gson models for the user's subscriptions and for packets as the subscription screens read them.
 * A Subscription holds its packet, an end date and renewal and pause flags. The nested Packet adds
 * a price and period, the channels and video sources it opens and the packets that can be added to
 * it, and packetsOne fetches one by id. Packet.tariffs reads the separately loaded models.Packet
 * list, so it returns "" until that list is filled.
 */
package ag.a24h.api.models;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.system.Period;
import ag.a24h.tools.Constants;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.text.DecimalFormat;

/**
 * A packet the user is subscribed to, with its end date and renewal state.
 */
public class Subscription extends DataObject {

    @SerializedName("id")
    public long id;

    @SerializedName("type")
    public String type;

    @SerializedName("packet")
    public ag.a24h.api.billing.Packet packet;

    @SerializedName("end_at")
    public String endAt;

    @SerializedName("renew")
    public boolean renew;

    @SerializedName("is_paused")
    public boolean isPaused;

    /**
     * Boxed Boolean, so Gson leaves it null when the field is absent instead of defaulting to
     * false; readers must check for null before unboxing.
     */
    @SerializedName("allow_delete_paused")
    public Boolean allowDeletePaused;

    @SerializedName("message")
    public String message;

    @Override
    public long getId() {
        return id;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Subscription[] subscriptions);
    }

    /**
     * Video source (partner library) that a packet opens.
     */
    public static class Video extends DataObject {
        @SerializedName("id")
        public long id;

        @SerializedName("title")
        public String title;

        @SerializedName("img")
        public String img;

        @Override
        public long getId() {
            return id;
        }
    }

    /**
     * Packet as the subscription screens read it: the same JSON as models.Packet, with the
     * packets that can be added to it typed as Subscription.Packet.
     */
    public static class Packet extends DataObject {
        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;

        @SerializedName("description")
        public String description;

        @SerializedName("agreement")
        public String agreement;

        @SerializedName("price")
        public float price;

        @SerializedName("period")
        public String period;

        @SerializedName("base")
        public Boolean base;

        /**
         * Recursive type: each available entry is parsed by Gson as another Subscription.Packet
         * with the same fields, including its own available list.
         */
        @SerializedName("available")
        public Packet[] available;

        @SerializedName("channels")
        public Channel[] channels;

        @SerializedName("videos")
        public Video[] videos;

        /**
         * transient keeps Gson from reading or writing it; getPeriodTime builds it from period on
         * first use and reuses it on later calls.
         */
        private transient Period periodObject;

        /**
         * Packet list of the old tariff dialog; nothing in this version loads it.
         */
        public static Packet[] packets;

        @Override
        public long getId() {
            return id;
        }

        public interface LoaderOne extends ResponseObject.LoaderResult {
            void onLoad(Packet packet);
        }

        public String getPeriodTime() {
            if (periodObject == null) periodObject = new Period(period);
            return periodObject.timeString();
        }

        /** The price for its period, as the subscribe confirmation's {price} reads: "149/месяц". */
        public String getPricePeriod() {
            // The one_month resource text inside the period string is replaced by the month
            // resource text; any other period text is kept as it is, after the amount and a slash.
            return Constants.amount(price) + "/" + getPeriodTime().replace(WinTools.getString(R.string.one_month), WinTools.getString(R.string.month));
        }

        /**
         * Lowest price of the base packets loaded by models.Packet.packets(), "" before that.
         */
        public static String tariffs() {
            // Returns "" when models.Packet.packets has not been loaded yet.
            if (ag.a24h.api.models.Packet.packets == null) return "";
            // Boxed Float so that null means no base packet has been seen yet; the first base
            // packet's price becomes the starting minimum.
            Float min = null;
            for (ag.a24h.api.models.Packet packet : ag.a24h.api.models.Packet.packets) {
                // base is checked for null before unboxing, since auto-unboxing a null Boolean
                // throws NullPointerException; packets whose base is null or false are skipped.
                if (packet.base != null && packet.base && (min == null || packet.price < min))
                    min = packet.price;
            }
            // "0.##" drops trailing zeros and keeps at most two decimals, with the default
            // locale's separator: 149.0 gives "149", 149.5 gives "149.5", 99.999 rounds to "100".
            return min == null ? "" : new DecimalFormat("0.##").format(min);
        }

        /**
         * Returns the DataSource client of the request; the answer at packets/<id> is parsed into
         * a Subscription.Packet when it arrives.
         */
        public static DataSource.dataClient packetsOne(final long id, final LoaderOne loader) {
            return DataSource.call(new String[]{"packets", String.valueOf(id)}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    try {
                        Packet packet = new Gson().fromJson(data, Packet.class);
                        if (loader != null) loader.onLoad(packet);
                    } catch (JsonSyntaxException | IllegalStateException e) {
                        // Gson parse failures reach the loader as error code -1 carrying the
                        // exception message; a null loader drops both results and errors.
                        if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    // Server errors are passed on unchanged with their own code and message.
                    if (loader != null) loader.onError(code, message);
                }
            }, null);
        }
    }
}
