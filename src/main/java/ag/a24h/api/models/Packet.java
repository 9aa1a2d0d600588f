/*
 * Describes a tariff or add-on packet as Gson decodes it, and loads packets from the server
 * through DataSource.call. packets() fetches the list with each packet's available packets and
 * caches it in a static field. packetsOne() fetches one packet by id and returns the client
 * handle. Parse failures reach the loader's onError with code -1.
 */
package ag.a24h.api.models;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.system.Period;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

// информация о тарифе
public class Packet  extends  DataObject {

    /**
     * The server's numeric id is used directly, widened from int to long.
     */
    @Override
    public long getId() {
        return id;
    }

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("agreement")
    public String agreement; // путь к файлу договора

    @SerializedName("price")
    public float price; // цена

    @SerializedName("period")
    public String period; // периодичность платежа

    /**
     * Built from the period string on first use and reused after that, so a later change to period
     * is not reflected.
     */
    private Period periodObject; // периодичность платежа

    @SerializedName("base")
    public Boolean base; // основной пакет

    @SerializedName("available")
    public Packet[] available; // доступные пакеты

    @SerializedName("channels")
    public Channel[] channels;

    @SerializedName("videos")
    public Subscription.Video[] videos;

    /**
     * Set only by packets() after a successful parse; it is null until the first list loads.
     */
    public static Packet[] packets = null;

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(final Packet[] packet);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(final Packet packet);
    }

    public String getPeriodTime() {
        if(periodObject == null) periodObject = new Period(period);
        return periodObject.timeString();
    }

    public static void packets(final Loader loader)
    {
        HashMap<String, String> hashMap = new HashMap<>();
        // Asks the server to embed each packet's available packets, which fills the available
        // field.
        hashMap.put("includes", "availables");
        DataSource.call(new String[]{"packets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    // The cache is replaced before the loader is called, so the loader can read
                    // Packet.packets.
                    Packet.packets = new Gson().fromJson(data, Packet[].class);
                    loader.onLoad(Packet.packets);
                }
                catch (final JsonSyntaxException | IllegalStateException e) {
                    if(loader!=null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, hashMap);
    }


    /**
     * Sends an empty parameter map to packets/<id>. The returned handle is the one DataSource.call
     * gives back.
     */
    public static DataSource.dataClient packetsOne(final long id, final LoaderOne loader)
    {
        HashMap<String, String> hashMap = new HashMap<>();
        return DataSource.call(new String[]{"packets", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Packet packet = new Gson().fromJson(data, Packet.class);
                    loader.onLoad(packet);
                }
                catch (JsonSyntaxException | IllegalStateException e) {
                    if(loader!=null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, hashMap);
    }


    /**
     * Base tariffs use the tariff price string and other packets the packet price string, each
     * formatted with name and price. The Boolean base is unboxed here.
     */
    @Override
    public String toString() {
        if(base)
            return WinTools.getActivity().getString(R.string.settings_tariff_price, name, price);
        else
            return WinTools.getActivity().getString(R.string.settings_packet_price, name, price);
    }
}
