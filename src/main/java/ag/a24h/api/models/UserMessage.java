/*
 * Loads the user's messages from users/self/messages and deletes one by id under the same path.
 * Both calls hand results to optional callbacks: loadAll parses the JSON array and reports parse
 * failures as error -1, while delete logs the outcome and then forwards the raw server answer.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * Message from the operator to the user; the app shows it once and then deletes it.
 */
public class UserMessage extends DataObject {

    private static final String TAG = UserMessage.class.getSimpleName();

    @SerializedName("id")
    public String id;

    @SerializedName("title")
    public String title;

    @SerializedName("text")
    public String text;

    @Override
    public long getId() {
        // Numeric id derived from the string id's hashCode; equal strings always give the same
        // number, but different strings are not guaranteed distinct values, and a null id gives 0.
        return id == null ? 0 : id.hashCode();
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(UserMessage[] messages);
    }

    /**
     * The user's unread messages.
     */
    public static void loadAll(final Loader loader) {
        DataSource.call(new String[]{"users", "self", "messages"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    UserMessage[] messages = new Gson().fromJson(data, UserMessage[].class);
                    // Gson returns null for an empty body, so the loader gets an empty array in
                    // that case and never null.
                    if (loader != null) loader.onLoad(messages == null ? new UserMessage[0] : messages);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    // Parse errors are reported with code -1 and the Gson exception text.
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Deletes the message once shown; the loader may be null.
     */
    public void delete(final ResponseObject.LoaderAll loader) {
        // No parameters are sent; the message is addressed only by its id as the last path
        // segment.
        DataSource.delete(new String[]{"users", "self", "messages", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                Log.i(TAG, "deleted:" + id);
                // Forwards the server's raw response string after logging the deleted id.
                if (loader != null) loader.onLoad(json);
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "delete error:" + code);
                if (loader != null) loader.onError(code, message);
            }
        });
    }
}
