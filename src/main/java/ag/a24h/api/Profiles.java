package ag.a24h.api;

import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * A profile of the user (users/self/profiles): its name, avatar and type. The profile chosen on
 * the profile screen is current.
 */
public class Profiles extends DataObject {
    private static final String TAG = Profiles.class.getSimpleName();

    /** the profile the app runs with, null until one is chosen */
    public static Profiles current;

    /** the user's profiles as loaded last */
    private static Profiles[] profiles = new Profiles[0];
    private static final HashMap<String, Integer> idMap = new HashMap<>();

    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("icon")
    public String icon;

    /** the type of the profile */
    @SerializedName("profile")
    public Profile profile;

    /**
     * Numbers the string ids by first sight, as the lists need a numeric id.
     */
    @Override
    public long getId() {
        if (idMap.get(id) == null)
            idMap.put(id, idMap.size());
        return idMap.get(id);
    }

    public String getStrId() {
        return id;
    }

    /**
     * The id, so that preference keys built as "..._" + profile are per profile.
     */
    @Override
    public String toString() {
        return id;
    }

    /**
     * A type of profile (adult, child...), from which a new profile is made.
     */
    public static class Profile extends JObject {
        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;

        @SerializedName("icon")
        public String icon;

        @SerializedName("description")
        public String description;

        @Override
        public long getId() {
            return id;
        }
    }

    public interface LoadProfile extends ResponseObject.LoaderResult {
        void onLoad(Profiles profile);
    }

    public interface LoadProfiles extends ResponseObject.LoaderResult {
        void onLoad(Profiles[] profiles);
    }

    public interface LoadProfilesType extends ResponseObject.LoaderResult {
        void onLoad(Profile[] types);
    }

    private static ResponseObject.LoaderAll profileLoader(final LoadProfile loader) {
        return new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    Profiles result = response == null || response.isEmpty() ? null : new Gson().fromJson(response, Profiles.class);
                    if (loader != null) loader.onLoad(result);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        };
    }

    public static void list(final LoadProfiles loader) {
        DataSource.call(new String[]{"users", "self", "profiles"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    Profiles[] result = new Gson().fromJson(response, Profiles[].class);
                    if (result == null) result = new Profiles[0];
                    profiles = result;
                    if (loader != null) loader.onLoad(result);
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

    /**
     * The types a new profile can be made of.
     */
    public static void types(final LoadProfilesType loader) {
        DataSource.call(new String[]{"profiles"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    Profile[] result = new Gson().fromJson(response, Profile[].class);
                    if (loader != null) loader.onLoad(result);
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

    /**
     * Makes a new profile of the type.
     */
    public static void create(long profileType, final LoadProfile loader) {
        HashMap<String, String> f = new HashMap<>();
        f.put("profile_id", String.valueOf(profileType));
        DataSource.post(new String[]{"users", "self", "profiles"}, profileLoader(loader), f);
    }

    /**
     * The loaded profile with this id, or null.
     */
    public static Profiles getProfile(String profileId) {
        for (Profiles p : profiles) {
            if (p.id != null && p.id.equals(profileId))
                return p;
        }
        return null;
    }

    /**
     * The user's loaded profile of this type, or null when the user has none.
     */
    public static Profiles getProfileType(long profileType) {
        for (Profiles p : profiles) {
            if (p.profile != null && p.profile.id == profileType)
                return p;
        }
        return null;
    }

    /**
     * Makes this profile the one the session runs with.
     */
    public void setProfile(final LoadProfile loader) {
        Log.i(TAG, "setProfile:" + id);
        DataSource.post(new String[]{"users", "self", "profiles", id, "select"}, profileLoader(loader), new HashMap<>());
    }

    public void changeName(String newName, final LoadProfile loader) {
        HashMap<String, String> f = new HashMap<>();
        f.put("name", newName);
        DataSource.patch(new String[]{"users", "self", "profiles", id}, profileLoader(loader), f);
    }

    public void delete(final LoadProfile loader) {
        DataSource.delete(new String[]{"users", "self", "profiles", id}, profileLoader(loader));
    }

    /**
     * The channel the current profile watched last, or the first channel when it is unknown;
     * null without channels.
     */
    public static ChannelList getChannel() {
        int channelId = current != null
                ? GlobalVar.GlobalVars().getPrefInt("last_channel_" + current, GlobalVar.GlobalVars().getPrefInt("last_channel", 0))
                : GlobalVar.GlobalVars().getPrefInt("last_channel", 0);
        ChannelList channel = ChannelList.get(channelId);
        if (channel == null && ChannelList.getAllChannelList().length > 0)
            channel = ChannelList.getAllChannelList()[0];
        return channel;
    }

    /**
     * The category the current profile switches channels in; null for all channels.
     */
    public static void setCurrentCategory(CategoryList category) {
        CategoryList.setCurrentCategoryList(category);
    }
}
