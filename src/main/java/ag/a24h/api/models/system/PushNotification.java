/*
 * Holds a notification's id, title, body, action and icon as Gson fields, plus a nested
 * Destination whose run or start opens its target.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class PushNotification extends DataObject {

    @SerializedName("id")
    public long id;

    @SerializedName("title")
    public String title;

    @SerializedName("body")
    public String body;

    @SerializedName("action")
    public String action;

    @SerializedName("icon")
    public String icon;

    @SerializedName("destination")
    public Destination destination;
}
