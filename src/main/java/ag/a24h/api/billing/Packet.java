package ag.a24h.api.billing;

import ag.a24h.api.Message;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * A tariff packet sold by subscription (providers without purchases).
 */
public class Packet extends PayProduct {

    /** whether the packet list of the subscriptions screen is expanded */
    public static boolean isOpen = false;

    /** the packets loaded last, searched by Billing.getPacket */
    public static Packet[] packets = null;

    @SerializedName("description")
    public String description;

    /** path of the agreement file */
    @SerializedName("agreement")
    public String agreement;

    /** base tariff, or an extra packet */
    @SerializedName("base")
    public Boolean base;

    /** packets that can be added to this one */
    @SerializedName("available")
    public Packet[] available;

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Packet packet);
    }

    /**
     * The payment period as text, "" when the packet has none.
     */
    public String getPeriodTime() {
        return periodHuman == null ? "" : periodHuman.timeString();
    }

    public static DataSource.dataClient packetsOne(final long id, final LoaderOne loader) {
        return DataSource.call(new String[]{"packets", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Packet packet = new Gson().fromJson(data, Packet.class);
                    if (loader != null) loader.onLoad(packet);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }
}
