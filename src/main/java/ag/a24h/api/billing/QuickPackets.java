package ag.a24h.api.billing;

import ag.a24h.api.models.system.Period;
import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * A bundle of packets offered together at one total price (the offer to open a channel or a
 * library). The id is the bundle's position in the list, set by the client.
 */
public class QuickPackets extends DataObject {
    @SerializedName("id")
    public int id;

    @SerializedName("total_price")
    public float totalPrice;

    @SerializedName("packets")
    public Packet[] packets;

    @Override
    public long getId() {
        return id;
    }

    /**
     * Packet names joined by " + ", e.g. "A + B".
     */
    public String getTitle() {
        StringBuilder title = new StringBuilder();
        for (Packet packet : packets) {
            if (title.length() > 0) {
                title.append(" + ");
            }
            title.append(packet.name);
        }
        return title.toString();
    }

    /**
     * The additional packet of the bundle, the one that describes it on its card: the first one
     * that is not a base tariff, else the first one; null for an empty bundle.
     */
    public PayProduct getDop() {
        if (packets == null || packets.length == 0)
            return null;
        for (Packet packet : packets) {
            if (packet.base == null || !packet.base)
                return packet;
        }
        return packets[0];
    }

    /**
     * The payment period of the bundle, that of its first packet.
     */
    public Period getPeriod() {
        return packets[0].periodHuman;
    }
}
