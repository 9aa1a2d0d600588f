/*
 * Error body returned by the API and handed to every onError callback. Gson fills status_code,
 * detail, error, error_code and amount. Local failures build a Message around an Error text
 * instead, as the parse catches do with code -1.
 */
package ag.a24h.api;

import ag.common.models.JObject;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Message extends JObject {

    public static final int errorNetworkSate = 0x1;
    public static final int errorAPIConnect = 0x2;
    public static final int errorPlayback = 0x3;
    public static final int errorInfo = 0x4;

    @SerializedName(value = "status_code")
    public int status_code;

    @SerializedName(value = "detail")
    public Object detail;

    @SerializedName(value = "error")
    public Error error;

    /** machine-readable reason, such as "Promo_key_for_guest_not_allowed" */
    @SerializedName(value = "error_code")
    public String error_code;

    /** on a 402: the amount that is missing to pay */
    @SerializedName(value = "amount")
    public Float amount;

    public Message() {
    }

    public Message(Error error) {
        this.error = error;
    }

    public Message(String error) {
        this.error = new Error(error);
    }

    /**
     * The error text, "" when there is none.
     */
    public String getMessage() {
        return error == null || error.message == null ? "" : error.message;
    }

    @Override
    public long getId() {
        // Every message reports id 0, so the id cannot tell two messages apart.
        return 0;
    }


    public static class Error implements Serializable {
        @SerializedName(value = "message")
        public final String message;

        /**
         * The text is fixed at construction; a null text shows as an empty string through
         * getMessage.
         */
        public Error(String message) {
            this.message = message;
        }

    }
}
