/*
 * Models a TV channel as the server's channel endpoints return it, and holds the client logic
 * built around it. DataSource.call loads favourites, categories, single channels, per-day
 * schedules and quick-sale packet offers, and Gson turns each JSON reply into model arrays.
 * Per-channel caches (scheduleByDay, allGuide, days) and per-day queues of loaders let several
 * callers wait on one schedule request. A playback start runs through playBack, which checks
 * access, archive availability and the age gate, and then through play, which asks for a stream of
 * the saved type and passes it on through GlobalVar actions. Static fields such as startPlay,
 * bPlayback and current are shared by all instances and describe the one start in progress.
 */
package ag.a24h.api.models;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.Metrics;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.FabricWrapper;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Fields marked SerializedName are filled from the JSON reply. The remaining fields are
 * client-side state that Gson does not write.
 */
public class Channel extends DataObject {

    private static final String TAG = Channel.class.getSimpleName();
    /**
     * Copied from the playBack argument of the same name. When it is true and DataMain has a
     * guide, the program id of that guide is sent to Metrics along with the playback.
     */
    public static boolean bPlaybackGuideLive = false;
    /**
     * Guard that keeps playBack calls from overlapping. playBack sets it on entry and clears it on
     * each early return and when the stream request finishes. fixStartPlay and the bReset overload
     * also clear it.
     */
    private static boolean startPlay = false;
    /**
     * play sets this to true before every stream request, and this class never resets it.
     */
    public static boolean startingPlayback = false;
    /**
     * ageAccess compares this with 18. Channels below 18 never open the parental-code dialog.
     */
    @SerializedName("age")
    public int age;
    @SerializedName("ar")
    public String ar;
    /**
     * Number of days of archive. guideList and NotAvailable turn it into seconds as archived_days
     * * 24 * 3600, so 3 days gives 259200.
     */
    @SerializedName("archived_days")
    public int archived_days;
    @SerializedName("icon")
    public String icon;
    /**
     * getImage searches these entries by itype, and icon is the fallback.
     */
    @SerializedName("images")
    public iImage[] images;
    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;
    @SerializedName("favorite")
    public Video.Favorite favorite;
    @SerializedName("cover")
    public Cover cover;
    /**
     * Channel number. categories can ask the server to sort channels by this field.
     */
    @SerializedName("num")
    public int num;
    @SerializedName("hd")
    public Boolean hd;
    @SerializedName(value = "screen_url")
    public String screenUrl;
    /**
     * True when the latest start is live. play sets it from its time argument before the request,
     * and playBack sets it again from start once the stream arrives.
     */
    public static boolean bPlaybackLive = false;
    // Set once a stream for a channel has arrived; Main2Activity clears it when it is created.
    public static boolean bPlayd = false;
    // Set once a channel stream (live or archive) has started.
    public static boolean bPlayback = false;
    /**
     * The channel whose stream play requested last. play's delayed retry only runs while this
     * still refers to the same instance.
     */
    public static Channel current;
    // Set by guideList when the loaded guide reaches the start of the archive, so no earlier day is
    // loaded; the guide clears it when it shows the channel again.
    public boolean backLoad = false;

    /**
     * Days whose schedule reply has arrived, appended by scheduleList and guideList. exist and
     * guideList look days up here, and the same day can be appended more than once.
     */
    private final Vector<String> days = new Vector<>();
    /**
     * Loaders waiting on guideList, grouped by day. A day's list is removed after its loaders are
     * called.
     */
    private final HashMap<String, Vector<Schedule.Loader>> callbacks = new HashMap<>();
    /**
     * Schedules stored by guideList, keyed by day. After each insert the field is replaced by a
     * TreeMap, so iterating it visits days in key order.
     */
    private Map<String, Schedule[]> allGuide = new HashMap<>();
    /**
     * Loaders waiting on scheduleList, grouped by day. An entry for a day means that day's request
     * is still in flight.
     */
    private final HashMap<String, Vector<Schedule.Loader>> scheduleCallbacks = new HashMap<>();
    /**
     * Per-day schedule cache. scheduleList and guideList both fill it, and all(), loadDay,
     * getScheduleDay and guideList's cache check read it.
     */
    private final HashMap<String, Schedule[]> scheduleByDay = new HashMap<>();

    /**
     * Private, so no other class can construct a channel directly.
     */
    private Channel() {

    }

    /**
     * Returns the src of the first image whose itype equals type. It returns icon when no image
     * matches or images is null. For example, getImage("blackback") finds the entry that the
     * images.blackback include brings in.
     */
    public String getImage(String type) {
        String def = icon;
        if (images != null) {
            for (iImage image : images) {
                if (image.itype.equals(type)) {
                    return image.src;
                }
            }
        }
        return def;
    }

    /**
     * Uses cover.dark_bg when it is present. Otherwise it falls back to the blackback image, and
     * then to icon through getImage.
     */
    public String getDark() {
        if (cover != null && cover.dark_bg != null) {
            return cover.dark_bg;
        }
        return getImage("blackback");
    }

    /**
     * Same lookup as getDark for the light background, with whiteback as the image type.
     */
    public String getLight() {
        if (cover != null && cover.light_bg != null) {
            return cover.light_bg;
        }
        return getImage("whiteback");
    }

    @Override
    public long getId() {
        return this.id;
    }

    /**
     * Returns the copy of channel held in the first catalog's channel list, matched by getId, or
     * null when none matches.
     */
    static public Channel Fav(Channel channel) {
        for (Channel channel1 : DataMain.instance().getCatalogs()[0].channels) {
            if (channel1.getId() == channel.getId())
                return channel1;
        }
        return null;
    }

