/*
 * Wraps the users/self endpoints and keeps their results in static fields that other calls read.
 * Every response parsed through userLoader (self, create, the patch calls) refreshes user, cards
 * and payAvailable. Every subscription call refreshes subscriptionsList, loadPayForm refreshes
 * payForms, and channelsRecommended refreshes channelsRecommendedList. The cached readers
 * (selfCached, subscriptionsCache, loadPayFormCatch, channelsRecommended) answer from these fields
 * without a request when they are set, and renew clears three of them so the next read goes to the
 * server. debt combines the cached subscriptions with the user's balance, and every request hands
 * Gson parse failures to the loader's onError with code -1.
 */
package ag.a24h.api;

import ag.a24h.R;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Subscription;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The signed-in user (users/self) and what belongs to it: the network the app runs in, the
 * provider, accounts and their payments, balance, cards, subscriptions, favourites and
 * recommendations.
 */
public class Users extends DataObject {
    private static final String TAG = Users.class.getSimpleName();

    /** the user loaded last by self() */
    public static Users user;
    /** the network and provider the app was started in */
    public static Network network;
    /** the user's linked bank cards */
    public static Card[] cards = new Card[0];
    /** pay forms of the user's first account, once loaded */
    public static Account.PayForms[] payForms;
    /** whether the user can be offered to pay */
    public static boolean payAvailable = false;
    /** recommended channels, loaded once; cleared when another channel starts */
    public static Channel[] channelsRecommendedList;

    /**
     * Set by every response that goes through subscriptionsLoader and read by debt and
     * subscriptionsCache; it is null until the first load and again after renew.
     */
    private static Subscription[] subscriptionsList;

    @SerializedName("id")
    public long id;

    @SerializedName("username")
    public String username;

    @SerializedName("phone")
    public String phone;

    @SerializedName("email")
    public String email;

    @SerializedName("is_guest")
    public boolean is_guest;

    @SerializedName("parental_code")
    public String parental_code;

    @SerializedName("provider")
    public Provider provider;

    @SerializedName("accounts")
    public Account[] accounts;

    /** balance sources of the accounts */
    @SerializedName("sources")
    public Sources[] sources;

    @SerializedName("timezone")
    public String timezone;

    /** offset of the time zone from UTC in seconds */
    @SerializedName("timezone_utcoffset")
    public long timezone_utcoffset;

    /**
     * setUser puts these into the static cards, with an empty array when the response has none.
     */
    @SerializedName("cards")
    Card[] linkedCards;

    @Override
    public long getId() {
        return id;
    }

    public interface UserLoad extends ResponseObject.LoaderResult {
        void onLoad(Users user);
    }

    public interface NetworkLoad extends ResponseObject.LoaderResult {
        void onLoad(Network network);
    }

    // ---------------------------------------------------------------- network

    public static class Network extends DataObject {
        /** the address the server sees the device at */
        @SerializedName("remote")
        public String remote;

        /** the provider of this network, null outside a provider network */
        @SerializedName("provider")
        public Provider provider;

        /** support and welcome texts used when there is no provider */
        @SerializedName("default")
        public Landing default1;

        @SerializedName("agreement")
        public String agreement;

        @SerializedName("terms")
        public String terms;

        @SerializedName("privacy")
        public String privacy;

        @SerializedName("promo_days")
        public int promo_days;

        @SerializedName("is_guest_allowed")
        public boolean is_guest_allowed;
    }

    public static class Provider extends DataObject {
        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;

        /** API host of the provider; the app switches to proxy + "v2/" */
        @SerializedName("proxy")
        public String proxy;

        @SerializedName("landing")
        public Landing landing;

        /** the provider sells purchases (v3) instead of packets */
        @SerializedName("is_have_purchases")
        public boolean is_have_purchases;

        @Override
        public long getId() {
            return id;
        }

