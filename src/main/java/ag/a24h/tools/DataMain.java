package ag.a24h.tools;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.api.v3.UsersChannel;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The data the app preloads after login and keeps while it runs: the user's subscriptions and the
 * base tariff packet, the channel categories with the channels the user may watch (favourites
 * first), the current channel and guide entry, and the seek mode of the player.
 */
public class DataMain {
    public static final String TAG = DataMain.class.getSimpleName();

    private static DataMain self = null;

    /**
     * Callbacks of one load. onInfo reports each stage as text for a progress label.
     */
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad();

        void onInfo(String info);
    }

    private Subscription[] subscriptions = null;
    private Subscription.Packet basePacket = null;
    private Categorie[] catalogs = null;
    private final HashMap<Long, Channel> channels = new HashMap<>();
    private long channelId = 0;
    private Schedule guide = null;
    private int seekMode = 0;
    private boolean loadMetaData = false;

    /**
     * The loaders waiting for the load that runs now. A load asked for while one runs waits for
     * it instead of starting a second one; a full load asked for while a lighter one runs starts
     * after it.
     */
    private final ArrayList<Loader> loaders = new ArrayList<>();
    private boolean loading = false;
    private boolean full = false;
    private final ArrayList<Loader> waiting = new ArrayList<>();

    public static DataMain instance() {
        if (self == null)
            self = new DataMain();
        return self;
    }

    /**
     * The same shared instance as instance(), under the name the older screens use.
     */
    public static DataMain instanse() {
        return instance();
    }

    public static boolean isLoading() {
        return instance().loading;
    }

    /**
     * A duration in minutes as text, for example "45 мин.".
     */
    public static String getMin(int minutes) {
        return minutes + WinTools.getString(R.string.postfix_min);
    }

    /**
     * Keeps the subscriptions loaded by Users.subscriptions. A cached base packet is dropped when
     * the base tariff changed.
     */
    public static void setSubscription(Subscription[] subscriptions) {
        DataMain dataMain = instance();
        dataMain.subscriptions = subscriptions;
        // the pay screens and the settings read them from Billing
        Billing.getInstance().setSubscription(subscriptions);
        Subscription base = dataMain.getBase();
        if (dataMain.basePacket != null && (base == null || base.packet.getId() != dataMain.basePacket.getId()))
            dataMain.basePacket = null;
    }

    /**
     * Full load: subscriptions (and the purchases, where the provider sells them), the base packet, the packets
     * (Packet.packets), the channel categories, the favourites, the channel list and the VOD libraries.
     */
    public void load(final Loader loader) {
        if (loading && !full) {
            waiting.add(loader);
            return;
        }
        full = true;
        start(loader, () -> loadSubscriptions(() -> loadBasePacket(() -> loadPackets(() -> loadCategories(() -> loadFavorites(() -> loadChannelList(() -> loadLibraries(() -> {
            loadMetaData = true;
            finish();
        }))))))));
    }

    /**
     * What a payment changes: the subscriptions and the channels and libraries they open.
     */
    public void loadLightData(final Loader loader) {
        start(loader, () -> loadSubscriptions(() -> loadCategories(() -> loadLibraries(this::finish))));
    }

    /**
     * What the settings pages show: the subscriptions and the base packet with the packets that
     * can be added to it.
     */
    public void loadSettings(final Loader loader) {
        start(loader, () -> loadSubscriptions(() -> loadBasePacket(this::finish)));
    }

    private void start(Loader loader, Runnable run) {
        if (loader != null)
            loaders.add(loader);
        if (loading)
            return;
        loading = true;
        run.run();
    }

    private void finish() {
        Log.i(TAG, "loaded");
        loading = false;
        full = false;
        ArrayList<Loader> list = new ArrayList<>(loaders);
        loaders.clear();
        for (Loader loader : list)
            loader.onLoad();
        startWaiting();
    }

    private void startWaiting() {
        ArrayList<Loader> list = new ArrayList<>(waiting);
        waiting.clear();
        for (Loader loader : list)
            load(loader);
    }

    private void fail(int code, Message message) {
        Log.i(TAG, "load error:" + code);
        loading = false;
        full = false;
        ArrayList<Loader> list = new ArrayList<>(loaders);
        loaders.clear();
        for (Loader loader : list)
            loader.onError(code, message);
        startWaiting();
    }

    private void info(int text) {
        String info = WinTools.getString(text);
        for (Loader loader : new ArrayList<>(loaders))
            loader.onInfo(info);
    }

    private void loadSubscriptions(final Runnable next) {
        info(R.string.loading_subscriptions);
        Users.subscriptions(new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] list) {
                setSubscription(list);
                loadPurchases(next);
            }

            @Override
            public void onError(int code, Message message) {
                fail(code, message);
            }
        });
    }

    /**
     * The purchases of a provider that sells them, with the user's state of each, kept in Billing (the pay dialog and
     * the subscriptions page read them there).
     */
    private void loadPurchases(final Runnable next) {
        if (!Users.Provider.isHavePurchases()) {
            next.run();
            return;
        }
        Purchase.load(new Purchase.Loader() {
            @Override
            public void onLoad(Purchase[] list) {
                Billing.getInstance().setPurchases(list);
                next.run();
            }

            @Override
            public void onError(int code, Message message) {
                fail(code, message);
            }
        });
    }

    private void loadBasePacket(final Runnable next) {
        Subscription base = getBase();
        if (base == null || (basePacket != null && basePacket.getId() == base.packet.getId())) {
            next.run();
            return;
        }
        Subscription.Packet.packetsOne(base.packet.getId(), new Subscription.Packet.LoaderOne() {
            @Override
            public void onLoad(Subscription.Packet packet) {
                basePacket = packet;
                next.run();
            }

            @Override
            public void onError(int code, Message message) {
                fail(code, message);
            }
        });
    }

    /**
     * The packets with the sources they open, kept in Packet.packets (what Video.exist reads).
     */
    private void loadPackets(final Runnable next) {
        Packet.packets(new Packet.Loader() {
            @Override
            public void onLoad(Packet[] list) {
                next.run();
            }

            @Override
            public void onError(int code, Message message) {
                fail(code, message);
            }
        });
    }

    /**
     * The channels the user may watch (users/self/channels), then the categories, which list
     * every channel, locked ones too.
     */
    private void loadCategories(final Runnable next) {
        info(R.string.loading_channels);
        UsersChannel.load(new UsersChannel.Loader() {
            @Override
            public void onLoad(UsersChannel[] list) {
                loadCatalogs(next);
            }

            @Override
            public void onError(int code, Message message) {
                fail(code, message);
            }
        });
    }

    private void loadCatalogs(final Runnable next) {
        Channel.categories(new Categorie.Loader() {
            @Override
            public void onLoad(Categorie[] list) {
                // Index 0 is the favourites entry; a channel of the others counts as available
                // when the user's channels hold it.
                Channel[] favorites = catalogs != null && catalogs.length > 0 ? catalogs[0].channels : null;
                if (favorites != null && favorites.length > 0)
                    list[0].channels = favorites;
                channels.clear();
                for (int i = 1; i < list.length; i++) {
                    if (list[i].channels != null)
                        for (Channel channel : list[i].channels)
                            if (UsersChannel.get(channel.getId()) != null)
                                channels.put(channel.getId(), channel);
                }
                catalogs = list;
                next.run();
            }

            @Override
            public void onError(int code, Message message) {
                fail(code, message);
            }
        });
    }

    private void loadFavorites(final Runnable next) {
        // Channel.favorites puts the list into the favourites entry itself. Without it the entry
        // stays empty and the load goes on.
        Channel.favorites(new Channel.Loader() {
            @Override
            public void onLoad(Channel[] list) {
                next.run();
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "favorites error:" + code);
                next.run();
            }
        });
    }

    /**
     * The VOD libraries, among which Library.getLibrary finds the library a content plays from, and the user's own,
     * which Library.access() looks in.
     */
    private void loadLibraries(final Runnable next) {
        Library.load(new Library.Loader() {
            @Override
            public void onLoad(Library[] list) {
                Library.loadSelf(new Library.Loader() {
                    @Override
                    public void onLoad(Library[] own) {
                        next.run();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        fail(code, message);
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
                fail(code, message);
            }
        });
    }

    /**
     * The channel list of the newer screens (ChannelList: by id and number) and its categories.
     */
    private void loadChannelList(final Runnable next) {
        ChannelList.load(new ChannelList.Loader() {
            @Override
            public void onLoad(ChannelList[] list) {
                CategoryList.load(new CategoryList.Loader() {
                    @Override
                    public void onLoad(CategoryList[] categories) {
                        next.run();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        fail(code, message);
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
                fail(code, message);
            }
        });
    }

    /**
     * True once a full load has finished.
     */
    public boolean getLoadMetaData() {
        return loadMetaData;
    }

    /**
     * The channel with this id if the user may watch it, otherwise null.
     */
    public Channel get(long id) {
        return channels.get(id);
    }

    public void setChannel(long id) {
        channelId = id;
    }

    /**
     * The channel last started, taken from the current list, or null.
     */
    public Channel getChannel() {
        return get(channelId);
    }

    public Categorie[] getCatalogs() {
        return catalogs;
    }

    public Categorie getCatalog(long id) {
        if (catalogs != null) {
            for (Categorie categorie : catalogs) {
                if (categorie.getId() == id)
                    return categorie;
            }
        }
        return null;
    }

    public Categorie getCategorie(long id) {
        return getCatalog(id);
    }

    public Schedule getGuide() {
        return guide;
    }

    public void setGuide(Schedule guide) {
        this.guide = guide;
    }

    public int getSeekMode() {
        return seekMode;
    }

    /**
     * 0 is live playback; any other value is a seek in progress.
     */
    public void setSeekMode(int seek) {
        seekMode = seek;
        GlobalVar.GlobalVars().action("seekFocus", seekMode == 0 ? 0 : 1);
    }

    /**
     * The subscription to the base tariff, or null.
     */
    public Subscription getBase() {
        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                if (subscription.packet != null && Boolean.TRUE.equals(subscription.packet.base))
                    return subscription;
            }
        }
        return null;
    }

    /**
     * The base tariff packet with the packets that can be added to it, or null before it loads.
     */
    public Subscription.Packet getBasePacket() {
        return basePacket;
    }

    /**
     * The packets that can be added to the base tariff; empty without a base packet.
     */
    public Subscription.Packet[] getAvailablePackets() {
        if (basePacket == null || basePacket.available == null)
            return new Subscription.Packet[0];
        return basePacket.available;
    }

    /**
     * The subscription to the packet with this id, or null.
     */
    public Subscription getSubscription(int packetId) {
        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                if (subscription.packet != null && subscription.packet.getId() == packetId)
                    return subscription;
            }
        }
        return null;
    }

    /**
     * The subscription to the packet with this id, or null.
     */
    public Subscription Tariffs(int packetId) {
        return getSubscription(packetId);
    }

    /**
     * True when the packet is subscribed and renews.
     */
    public boolean isTariffs(int packetId) {
        Subscription subscription = getSubscription(packetId);
        return subscription != null && subscription.renew;
    }

    /**
     * The number of subscribed packets besides the base tariff.
     */
    public int getTrifs() {
        int count = 0;
        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                if (subscription.packet != null && !Boolean.TRUE.equals(subscription.packet.base))
                    count++;
            }
        }
        return count;
    }
}
