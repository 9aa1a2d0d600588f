package ag.a24h.api.v3;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * A channel the user may watch, with the archive depth the user's subscription gives for it.
 */
public class UsersChannel extends DataObject {

    /** when the user's channels were loaded last (ms), 0 before that */
    public static long loadTime = 0;

    private static UsersChannel[] usersChannels = new UsersChannel[0];

    @SerializedName("id")
    public int id;

    /** days of archive available to the user, 0 for live only */
    @SerializedName("available_archived_days")
    public int availableArchivedDays;

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(UsersChannel[] channels);
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * The user's entry for the channel, or null when the user may not watch it.
     */
    public static UsersChannel get(long channelId) {
        for (UsersChannel channel : usersChannels) {
            if (channel.id == channelId)
                return channel;
        }
        return null;
    }

    public static void load(final Loader loader) {
        DataSource.call(new String[]{"users", "self", "channels"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    UsersChannel[] channels = new Gson().fromJson(response, UsersChannel[].class);
                    if (channels != null) {
                        usersChannels = channels;
                        loadTime = System.currentTimeMillis();
                    }
                    if (loader != null) loader.onLoad(usersChannels);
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