        /**
         * Whether the provider of the user (or, before the user is loaded, of the network) sells
         * purchases.
         */
        public static boolean isHavePurchases() {
            // The user's provider wins. The network's provider is used only when no user is loaded
            // or the user has no provider, so a loaded user without a provider still falls back to
            // the network.
            Provider provider = user != null && user.provider != null ? user.provider
                    : (network != null ? network.provider : null);
            return provider != null && provider.is_have_purchases;
        }
    }

    public static class Landing extends DataObject {
        @SerializedName("logo")
        public String logo;

        @SerializedName("support")
        public Support support;

        @SerializedName("login")
        public Login login;
    }

    public static class Support extends DataObject {
        @SerializedName("url")
        public String url;

        @SerializedName("email")
        public String email;

        @SerializedName("phone")
        public String phone;
    }

    public static class Login extends DataObject {
        @SerializedName("title")
        public String title;

        @SerializedName("description")
        public String description;
    }

    /**
     * Loads the network the device is on and hands it to the loader; this method does not store it
     * in the static network field.
     */
    public static void network(final NetworkLoad loader) {
        DataSource.call(new String[]{"network"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    Network result = new Gson().fromJson(response, Network.class);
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

    // ---------------------------------------------------------------- the user

    private static ResponseObject.LoaderAll userLoader(final UserLoad loader) {
        // Shared by self, create and the patch calls, so every successful user response replaces
        // the cached user before the caller hears of it.
        return new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    Users result = new Gson().fromJson(response, Users.class);
                    // setUser runs before the loader, so a caller reading Users.user or
                    // payAvailable inside onLoad already sees the new values.
                    setUser(result);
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

    private static void setUser(Users result) {
        // A null result, as from an empty body, keeps the previous user and the fields derived
        // from it.
        if (result == null)
            return;
        user = result;
        cards = result.linkedCards == null ? new Card[0] : result.linkedCards;
        // The static user must be assigned first, because allowPayment and isHavePurchases both
        // read it rather than the result.
        payAvailable = allowPayment() || Provider.isHavePurchases();
        Log.i(TAG, "user:" + result.id + " guest:" + result.is_guest + " payAvailable:" + payAvailable);
    }

    public static void self(final UserLoad loader) {
        // On success this also refreshes user, cards and payAvailable through userLoader.
        DataSource.call(new String[]{"users", "self"}, userLoader(loader), null);
    }

    /**
     * The loaded user without a request, or self() when there is none yet.
     */
    public static void selfCached(final UserLoad loader) {
        // Answers synchronously when a user is cached, so the loader may run before this call
        // returns.
        if (user != null) {
            if (loader != null) loader.onLoad(user);
        } else
            self(loader);
    }

    /**
     * Registers a new user with the phone number.
     */
    public static void create(String phone, final UserLoad loader) {
        HashMap<String, String> f = new HashMap<>();
        f.put("phone", phone);
        // The answer is the new user, and it becomes the cached one just as a self() response
        // would.
        DataSource.post(new String[]{"users"}, userLoader(loader), f);
    }

    private void patchSelf(HashMap<String, String> f, final UserLoad loader) {
        // The server answers with the whole user, which userLoader stores as a new cached object;
        // the instance this method was called on keeps its old field values.
        DataSource.patch(new String[]{"users", "self"}, userLoader(loader), f);
    }

    public void timeZone(TimeZone timeZone, final UserLoad loader) {
        HashMap<String, String> f = new HashMap<>();
        // The zone is sent as its id, in the form of "Europe/Berlin".
        f.put("timezone", timeZone.getID());
        patchSelf(f, loader);
    }

    /**
     * Sets the parental PIN that unlocks age-limited channels and programmes.
     */
    public void parentalCode(String code, final UserLoad loader) {
        HashMap<String, String> f = new HashMap<>();
        f.put("parental_code", code);
        patchSelf(f, loader);
    }

    public void updatePhone(String phone, final UserLoad loader) {
        HashMap<String, String> f = new HashMap<>();
        f.put("phone", phone);
        patchSelf(f, loader);
    }

    public static boolean isGuest() {
        // False while no user is loaded.
        return user != null && user.is_guest;
    }

    /**
     * Payment is offered only to a loaded user who has an account to pay into.
     */
    public static boolean allowPayment() {
        // A user with a null or empty accounts array gets false, as does the case where no user is
        // loaded.
        return user != null && user.accounts != null && user.accounts.length > 0;
    }

    /**
     * The user's contract name: the username without the login prefix of the app (R.string.app_pref,
     * "{prv}" being the provider id).
     */
    public String userName() {
        // Without a username the phone stands in, and the result is "" when there is neither.
        if (username == null)
            return phone == null ? "" : phone;
        String pref = WinTools.getString(R.string.app_pref);
        String name = username;
        // First the prefix with this provider's id filled in is removed, then the prefix with the
        // placeholder emptied. For example, with pref "p{prv}_" and provider 5, "p5_123" becomes
        // "123" in the first step; without a provider, "p_123" becomes "123" in the second.
        if (provider != null)
            name = name.replace(pref.replace("{prv}", String.valueOf(provider.id)), "");
        return name.replace(pref.replace("{prv}", ""), "");
    }

    /**
     * The first amount among the balance sources, "" without one.
     */
    public String userBalance() {
        if (sources != null) {
            for (Sources s : sources) {
                // Sources without an amount are skipped, and the amount comes back as the server's
                // text, unparsed.
                if (s.amount != null)
                    return s.amount;
            }
        }
        return "";
    }

    /**
     * The user's paying state (free, trial, promo, promo_exist, payment, full_payment) as Billing
     * works it out from the subscriptions and purchases.
     */
    public String getUserState() {
        // Does not read this instance; the state comes from the Billing singleton.
        return Billing.getInstance().userState();
    }

    /**
     * The first account, or null.
     */
    public Account getAccount() {
        // With several accounts the first one is returned.
        return accounts == null || accounts.length == 0 ? null : accounts[0];
    }

    public static int cardCount() {
        // Returns 0 when cards is null.
        return cards == null ? 0 : cards.length;
    }

    /**
     * Clears what was loaded for the user's language, so the next reads ask again.
     */
    public static void renew() {
        // The user, cards and network stay; only these three caches are dropped.
        subscriptionsList = null;
        channelsRecommendedList = null;
        payForms = null;
    }

    public static class Sources extends DataObject {
        @SerializedName("amount")
        public String amount;
    }

    public static class Card extends DataObject {
        @SerializedName("id")
        public String id;

        @SerializedName("number")
        public String number;
    }

    // ---------------------------------------------------------------- balance and debt

    public static class Balance extends DataObject {
        @SerializedName("balance")
        public float balance;

        public interface Load extends ResponseObject.LoaderResult {
            void onLoad(Balance balance);
        }

        public static void load(final Load loader) {
            DataSource.call(new String[]{"users", "self", "balance"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    try {
                        // This balance is handed on and not stored; debt reads the balance from
                        // the user's sources instead.
                        Balance balance = new Gson().fromJson(response, Balance.class);
                        if (loader != null) loader.onLoad(balance);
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

    /**
     * What the user has to pay so that the renewing subscriptions go on: the sum missing on the
     * balance, and the time (ms) until the first of them ends.
     */
    public static class Debt {
        public float sum;
        public long time;
    }

    /**
     * The debt from the subscriptions loaded last: renewing, not paused subscriptions whose
     * packets cost more than the balance. Null when the balance covers them, or nothing is loaded.
     */
    public static Debt debt() {
        // Both are needed, because the price comes from the cached subscriptions and the balance
        // from the user's sources.
        if (subscriptionsList == null || user == null)
            return null;
        float price = 0;
        long end = 0;
        // The pattern has no zone, so SimpleDateFormat reads endAt in the device's default time
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        for (Subscription subscription : subscriptionsList) {
            // Only subscriptions that renew, are not paused and have a packet add to the price.
            if (subscription == null || !subscription.renew || subscription.isPaused || subscription.packet == null)
                continue;
            price += subscription.packet.price;
            if (subscription.endAt != null) {
                try {
                    long endAt = format.parse(subscription.endAt).getTime();
                    // end keeps the earliest end among the counted subscriptions; it stays 0 while
                    // none has parsed, and an unparsable date is only logged.
                    if (end == 0 || endAt < end) end = endAt;
                } catch (ParseException e) {
                    Log.i(TAG, "endAt:" + subscription.endAt);
                }
            }
        }
        float balance = 0;
        try {
            // An empty or non-numeric balance leaves the balance at 0, so the whole price becomes
            // the debt.
            balance = Float.parseFloat(user.userBalance());
        } catch (NumberFormatException ignored) {
        }
        // For example, packets of 300 and 200 with a balance of "350" give a price of 500, which
        // is above 350, so a debt is made.
        if (price <= balance)
            return null;
        Debt debt = new Debt();
        // Continuing the example, the sum is 500 - 350 = 150.
        debt.sum = price - balance;
        // Clamped to 0 once the earliest end has passed; when no end date parsed, end is 0, so
        // time is 0 too.
        debt.time = Math.max(0, end - System.currentTimeMillis());
        return debt;
    }

    // ---------------------------------------------------------------- subscriptions

    private static ResponseObject.LoaderAll subscriptionsLoader(final Subscription.Loader loader) {
        return new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    // Listing, subscribing and unsubscribing all answer with the full list, so
                    // each of them refreshes the list that debt reads.
                    Subscription[] result = new Gson().fromJson(response, Subscription[].class);
                    // A null parse, as from an empty body, is stored as an empty array, so
                    // subscriptionsCache then answers without a request.
                    if (result == null) result = new Subscription[0];
                    subscriptionsList = result;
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

    public static void subscriptions(final Subscription.Loader loader) {
        DataSource.call(new String[]{"users", "self", "subscriptions"}, subscriptionsLoader(loader), null);
    }

    /**
     * The subscriptions loaded last, or subscriptions() when none are.
     */
    public static void subscriptionsCache(final Subscription.Loader loader) {
        // Answers synchronously from the cache; in this class, only a fresh load or renew changes
        // the list.
        if (subscriptionsList != null) {
            if (loader != null) loader.onLoad(subscriptionsList);
        } else
            subscriptions(loader);
    }

    /**
     * Subscribes to the packet; answers with the user's subscriptions. A 402 means the balance is
     * too low.
     */
    public static void subscribe(int packetId, final Subscription.Loader loader) {
        HashMap<String, String> f = new HashMap<>();
        f.put("packet_id", String.valueOf(packetId));
        // A 402 arrives through onError, and the cached list then stays as it was.
        DataSource.post(new String[]{"users", "self", "subscriptions"}, subscriptionsLoader(loader), f);
    }

    public static void subscribes(Subscription.Packet[] packets, final Subscription.Loader loader) {
        StringBuilder ids = new StringBuilder();
        for (Subscription.Packet packet : packets) {
            // Ids are joined with commas; packets 3 and 7 give "3,7", and an empty array sends "".
            if (ids.length() > 0) ids.append(",");
            ids.append(packet.getId());
        }
        subscribes(ids.toString(), loader);
    }

    public static void subscribes(ag.a24h.api.billing.Packet[] packets, final Subscription.Loader loader) {
        StringBuilder ids = new StringBuilder();
        for (ag.a24h.api.billing.Packet packet : packets) {
            if (ids.length() > 0) ids.append(",");
            ids.append(packet.getId());
        }
        subscribes(ids.toString(), loader);
    }

    /**
     * Both packet overloads meet here, so either kind of packet is posted the same way in one
     * "packets" field.
     */
    private static void subscribes(String packetIds, final Subscription.Loader loader) {
        HashMap<String, String> f = new HashMap<>();
        f.put("packets", packetIds);
        DataSource.post(new String[]{"users", "self", "subscriptions"}, subscriptionsLoader(loader), f);
    }

    /**
     * Stops the renewal of the packet; answers with the user's subscriptions.
     */
    public static void unSubscribe(int packetId, final Subscription.Loader loader) {
        // The packet id goes in the path, and no body is sent.
        DataSource.delete(new String[]{"users", "self", "subscriptions", String.valueOf(packetId)}, subscriptionsLoader(loader));
    }

    // ---------------------------------------------------------------- favourites

    private static <T> ResponseObject.LoaderAll favoriteLoader(final Class<T> type, final OnFavorite<T> onLoad, final ResponseObject.LoaderResult loader) {
        // Builds the callback shared by adding and removing favourites; T is the model the answer
        // is parsed into.
        return new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    // a removal answers with an empty body
                    T result = response == null || response.isEmpty() ? null : new Gson().fromJson(response, type);
                    // onLoad here is always a lambda from one of the favorites methods, so it is
                    // called without a check; the caller's loader is checked inside that lambda,
                    // which also passes on a null result.
                    onLoad.onLoad(result);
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

    private interface OnFavorite<T> {
        void onLoad(T result);
    }

    /**
     * Every add posts one key that names the kind (channel_id, program_id or content_id) together
     * with the id, all to the same favorites path.
     */
    private static void addFavorite(String key, String id, ResponseObject.LoaderAll loaderAll) {
        HashMap<String, String> f = new HashMap<>();
        f.put(key, id);
        DataSource.post(new String[]{"users", "self", "favorites"}, loaderAll, f);
    }

    public static void favorites(Channel channel, final Channel.LoaderOne loader) {
        // Channel and programme ids are numeric and are sent as text.
        addFavorite("channel_id", String.valueOf(channel.getId()), favoriteLoader(Channel.class, result -> {
            if (loader != null) loader.onLoad(result);
        }, loader));
    }

    public static void favorites(Program program, final Program.LoaderOne loader) {
        addFavorite("program_id", String.valueOf(program.getId()), favoriteLoader(Program.class, result -> {
            if (loader != null) loader.onLoad(result);
        }, loader));
    }

    public static void favorites(ag.a24h.api.models.Content content, final ag.a24h.api.models.Content.LoaderOne loader) {
        // Content is identified by its string id rather than a numeric one.
        addFavorite("content_id", content.getStringId(), favoriteLoader(ag.a24h.api.models.Content.class, result -> {
            if (loader != null) loader.onLoad(result);
        }, loader));
    }

    public static void favorites(ag.a24h.api.models.contents.Content content, final ag.a24h.api.models.contents.Content.LoaderOne loader) {
        addFavorite("content_id", content.getStringId(), favoriteLoader(ag.a24h.api.models.contents.Content.class, result -> {
            if (loader != null) loader.onLoad(result);
        }, loader));
    }

    public static void favoritesDelete(String favoriteId, final Program.LoaderOne loader) {
        // Removal goes by the favourite's own id, not by the id of the channel or content. The
        // three overloads differ only in the type the answer is parsed into.
        DataSource.delete(new String[]{"users", "self", "favorites", favoriteId}, favoriteLoader(Program.class, result -> {
            if (loader != null) loader.onLoad(result);
        }, loader));
    }

    public static void favoritesDelete(String favoriteId, final ag.a24h.api.models.Content.LoaderOne loader) {
        DataSource.delete(new String[]{"users", "self", "favorites", favoriteId}, favoriteLoader(ag.a24h.api.models.Content.class, result -> {
            if (loader != null) loader.onLoad(result);
        }, loader));
    }

    public static void favoritesDelete(String favoriteId, final ag.a24h.api.models.contents.Content.LoaderOne loader) {
        DataSource.delete(new String[]{"users", "self", "favorites", favoriteId}, favoriteLoader(ag.a24h.api.models.contents.Content.class, result -> {
            if (loader != null) loader.onLoad(result);
        }, loader));
    }

    // ---------------------------------------------------------------- recommendations

    public static void recommended(final Program.Loader loader) {
        recommended(loader, 0);
    }

    /**
     * Programmes recommended to the user, from the offset on.
     */
    public static void recommended(final Program.Loader loader, int offset) {
        HashMap<String, String> params = new HashMap<>();
        // Offset 0 sends no parameter, so recommended(loader) asks for the first page with no
        // offset.
        if (offset > 0) params.put("offset", String.valueOf(offset));
        DataSource.call(new String[]{"users", "self", "programs", "recommended"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    // Each page is handed on as it was parsed and nothing is cached, so a null
                    // result passes through.
                    Program[] programs = new Gson().fromJson(response, Program[].class);
                    if (loader != null) loader.onLoad(programs);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, params);
    }

    /**
     * Channels recommended to the user; loaded once until another channel starts.
     */
    public static void channelsRecommended(final Channel.Loader loader) {
        // Served from the static list without a request once it is loaded; clearing the field, as
        // renew does, makes the next call ask again.
        if (channelsRecommendedList != null) {
            if (loader != null) loader.onLoad(channelsRecommendedList);
            return;
        }
        DataSource.call(new String[]{"users", "self", "channels", "recommended"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    // The list is stored even when it parses to null, and in that case the next
                    // call asks the server again.
                    channelsRecommendedList = new Gson().fromJson(response, Channel[].class);
                    if (loader != null) loader.onLoad(channelsRecommendedList);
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

    // ---------------------------------------------------------------- accounts and payments

    public static class Account extends DataObject {
        @SerializedName("id")
        public String id;

        /**
         * A pay form of an account (the pay forms of the older settings screens).
         */
        public static class PayForms extends ag.a24h.api.billing.PayForms {
        }

        /**
         * Receives the pay forms. Screens override the overload of their generation; both are
         * called with the same forms.
         */
        public interface loadAll extends ResponseObject.LoaderResult {
            /**
             * Both defaults are empty, so a screen implements only the overload it uses and the
             * other call does nothing.
             */
            default void onLoad(ag.a24h.api.billing.PayForms[] forms) {
            }

            default void onLoad(PayForms[] forms) {
            }
        }

        /**
         * A payment started on the account: its transaction and the page that takes the payment.
         */
        public static class PayInfo extends DataObject {
            @SerializedName("transaction")
            public Transaction transaction;

            @SerializedName("url")
            public String url;

            @SerializedName("full_url")
            public String full_url;

            public interface load extends ResponseObject.LoaderResult {
                void onLoad(PayInfo payInfo);
            }
        }

        public static class Transaction extends DataObject {
            @SerializedName("id")
            public String id;

            /** new, in_progress, complete or error */
            @SerializedName("status")
            public String status;

            public interface loadOne extends ResponseObject.LoaderResult {
                void onLoad(Transaction transaction);
            }

            /**
             * The transaction as it stands now.
             */
            public void info(final loadOne loader) {
                // Parses a new Transaction from the answer; the status of this object is left
                // unchanged.
                DataSource.call(new String[]{"users", "self", "transactions", id}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String response) {
                        try {
                            Transaction transaction = new Gson().fromJson(response, Transaction.class);
                            if (loader != null) loader.onLoad(transaction);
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

        public void loadPayForm(final loadAll loader) {
            DataSource.call(new String[]{"users", "self", "accounts", id, "payforms"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    PayForms[] forms;
                    try {
                        // A parse failure returns before the cache is touched, so pay forms loaded
                        // before are kept.
                        forms = new Gson().fromJson(response, PayForms[].class);
                    } catch (JsonSyntaxException | IllegalStateException e) {
                        if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        return;
                    }
                    if (forms == null) forms = new PayForms[0];
                    // payForms is static, so loadPayFormCatch called on any Account answers from
                    // these forms.
                    payForms = forms;
                    if (loader != null) {
                        // Both overloads get the same array; the cast works because PayForms
                        // extends the billing PayForms.
                        loader.onLoad(forms);
                        loader.onLoad((ag.a24h.api.billing.PayForms[]) forms);
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }
            }, null);
        }

        /**
         * The pay forms loaded before, or loadPayForm() when there are none.
         */
        public void loadPayFormCatch(final loadAll loader) {
            // Answers synchronously from the cache and calls both overloads, in the same order as
            // loadPayForm.
            if (payForms != null) {
                if (loader != null) {
                    loader.onLoad(payForms);
                    loader.onLoad((ag.a24h.api.billing.PayForms[]) payForms);
                }
            } else
                loadPayForm(loader);
        }

        private void pay(HashMap<String, String> f, final PayInfo.load loader) {
            // Every payment start posts to this account's payments path; the answer carries the
            // transaction and the page url.
            DataSource.post(new String[]{"users", "self", "accounts", id, "payments"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    try {
                        PayInfo payInfo = new Gson().fromJson(response, PayInfo.class);
                        if (loader != null) loader.onLoad(payInfo);
                    } catch (JsonSyntaxException | IllegalStateException e) {
                        if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }
            }, f);
        }

        private HashMap<String, String> payment(String payformId, float price) {
            HashMap<String, String> f = new HashMap<>();
            // A null pay form leaves payform_id out, as the linked-card and rebill payments do.
            // The amount is sent as Float text, so 150f becomes "150.0".
            if (payformId != null) f.put("payform_id", payformId);
            f.put("amount", String.valueOf(price));
            return f;
        }

        /**
         * Pays the amount through the pay form; subscribe asks to pay the same way every period.
         */
        public void loadPayInfo(ag.a24h.api.billing.PayForms payForms, float price, boolean subscribe, final PayInfo.load loader) {
            HashMap<String, String> f = payment(payForms.id, price);
            // Sent as "true" or "false".
            f.put("subscribe", String.valueOf(subscribe));
            pay(f, loader);
        }

        public void loadPayInfoPhone(ag.a24h.api.billing.PayForms payForms, String phone, float price, final PayInfo.load loader) {
            HashMap<String, String> f = payment(payForms.id, price);
            // The phone is added next to the pay form and the amount.
            f.put("phone", phone);
            pay(f, loader);
        }

        /**
         * Pays the amount from a linked card.
         */
        public void loadPayInfoLink(String cardId, float price, final PayInfo.load loader) {
            HashMap<String, String> f = payment(null, price);
            // Only the card id and the amount are sent, with no pay form.
            f.put("card_id", cardId);
            pay(f, loader);
        }

        /**
         * Starts a payment to be made by scanning a QR code.
         */
        public void loadPayQR(ag.a24h.api.billing.PayForms payForms, float price, final PayInfo.load loader) {
            // Sends only the pay form and the amount; the QR image is fetched later through
            // loadPayQR(transactionId).
            pay(payment(payForms.id, price), loader);
        }

        /**
         * The url of the QR code image of the transaction.
         */
        public String loadPayQR(String transactionId) {
            // Builds the url without a request; the access token is added as a query parameter
            // only when a token is known.
            return HTTPTransport.api + "users/self/transactions/" + transactionId + "/qrcode"
                    + (Auth.currentToken != null && Auth.currentToken.access_token != null
                    ? "?access_token=" + Auth.currentToken.access_token : "");
        }

        /**
         * Tops up the account by the price of the packets from the saved payment means.
         */
        public void rebill(Subscription.Packet[] packets, final PayInfo.load loader) {
            // Sums the packet prices (for example, 300 and 200 give 500) and posts that amount
            // with no pay form.
            float price = 0;
            for (Subscription.Packet packet : packets)
                price += packet.price;
            DataSource.post(new String[]{"users", "self", "accounts", id, "rebill"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    try {
                        PayInfo payInfo = new Gson().fromJson(response, PayInfo.class);
                        if (loader != null) loader.onLoad(payInfo);
                    } catch (JsonSyntaxException | IllegalStateException e) {
                        if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }
            }, payment(null, price));
        }
    }
}