    /**
     * Returns false while the first catalog has no channel array, for example before favorites has
     * run. Otherwise the match is by id, as in Fav.
     */
    static public boolean isFav(Channel channel) {
        if (DataMain.instance().getCatalogs()[0].channels == null)
            return false;
        for (Channel channel1 : DataMain.instance().getCatalogs()[0].channels) {
            if (channel1.getId() == channel.getId())
                return true;
        }
        return false;
    }

    /**
     * Loads the user's favourite channels together with their background images. The parsed array
     * is stored on getCatalog(0L) before the loader sees it, so later lookups through the catalog
     * see the new list. A JSON parse failure reaches the loader as code -1.
     */
    static public void favorites(final ag.a24h.api.models.Channel.Loader loader) {
        Map<String, String> params = new HashMap<>();
        // параметры для получения изображений
        params.put("includes", "images.blackback,images.whiteback");

        DataSource.call(new String[] { "users", "self", "channels", "favorites" }, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    ag.a24h.api.models.Channel[] models = new Gson().fromJson(data, ag.a24h.api.models.Channel[].class);
                    DataMain.instance().getCatalog(0L).channels = models;
                    if (loader != null)
                        loader.onLoad(models);
                } catch (JsonSyntaxException error) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(error.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (loader != null)
                    loader.onError(code, error);
            }
        }, params);
    }

    // получить список категорий
    static public void categories(final Categorie.Loader loadProfile) {
        // Images are always requested. The order-by-number parameter is added only when the
        // use_channel_number_order boolean resource is true.
        Map<String, String> params = new HashMap<>();
        // параметры для получения изображений
        params.put("includes", "images.blackback,images.whiteback");
        if (WinTools.getActivity().getResources().getBoolean(R.bool.use_channel_number_order)) {
            // отсртировка по полю номер канала
            params.put("channels_order", "num");
        }

        DataSource.call(new String[]{"channels", "categories"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Categorie[] models = new Gson().fromJson(data, Categorie[].class);
                    // The result has one more slot than the reply. Slot 0 is a favourites category
                    // built here with id 0 and an empty channel array, and the server's categories
                    // follow from index 1. A reply of 5 categories gives the loader 6.
                    Categorie[] ret = new Categorie[models.length + 1];

                    // The icon URL is the static_domain string resource with a fixed path
                    // appended.
                    String icon = WinTools.getActivity().getString(R.string.static_domain) + "/api/icon/favorite-w.png";
                    ret[0] = new Categorie(0, WinTools.getActivity().getString(R.string.favorite), icon, 0);
                    ret[0].channels = new Channel[0];

                    int i = 1;
                    for (Categorie model : models) {
                        ret[i++] = model;
                    }

                    if (loadProfile != null)
                        loadProfile.onLoad(ret);

                } catch (JsonSyntaxException error) {
                    if (loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(error.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                loadProfile.onError(code, error);
            }
        }, params);
    }

    /**
     * One entry of a channel's images array. itype names the variant, for example blackback or
     * whiteback as requested through includes, and src holds its URL.
     */
    static public class iImage extends DataObject {
        @SerializedName("itype")
        String itype;
        @SerializedName("src")
        String src;
    }

    /**
     * Optional background data. dark_bg and light_bg take precedence over images in getDark and
     * getLight. bg and color_bg are public but not read in this class.
     */
    static public class Cover extends DataObject {
        @SerializedName("dark_bg")
        String dark_bg;
        @SerializedName("light_bg")
        String light_bg;
        @SerializedName("bg")
        public String bg;
        @SerializedName("color_bg")
        public String color_bg;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Channel[] payment_questionnaire);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Channel channel);
    }

    /**
     * True when DataMain holds an entry for this channel's id. When it is false, playBack stores a
     * destination and shows the quick-sale offer instead of playing.
     */
    public boolean access() {
        return DataMain.instance().get(id) != null;
    }

    /**
     * True once a schedule reply for day has arrived through either loader, even if parsing that
     * reply then failed.
     */
    public boolean exist(String day) {
        return days.indexOf(day) != -1;
    }

    // true when guideList has stored the day's schedule.
    public boolean existDay(String day) {
        return allGuide.containsKey(day);
    }

    // true when the day's schedule is in the per-day cache that scheduleList fills.
    public boolean loadDay(String day) {
        return scheduleByDay.get(day) != null;
    }

    /**
     * Joins all cached days of scheduleByDay, in ascending key order, into one array. The first
     * pass counts the entries and the second copies them. Days with 10 and 12 programmes give 22
     * entries, with the lower key's programmes first. Keys are ordered as strings by the TreeSet.
     */
    public Schedule[] all() {
        int count = 0;
        SortedSet<String> keys = new TreeSet<String>(scheduleByDay.keySet());
        for (String key : keys) {
            Schedule[] schedule = scheduleByDay.get(key);
            if (schedule != null)
                count += schedule.length;
        }
        Schedule[] isdt = new Schedule[count];
        int inx = 0;
        for (String key : keys) {
            Schedule[] schedule = scheduleByDay.get(key);
            if (schedule != null) {
                System.arraycopy(schedule, 0, isdt, inx, schedule.length);
                inx += schedule.length;
            }
        }

        return isdt;
    }

    /**
     * timestamp is in seconds and the day is taken in the device's default time zone. Example: day
     * 45 of 2024 gives 2024 * 366 + 45 = 740829.
     */
    public int dayId(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp * 1000);
        // Multiplying the year by 366 keeps ids of different years apart, because DAY_OF_YEAR is
        // at most 366.
        return calendar.get(Calendar.YEAR) * 366 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Reads only the cache and returns null for a day that is not loaded. It never starts a
     * request.
     */
    public Schedule[] getScheduleDay(String date) {
        return scheduleByDay.get(date);
    }

    /**
     * Answers from scheduleByDay at once when the day is cached. Otherwise it queues loaderCell
     * under the day, and only the first caller for that day sends the request. Later callers wait
     * in the same queue and are all answered by that one reply.
     */
    public void scheduleList(final String day, final Schedule.Loader loaderCell) {
        Schedule[] schedules = scheduleByDay.get(day);
        if (schedules != null) {
            if (loaderCell != null)
                loaderCell.onLoad(schedules);
            return;
        }
        // A missing queue means no request for this day is in flight, so this call becomes the one
        // that sends it.
        Vector<Schedule.Loader> current = scheduleCallbacks.get(day);
        boolean bLoader = false;
        if (current == null) {
            current = new Vector<>();
            scheduleCallbacks.put(day, current);
            bLoader = true;
        }

        // A null loader is not queued, but it can still trigger the request, which fills the cache
        // for later calls.
        if (loaderCell != null)
            current.add(loaderCell);

        if (!bLoader)
            return;

        Map<String, String> params = new HashMap<>();
        params.put("channels_id", String.valueOf(id));
        params.put("sort", "start");
        params.put("date", day);

        // Asks for this channel's programmes on one date, sorted by start time.
        DataSource.call(new String[]{"channels", String.valueOf(id), "schedule"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    // The day is recorded before parsing, so it stays in days even when parsing
                    // fails.
                    days.add(day);
                    Schedule[] models = new Gson().fromJson(data, Schedule[].class);
                    scheduleByDay.put(day, models);
                    // Exceptions thrown by the queued loaders are caught and logged here, so they
                    // do not reach the parse-error branch below.
                    try {
                        Vector<Schedule.Loader> callbacks1 = scheduleCallbacks.get(day);
                        if (callbacks1 != null) {
                            for (Schedule.Loader loader : callbacks1)
                                loader.onLoad(models);
                            scheduleCallbacks.remove(day);
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "Error:" + e.getMessage());
                        e.printStackTrace();
                    }

                } catch (JsonSyntaxException | NumberFormatException | NullPointerException error) {
                    scheduleCallbacks.remove(day);
                    if (loaderCell != null)
                        loaderCell.onError(-1, new Message(new Message.Error(error.getMessage())));
                }
            }

            // A transport or server error goes to every loader queued for the day. Removing the
            // queue lets the next call for that day send a fresh request.
            @Override
            public void onError(int code, Message error) {
                // error
                Vector<Schedule.Loader> callbacks1 = scheduleCallbacks.remove(day);
                if (callbacks1 != null) {
                    for (Schedule.Loader loader : callbacks1)
                        loader.onError(code, error);
                }
            }
        }, params);
    }

    /**
     * Builds the continuous guide that spans several days. It loads day, merges it with every day
     * already in allGuide, drops programmes that ended before the archive window, and gives the
     * merged array to the loaders queued for day. Every call queues loaderCell, and a request goes
     * out each time day is missing from scheduleByDay or from days, even if a request for it is
     * already pending.
     */
    public void guideList(final String day, final Schedule.Loader loaderCell) {
        int cDays = days.indexOf(day);

        Vector<Schedule.Loader> current = callbacks.get(day);
        if (current == null) {
            current = new Vector<>();
            current.add(loaderCell);
            callbacks.put(day, current);
        } else {
            current.add(loaderCell);
        }

        // On a cache hit, the else branch below answers the queued loaders with that day's own
        // schedule, not with the merged guide.
        Schedule[] schedules = scheduleByDay.get(day);
        if (schedules == null || cDays < 0) {
            Map<String, String> params = new HashMap<>();
            params.put("channels_id", String.valueOf(id));
            params.put("sort", "start");
            params.put("date", day);

            DataSource.call(new String[]{"channels", String.valueOf(id), "schedule"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    try {
                        days.add(day);
                        Schedule[] models = new Gson().fromJson(data, Schedule[].class);
                        scheduleByDay.put(day, models);

                        // Wrapping the map in a TreeMap sorts the days by key, so the flattened
                        // list below runs from the lowest loaded day to the highest.
                        allGuide.put(day, models);
                        allGuide = new TreeMap<>(allGuide);

                        // Flattens every stored day, in key order, into one list. The counter i
                        // only numbers the log lines.
                        Iterator iterator = allGuide.entrySet().iterator();
                        ArrayList<Schedule> list = new ArrayList<>();
                        int i = 0;
                        while (iterator.hasNext()) {
                            i++;
                            Map.Entry items = (Map.Entry) iterator.next();
                            Log.i(TAG, i + " Show:" + items.getKey());
                            list.addAll(new ArrayList<Schedule>(Arrays.asList((Schedule[]) items.getValue())));
                        }

                        Schedule[] allSchedule = new Schedule[list.size()];
                        for (i = 0; i < list.size(); i++) {
                            allSchedule[i] = list.get(i);
                        }

                        // Start of the archive window in seconds, meaning now minus archived_days
                        // days. With 7 days and a current time of 1,000,000,000, it is
                        // 1,000,000,000 - 604,800 = 999,395,200.
                        long timeCurrent = System.currentTimeMillis() / 1000 - (archived_days * 24 * 3600);

                        {
                            // найдем кол-во не доступных
                            int count = 0;
                            String oldDay = "";
                            // Counts programmes whose end, timestamp + duration, falls before the
                            // window start. The cut below assumes these are the first entries of
                            // the start-ordered list.
                            for (Schedule item : allSchedule) {
                                if (item.timestamp + item.duration < timeCurrent)
                                    count++;
                                else if (!oldDay.equals(item.date)) {
                                    oldDay = item.date;
                                }
                            }

                            // When any programme is outside the window, the first count entries
                            // are removed and backLoad is set. For example, 40 programmes with 3
                            // expired leave 37, starting from the old index 3.
                            if (count > 0) {
                                backLoad = true;
                                List<Schedule> l = Arrays.asList(allSchedule).subList(count, allSchedule.length);

                                allSchedule = new Schedule[l.size()];
                                i = 0;
                                for (Schedule item : l) {
                                    allSchedule[i++] = item;
                                }
                            }
                        }

                        Log.i(TAG, "Size:" + allSchedule.length);

                        try {
                            // Only the loaders queued under this day are answered, and each
                            // receives the merged, trimmed guide rather than the single day.
                            Vector<Schedule.Loader> callbacks1 = callbacks.get(day);
                            if (callbacks1 != null) {
                                for (Schedule.Loader loader : callbacks1)
                                    loader.onLoad(allSchedule);
                                callbacks.remove(day);
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "Error:" + e.getMessage());
                            e.printStackTrace();
                        }

                    } catch (JsonSyntaxException error) {
                        if (loaderCell != null)
                            loaderCell.onError(-1, new Message(new Message.Error(error.getMessage())));
                    }
                }

                // A transport or server error is passed to every loader queued for the day, and
                // the queue is removed.
                @Override
                public void onError(int code, Message error) {
                    // error
                    Vector<Schedule.Loader> callbacks1 = callbacks.remove(day);
                    if (callbacks1 != null) {
                        for (Schedule.Loader loader : callbacks1)
                            loader.onError(code, error);
                    }
                }
            }, params);
        } else {
            // Cache hit: the queued loaders receive the day's stored schedule, and exceptions they
            // throw are logged.
            try {
                Vector<Schedule.Loader> callbacks1 = callbacks.get(day);
                if (callbacks1 != null) {
                    for (Schedule.Loader loader : callbacks1)
                        loader.onLoad(schedules);
                    callbacks.remove(day);
                }
            } catch (Exception e) {
                Log.i(TAG, "channel error:" + e.getMessage());
            }
        }
    }

    /**
     * Fetches the channel by id with one(), then runs the instance accessMessage on the loaded
     * copy to offer its packets.
     */
    public static void accessMessage(int channel_id) {
        Channel.one(channel_id, new Channel.LoaderOne() {
            @Override
            public void onLoad(Channel channel) {
                channel.accessMessage();
            }

            @Override
            public void onError(int code, Message error) {
                // ошибку на канал не показываем
            }
        });
    }

    /**
     * Fetches one channel together with its background images. A parse failure reaches the loader
     * as code -1 with a null message, unlike the other loaders here, which wrap the exception
     * text.
     */
    public static void one(int channel_id, final Channel.LoaderOne loader) {
        Map<String, String> params = new HashMap<>();
        params.put("includes", "images.blackback,images.whiteback");

        DataSource.call(new String[]{"channels", String.valueOf(channel_id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Gson gson = new Gson();
                try {
                    Channel channel = gson.fromJson(data, ag.a24h.api.models.Channel.class);
                    if (loader != null)
                        loader.onLoad(channel);

                } catch (JsonSyntaxException error) {
                    if (loader != null)
                        loader.onError(-1, null);
                }
            }

            @Override
            public void onError(int code, ag.a24h.api.Message error) {
                if (loader != null)
                    loader.onError(code, error);
            }
        }, params);
    }

    /**
     * After a 100 ms delay, posted on a Handler tied to the calling thread's looper, this opens
     * Settings2Activity in quick-pay mode. The chosen offer is passed as obj with page 202, and
     * the request code is 100.
     */
    final void startPayment(final QuickPackets quickPacket) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(DialogTools.getActivity(), Settings2Activity.class);
                intent.putExtra("quickPay", true);
                intent.putExtra("page", 202);
                intent.putExtra("obj", quickPacket);
                DialogTools.getActivity().startActivityForResult(intent, 100);
            }
        }, 100);
    }

    /**
     * Logs a selectChannelPacket metric, loads this channel's quick-sale offers and shows them in
     * a packet dialog. Choosing offer i starts payment for packets[i]. When both the
     * parental-control preference and settingsAccess are true, the parental code is asked first
     * and payment starts from that dialog's onHide. Load errors are ignored.
     */
    public void accessMessage() {
        Metrics.event("selectChannelPacket", this.id);
        quickPackets(new Channel.QuickPackets.Loader() {
            @Override
            public void onLoad(final Channel.QuickPackets[] packets) {
                // предложим доплатить на пакейджи канала
                String title = WinTools.getActivity().getResources().getString(R.string.new_packets, name);

                DialogTools.selectPacket(Channel.this, title,
                        WinTools.getActivity().getResources().getString(R.string.new_packets_description),
                        packets, (di, i) -> {
                            if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls")
                                    && GlobalVar.GlobalVars().getPrefBoolean("settingsAccess")) {
                                NumbersDialog.run(WinTools.getActivity(), WinTools.getString(R.string.password_enter_title_dialog), new NumbersDialog.Result() {
                                    @Override
                                    public boolean onSubmit(String param) {
                                        // Without a logged-in user there is no code to compare
                                        // with, so the entry is rejected.
                                        if (Users.user == null)
                                            return false;

                                        // A wrong code shows an error through GlobalVar and a
                                        // toast. The returned boolean tells NumbersDialog whether
                                        // the code matched.
                                        boolean is_true = param.equals(Users.user.parental_code);
                                        if (!is_true) {
                                            GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.settings_password_error)), 4);
                                            Toasty.error(WinTools.getActivity(), WinTools.getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                                        }

                                        return is_true;
                                    }

                                    @Override
                                    public void onHide() {
                                        startPayment(packets[i]);
                                    }
                                });
                            } else {
                                startPayment(packets[i]);
                            }
                        }, (di, i) -> {
                            // отмена
                        });
            }

            @Override
            public void onError(int code, Message error) {
            }
        });
    }

    /**
     * Fetches the offers for this channel and overwrites each id with its array index, so ids run
     * 0, 1, 2 in reply order and getId gives the position in the list. A parse failure reaches the
     * loader as -1.
     */
    private void quickPackets(final Channel.QuickPackets.Loader loader) {
        DataSource.call(new String[]{"channels", String.valueOf(this.id), "quick_sales_packets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Gson gson = new Gson();
                try {
                    Channel.QuickPackets[] quickPackets = gson.fromJson(data, Channel.QuickPackets[].class);
                    for (int i = 0; i < quickPackets.length; i++) {
                        quickPackets[i].id = i;
                    }
                    if (loader != null) {
                        loader.onLoad(quickPackets);
                    }
                } catch (JsonSyntaxException error) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(error.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (loader != null)
                    loader.onError(code, error);
            }
        }, null);
    }

    /**
     * Access is open for channels with age under 18. For older ratings it is open only while
     * AgeTime.notAccess() is false, for example after a correct code has called
     * AgeTime.setAccessTime.
     */
    private boolean ageAccess() {
        return age < 18 || !AgeTime.notAccess();
    }

    /**
     * Clears the shared playBack guard. The flag is static, so this releases it for every channel.
     */
    public void fixStartPlay() {
        startPlay = false;
    }

    /**
     * A quick-sale offer: one or more packets sold together for totalPrice.
     */
    static public class QuickPackets extends DataObject {
        @SerializedName("id")
        public int id;
        @SerializedName("total_price")
        public float totalPrice;
        @SerializedName("packets")
        public Subscription.Packet[] packets;

        @Override
        public long getId() {
            return this.id;
        }

        /**
         * Prefixes each packet id with an underscore and joins them, so packets 5 and 9 give
         * "_5_9". An empty packets array gives an empty string.
         */
        public String getIds() {
            String ids = "";
            for (Subscription.Packet packet : packets) {
                ids += "_" + packet.id;
            }
            return ids;
        }

        @Override
        public String toString() {
            return getTitle();
        }

        /**
         * Joins packet names with " + ", so two packets A and B give "A + B". toString returns
         * this text, so anything that prints the offer shows the title.
         */
        public String getTitle() {
            StringBuilder title = new StringBuilder();
            for (Subscription.Packet packet : packets) {
                if (title.length() > 0) {
                    title.append(" + ");
                }
                title.append(packet.name);
            }
            return title.toString();
        }

        /**
         * Builds HTML text. Each packet's name is underlined in white and followed by " - " and
         * its description, and packets are separated by a full stop and two line breaks.
         */
        public String getDescription() {
            StringBuilder description = new StringBuilder();
            for (Subscription.Packet packet : packets) {
                if (description.length() > 0) {
                    description.append(".<br/><br/>");
                }

                description.append("<u><font color=\"#ffffff\">").append(packet.name).append("</font></u> - ").append(packet.description);
            }
            return description.toString();
        }

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(Channel.QuickPackets[] variants);
        }
    }

    /**
     * Reply to a stream request, holding one URL per delivery type. play and playHLS copy the
     * chosen URL into url, which has no SerializedName and so is not read from the reply.
     */
    public static class Stream extends DataObject {
        public static Stream current;
        /**
         * Time in milliseconds of the last patch that was sent. It is static, so all streams share
         * the 15-second spacing.
         */
        static long lastTimeCall = 0;
        static StreamType[] list;

        @SerializedName("img")
        public String img;
        @SerializedName("hls")
        public String hls;
        @SerializedName("local_low")
        String local_low;
        @SerializedName("local")
        String local;
        @SerializedName("type")
        public String type;

        public String url;
        /**
         * Server-side record of this viewing. patch does nothing when it is absent.
         */
        @SerializedName("stat")
        Stat stat;

        /**
         * One of the delivery types a stream can be requested in. key is both the value sent as
         * the type parameter and the selector play uses to pick the URL field.
         */
        public static class StreamType extends DataObject {
            static StreamType[] list;

            @SerializedName("humanName")
            final public String humanName;
            @SerializedName("name")
            final public String name;
            @SerializedName("key")
            final public String key;
            @SerializedName("id")
            final int id;
            @SerializedName("description")
            public final String description;

            @Override
            public long getId() {
                return id;
            }

            /**
             * Set only when WinTools.getActivity() is non-null, so getList rebuilds the list on
             * every call until an activity exists.
             */
            static boolean bInitList = false;

            /**
             * Returns three types with ids 1 to 3 and keys hls, local_low and local, in that
             * order. streamType falls back to index 0, and next_value counts on the ids running
             * from 1 to the list length.
             */
            public static Stream.StreamType[] getList() {
                if (!bInitList) {
                    list = new Stream.StreamType[]{
                            new Stream.StreamType(1, WinTools.getString(R.string.stream_hls), "hls", WinTools.getString(R.string.stream_hls_humanName), WinTools.getString(R.string.stream_hls_description)),
                            new Stream.StreamType(2, WinTools.getString(R.string.stream_udp_compress), "local_low", WinTools.getString(R.string.stream_udp_compress_humanName), WinTools.getString(R.string.stream_udp_compress_description)),
                            new Stream.StreamType(3, WinTools.getString(R.string.stream_udp), "local", WinTools.getString(R.string.stream_udp_humanName), WinTools.getString(R.string.stream_udp_description)),};

                    if (WinTools.getActivity() != null) {
                        bInitList = true;
                    }
                }
                return list;
            }

            private StreamType(int id, String name, String key, String humanName, String description) {
                this.humanName = humanName;
                this.id = id;
                this.key = key;
                this.name = name;
                this.description = description;
            }

            /**
             * Cycles through the types by id. With 3 types, 1 becomes 2, 2 becomes 3, and 3
             * becomes (3 % 3) + 1 = 1. The new id is saved through setStreamType and returned.
             */
            public static int next_value() {
                int v = (GlobalVar.GlobalVars().getPrefInt("stream_type", 1) % Stream.StreamType.getList().length) + 1;
                setStreamType(v);
                return v;
            }
        }

        /**
         * Saves the id and calls Auth.updateSettings only when it differs from the current type or
         * no positive value is stored yet, so choosing the same type again sends nothing.
         */
        public static void setStreamType(long stream_type) {
            if (streamType().id != stream_type || GlobalVar.GlobalVars().getPrefInt("stream_type", 0) <= 0) {
                // сохраняем настройки
                GlobalVar.GlobalVars().setPrefInt("stream_type", (int) stream_type);
                // обновим настройки
                Auth.updateSettings();
            }
            streamType();
        }

        /**
         * Maps a key such as "local" to its id and stores it without calling Auth.updateSettings.
         * An unknown key leaves the preference unchanged.
         */
        public static void parseStreamType(String stream_type) {
            // сохраняем настройки
            for (StreamType type : Stream.StreamType.getList()) {
                if (type.key.equals(stream_type)) {
                    GlobalVar.GlobalVars().setPrefInt("stream_type", type.id);
                    break;
                }
            }
        }

        /**
         * Reads the saved id, defaulting to 1, and returns the type with that id. An id that
         * matches none falls back to the first entry, hls.
         */
        public static Stream.StreamType streamType() {
            int stream_type = GlobalVar.GlobalVars().getPrefInt("stream_type", 1); // 1 - hls

            for (Stream.StreamType type : Stream.StreamType.getList()) {
                if (type.getId() == stream_type)
                    return type;
            }
            return Stream.StreamType.getList()[0];
        }

        public static class Stat extends DataObject {
            @SerializedName("id")
            public String id;
        }

        // обновить на сервере -- продолжительность воспроизведения
        public void patch(Long duration, final LoaderOne loader) {
            // A report is sent only when a stat record exists, duration is at least 30, and at
            // least 15000 ms have passed since the last report. Calls at 0 s and 10 s therefore
            // send only the first. The time is stored before the request, so a failed request
            // still starts a new interval.
            if (stat == null)
                return;

            if (duration < 30)
                return;

            try {
                long time = System.currentTimeMillis();
                if (time - Stream.lastTimeCall < 15000) {
                    Log.i(TAG, "Stream patch:" + duration + " date lastTimeCall: " + TimeFunc.fullDate().format(time) + " skip");
                    return;
                }
                Stream.lastTimeCall = time;

                Map<String, String> params = new HashMap<>();
                Log.i(TAG, "Stream patch:" + duration + " date lastTimeCall: " + TimeFunc.fullDate().format(time));
                params.put("duration", String.valueOf(duration));

                // PATCH on the user's stat record with the duration. The reply is parsed as a
                // Stream and passed to the loader.
                DataSource.patch(new String[]{"users", "self", "stat", stat.id}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String data) {
                        try {
                            Stream stream = new Gson().fromJson(data, ag.a24h.api.models.Channel.Stream.class);
                            loader.onLoad(stream);
                        } catch (JsonSyntaxException | IllegalStateException | OutOfMemoryError error) {
                            if (loader != null)
                                loader.onError(-1, new Message(new Message.Error(error.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int code, ag.a24h.api.Message error) {
                        loader.onError(code, error);
                    }
                }, params);

            } catch (JsonSyntaxException error) {
                if (loader != null)
                    loader.onError(-1, new Message(new Message.Error(error.getMessage())));
            } catch (OutOfMemoryError error) {
                if (loader != null)
                    loader.onError(-1, new Message(new Message.Error(error.getMessage())));
            }
        }

        public interface LoaderOne extends ResponseObject.LoaderResult {
            void onLoad(ag.a24h.api.models.Channel.Stream stream);
        }

    }

    /**
     * Static table that maps a channel id to an ordered list of alternative ids. Only fix reads
     * it.
     */
    public static class ChannelsLink {
        static final ChannelsLink[] channelsLinks = {
                new ChannelsLink(3929, new int[]{1, 40, 143, 701, 731, 751, 3431, 3458, 3567, 3621, 3821, 3902, 3931}),
                new ChannelsLink(2, new int[]{57, 162, 702, 732, 752, 3432, 3459, 3507, 3573, 3622, 3672, 3752, 3932}),
                new ChannelsLink(3948, new int[]{3, 5, 52, 703, 733, 3433, 3580, 3623, 3673, 3823, 3933, 3978}),
                new ChannelsLink(4, new int[]{155, 704, 734, 754, 3434, 3449, 3463, 3505, 3624, 3674, 3824, 3934}),
                new ChannelsLink(169, new int[]{5, 218, 382, 705, 735, 755, 3435, 3625, 3677, 3825, 3980}),
                new ChannelsLink(59, new int[]{6, 174, 706, 736, 756, 3826, 3935, 3981}),
                new ChannelsLink(49, new int[]{7, 166, 707, 737, 3436, 3574, 3626, 3680, 3753, 3936}),
                new ChannelsLink(40, new int[]{8, 217, 708, 758, 3828}),
                new ChannelsLink(199, new int[]{9, 384, 709}),
                new ChannelsLink(3, new int[]{10, 393, 710, 740, 760, 3564, 3627, 3679, 3830, 3937}),
                new ChannelsLink(7, new int[]{11, 200, 711, 741, 761, 3420, 3628, 3831, 3938}),
                new ChannelsLink(60, new int[]{12, 116}),
                new ChannelsLink(10008, new int[]{8, 13, 312, 713, 743, 763, 3418, 3437, 3460, 3629, 3833, 3939}),
                new ChannelsLink(10115, new int[]{14, 115, 248, 714, 744, 764, 3438, 3575, 3630, 3940}),
                new ChannelsLink(3947, new int[]{15, 66, 715, 745, 765, 3439, 3576, 3631, 3941, 3971}),
                new ChannelsLink(3570, new int[]{9, 387, 716, 746, 766, 3440, 3565, 3632, 3836, 3942}),
                new ChannelsLink(170, new int[]{17, 20, 717, 747, 767, 3441, 3577, 3633, 3943}),
                new ChannelsLink(118, new int[]{18, 718, 748, 768, 3578, 3682, 3944, 3989}),
                new ChannelsLink(3946, new int[]{6, 719, 749, 769, 3419, 3442, 3566, 3579, 3634, 3945, 3990}),
                new ChannelsLink(10, new int[]{20, 3840, 3991}),
        };
        final int channel_id;
        final int[] channels;

        ChannelsLink(int channel_id, int[] channels) {
            this.channel_id = channel_id;
            this.channels = channels;
        }

        /**
         * Returns channel_id unchanged when Categorie.Search finds it. Otherwise it returns the
         * first id in the matching entry's list that Search finds, and finally the original id.
         * For example, if 60 is not found but 12 is, fix(60) returns 12.
         */
        public static int fix(int channel_id) {
            if (ag.a24h.api.models.Categorie.Search(channel_id) != null) {
                return channel_id;
            }
            for (ChannelsLink item : channelsLinks) {
                if (item.channel_id == channel_id) {
                    for (int id : item.channels) {
                        if (ag.a24h.api.models.Categorie.Search(id) != null) {
                            return id;
                        }
                    }
                }
            }
            return channel_id;
        }
    }

    /**
     * Starts live playback when start is 0, or archive playback when start is a time in seconds.
     * It refuses while another start is pending. It shows the packet offer when the channel is not
     * accessible, or when archive is requested and DataMain has no base. For age-restricted
     * channels it asks for the parental code before calling play. It returns true only when the
     * stream request was sent, and the outcome then arrives in the callbacks.
     */
    public boolean playBack(final long start, final boolean _bPlaybackGuideLive, boolean bClosePreview) {
        Log.i(TAG, "startPlay:" + startPlay);

        if (startPlay)
            return false;

        startPlay = true;
        // Without access, a Destination holding the channel id, "playChannel" and start is stored
        // on the current activity, if one exists, before the offer is shown.
        if (!access()) {
            EventsActivity activity = WinTools.getActivity();
            if (activity != null) {
                activity.setDestination(new Destination(this.id, "playChannel", start));
            }

            accessMessage();
            startPlay = false;
            return false;
        }
        if (start != 0 && DataMain.instance().getBase() == null) {
            // не можем стартовать запись
            accessMessage();
            startPlay = false;
            return false;
        }

        bPlaybackGuideLive = _bPlaybackGuideLive;

        // A wrong code reports an error. A correct code grants access through AgeTime.setAccessTime,
        // and playback starts again once the dialog is closed.
        if (!ageAccess()) {
            NumbersDialog.run(WinTools.getActivity(), WinTools.getActivity().getString(R.string.parent_control), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String param) {
                    if (Users.user == null)
                        return false;

                    boolean is_true = param.equals(Users.user.parental_code);
                    if (!is_true) {
                        GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.settings_password_error)), 4);
                        Toasty.error(WinTools.getActivity(), WinTools.getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    } else {
                        AgeTime.setAccessTime();
                    }

                    return is_true;
                }

                @Override
                public void onHide() {
                    playBack(start, _bPlaybackGuideLive, bClosePreview);
                }
            });

            startPlay = false;
            return false;
        }

        // hidePreview, when requested, and startPlay are sent through GlobalVar before the
        // request. The channel is then saved as the last one, both globally and for the current
        // profile.
        if (bClosePreview)
            GlobalVar.GlobalVars().action("hidePreview", 0L);
        GlobalVar.GlobalVars().action("startPlay", 1L);

        DataMain.instance().setChannel(this.id);
        if (Profiles.current != null) {
            GlobalVar.GlobalVars().setPrefInt("last_channel_" + Profiles.current, this.id);
        }
        GlobalVar.GlobalVars().setPrefInt("last_channel", this.id);

        GlobalVar.GlobalVars().actionMain("channel", this.id);

        long goFrom = 0L;

        // goFrom stays 0, meaning live, when TimeFunc.checkNow(start + 30) is true. Otherwise the
        // stream is requested from start.
        if (!TimeFunc.checkNow(30 + start))
            // в записи можем отставать
            goFrom = start;

        Users.channelsRecommendedList = null; // обнулим список похожих
        Log.i(TAG, "error playback live:" + goFrom);

        final long playUrl = goFrom;
        play(true, goFrom, new Stream.LoaderOne() {
            @Override
            public void onLoad(Stream stream) {
                // Only live starts, where goFrom is 0, are reported to
                // FabricWrapper.ratingChannel.
                if (playUrl == 0)
                    FabricWrapper.ratingChannel(Channel.this);

                // progress is sent in milliseconds, so start is multiplied by 1000.
                GlobalVar.GlobalVars().action("progress", start * 1000);

                // A reply with no URL for the saved type and no hls fallback ends the start with
                // an error and leaves Stream.current unchanged.
                if (null == stream.url) {
                    GlobalVar.GlobalVars().error(new Message(WinTools.getActivity().getResources()
                            .getString(R.string.error_playback_url)), 4);

                    startPlay = false;
                    return;
                }

                // Success sets the shared playback flags. bPlaybackLive is taken from start here,
                // not from goFrom as it was in play.
                Stream.current = stream;
                bPlayd = bPlayback = true;
                bPlaybackLive = start == 0;

                Log.i(TAG, "playUrl:" + playUrl);
                long programId = 0;
                if (_bPlaybackGuideLive && DataMain.instance().getGuide() != null) {
                    // переключили запись -- покажем запись
                    programId = DataMain.instance().getGuide().program.getId();
                }
                Metrics.playback(Channel.this.getId(), playUrl, programId);

                // The playUrl action carries goFrom and the stream, and the guard is cleared only
                // after it has been sent.
                GlobalVar.GlobalVars().action("playUrl", playUrl, stream);
                startPlay = false;
            }

            @Override
            public void onError(int code, ag.a24h.api.Message error) {
                startPlay = false;
                if (null != error) {
                    // A 403 error with a message shows an alert with the server's text instead of
                    // the general error display.
                    if (code == 403) {
                        WinTools.alert2(WinTools.getString(R.string.title_error), error.error.message, (di, i) -> {
                        });
                        return;
                    }

                    GlobalVar.GlobalVars().error(error, 2);
                }
                startPlay = false;
            }
        });

        return true;
    }

    /**
     * bReset clears the one-start-at-a-time guard first, so this start is not dropped behind a
     * pending one.
     */
    public boolean playBack(final long start, final boolean _bPlaybackGuideLive, boolean bClosePreview, boolean bReset) {
        if (bReset)
            startPlay = false;
        return playBack(start, _bPlaybackGuideLive, bClosePreview);
    }

    /**
     * Requests the channel's HLS stream at time (seconds, 0 for live) for a preview: unlike play()
     * it leaves the main player and the current channel alone.
     */
    public void playHLS(final boolean history, final long time, final Stream.LoaderOne loader) {
        Map<String, String> params = new HashMap<>();
        if (time > 0)
            params.put("ts", String.valueOf(time));
        params.put("history", String.valueOf(history));
        params.put("type", "hls");

        DataSource.call(new String[]{"channels", String.valueOf(this.id), "stream"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    // The hls field is always used, whatever stream type is saved, and no retry
                    // follows an error.
                    Stream stream = new Gson().fromJson(data, Stream.class);
                    stream.url = stream.hls;
                    loader.onLoad(stream);
                } catch (JsonSyntaxException error) {
                    loader.onError(-1, new Message(new Message.Error(error.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
            }
        }, params);
    }

    /**
     * Stops the last player and asks for a new one through GlobalVar, makes this channel current,
     * and saves it in the channel preference. It then requests a stream of the saved type, with ts
     * set to time for archive and omitted for live. The reply field that matches the type's key is
     * copied into url, and hls is used when that field is null.
     */
    private void play(final boolean history, final long time, final ag.a24h.api.models.Channel.Stream.LoaderOne loader) {
        startingPlayback = true;
        GlobalVar.stat(this.id, this.name);

        bPlaybackLive = time == 0;

        GlobalVar.GlobalVars().setPrefInt("channel", this.id);

        Map<String, String> params = new HashMap<>();
        if (time > 0)
            params.put("ts", String.valueOf(time));

        params.put("history", String.valueOf(history));
        params.put("type", ag.a24h.api.models.Channel.Stream.streamType().key);

        // останови последний плеер
        GlobalVar.GlobalVars().action("stop", 0L);
        GlobalVar.GlobalVars().action("createPlayer", 0L);

        long channel_id = this.id;
        current = this;
        DataSource.call(new String[]{"channels", String.valueOf(channel_id), "stream"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Gson gson = new Gson();
                try {
                    Stream stream = gson.fromJson(data, Stream.class);

                    switch (ag.a24h.api.models.Channel.Stream.streamType().key) {
                        case "hls":
                            stream.url = stream.hls;
                            break;
                        case "local_low":
                            stream.url = stream.local_low;
                            break;
                        case "local":
                            stream.url = stream.local;
                            break;
                    }

                    if (stream.url == null) {
                        if (stream.hls != null) {
                            stream.url = stream.hls;
                        }
                    }
                    loader.onLoad(stream);

                } catch (JsonSyntaxException | OutOfMemoryError error) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(error.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error_) {
                loader.onError(code, error_);

                // Code 0 is treated as the server being unreachable. The loader still gets the
                // error, then, while this channel is still the current one, the same request is
                // repeated after 5 seconds, and again after each further code-0 failure, so
                // onError can fire several times for one start.
                if (code == 0) {
                    new Handler().postDelayed(() -> {
                        // сервер недоступени -- сделаем повторный запрос 5 секунд спустя
                        if (Channel.current == Channel.this)
                            play(history, time, loader);
                    }, 5000);
                }
            }
        }, params);
    }

    // проверяем дату на доступность
    public boolean NotAvailable(long date) {

        // date is in seconds. It is unavailable when it lies in the future or before the archive
        // window. With archived_days 2 and now = 1,000,000, the window starts at 827,200, so
        // 800,000 is unavailable and 900,000 is available.
        long timeCurrent = System.currentTimeMillis() / 1000;
        if (date > timeCurrent)
            return true;

        // A date exactly at the window start gives 0, which is not below 0, so it counts as
        // available.
        return (date - (timeCurrent - (archived_days * 24 * 3600))) < 0;
    }

    public boolean isAvailable(long date) {
        return !NotAvailable(date);
    }
}
