/*
 * Builds the home-screen widget's content. onReceive passes update broadcasts to onUpdate.
 * onUpdate restores a saved token if needed and loads the current user when none is cached,
 * calling itself again once the user arrives. It then picks a path for each widget id: visitors
 * without a token get filter 9804 and guests get 9805 through updateAppWidgetPublic, which trims
 * the banners with prepareFilter, while other users go through updateAppWidget, which loads filter
 * 9802 plus subscription data to add a debt block. Both paths fill banner slots with showFilter,
 * whose click intents come from getDestination, and push the RemoteViews; ImageAsyncTask later
 * pushes the same RemoteViews again with each cover image.
 */
package ag.tv.a24h.widget;

import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.system.Destination;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.tv.a24h.R;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Implementation of App Widget functionality.
 */
public class A24hWidget extends AppWidgetProvider {

    private static final String TAG = "A24hWidget";
    /**
     * Filter ids passed to Filter.public_load: 9804 for visitors without a token, 9805 for guest
     * accounts and 9802 for signed-in non-guest users, as chosen in onUpdate.
     */
    private final int FILTER_NEW_ID = 9804;
    private final int FILTER_GUEST_ID = 9805;
    private final int FILTER_WILD_RED_ID = 9802;

    /**
     * Both start true and are changed only by onUpdate; notAuth selects the public path, and
     * isGuest is consulted only when notAuth is false.
     */
    protected boolean notAuth = true;
    protected boolean isGuest = true;

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Extra key holding the banner id as a long; getDestination logs it back after storing it.
     */
    private final String DESTINATION_ID = "destination_id";

    /**
     * Создает пендинг интент по данным из баннера
     *
     * @param context - Контекст
     * @param destination - данные для перехода
     * @param banner - Данных баннера
     * @return интент
     */
    private PendingIntent getDestination(Context context, Destination destination, long banner) {

        // Builds an explicit ACTION_VIEW intent to TvLoginActivity that carries the banner id
        // twice (as a long and as a string) and the destination id, with a content URI chosen from
        // destination.type.
        final Intent intent = new Intent();
        Log.i(TAG, DESTINATION_ID + ":" + banner);
        intent.putExtra(DESTINATION_ID, banner);
        Log.i(TAG, DESTINATION_ID + ":" + intent.getLongExtra(DESTINATION_ID, -1));
        Log.i(TAG, "Type: " + destination.type);

        intent.putExtra("banner_promo_id", String.valueOf(banner));

        // The fallback "0" applies only to the banner_destination_id extra and the catalog URI;
        // the other URI cases concatenate getStringId() directly.
        String id = destination.getStringId();
        if (id == null)
            id = "0";
        intent.putExtra("banner_destination_id", id);

        switch (destination.type) {
            case "filter":
                intent.setData(Uri.parse("content://ag.tv.a24h/filter/" + destination.getStringId()));
                break;
            case "program":
                intent.setData(Uri.parse("content://ag.tv.a24h/program/" + destination.getStringId()));
                break;

            case "packet":
                intent.setData(Uri.parse("content://ag.tv.a24h/packet/" + destination.getStringId()));
                break;
            case "catalog":
                intent.setData(Uri.parse("content://ag.tv.a24h/catalog/" + id));
                break;
            case "channel":
                intent.setData(Uri.parse("content://ag.tv.a24h/channels/" + destination.getStringId()));
                break;
            case "promo_key":
                intent.setData(Uri.parse("content://ag.tv.a24h/promo_key/" + destination.getStringId()));
                break;
            case "video":
                intent.setData(Uri.parse("content://ag.tv.a24h/videos/" + destination.getStringId()));
                break;
            case "profile_type":
                intent.setData(Uri.parse("content://ag.tv.a24h/profile/" + destination.getStringId()));
                break;
        }

        intent.setAction(Intent.ACTION_VIEW);
        intent.setPackage("ag.tv.a24h");
        intent.setClassName("ag.tv.a24h", "ag.tv.a24h.TvLoginActivity");
        Log.i(TAG, "getAction: " + intent.getAction());
        Log.i(TAG, "intent: " + intent);
        // The widget's click starts the activity from outside any activity, which is why the
        // intent asks for a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.i(TAG, DESTINATION_ID + ":" + intent.getLongExtra(DESTINATION_ID, -1));

        // The banner id is used as the request code, so banners that share a destination URI
        // still get separate PendingIntents and keep their own extras under FLAG_UPDATE_CURRENT.
        return PendingIntent.getActivity(context, (int) banner, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Передает изображение списка промо баннеров в нужное место в виджете
     * @param filter - Группа промо баннеров для показа
     * @param rViews - Предствление (лейаут)
     * @param context - Контекст
     * @param appWidgetManager - Менедже на обновление
     * @param appWidgetId - Ид виджета
     */
    private void showFilter(Filter filter,
                            final RemoteViews rViews,
                            final Context context,
                            final AppWidgetManager appWidgetManager,
                            final int appWidgetId) {
        // Places banners in array order into the slots of elem.programs, whose entries supply the
        // button, image and text view ids, and returns as soon as the slot table is full.
        try {
            if (filter.promo_standarts != null) {
                Log.i(TAG, "promo_standarts:" + filter.promo_standarts.length);
                int i = 0;
                for (Filter.promoStandart s : filter.promo_standarts) {
                    try {
                        // i is the next free slot; e.g. with 6 banners and 4 slots, banners 0 to 3
                        // fill slots 0 to 3 and the method returns before the fifth banner.
                        if (i == elem.programs.length || i == filter.promo_standarts.length)
                            return;
                        final elem pos = elem.programs[i];

                        // Only filled slots get a click intent and are made visible, so unused
                        // slots keep the visibility set in the layout.
                        PendingIntent pendingIntent = getDestination(context, s.destination, s.getId());
                        rViews.setOnClickPendingIntent(pos.button, pendingIntent);
                        rViews.setViewVisibility(pos.button, View.VISIBLE);
                        // The resize parameters for a 300x450 image are appended as-is to the
                        // cover URL returned by getTypeImage.
                        final String img = s.getTypeImage("cover") + "?w=300&h=450&resize=true";

                        Log.i(TAG, "Img: " + img);
                        // Each download runs as an ImageAsyncTask started from a new thread; when
                        // it finishes it sets the bitmap on the shared rViews and pushes the whole
                        // RemoteViews again, so it may land before or after the caller's own
                        // update.
                        new Thread(() -> {
                            try {
                                ImageAsyncTask wallpaperTask = new ImageAsyncTask(rViews, pos.image, appWidgetId, appWidgetManager);
                                wallpaperTask.execute(img);
                            } catch (NoClassDefFoundError |
                                    NoSuchFieldError |
                                    OutOfMemoryError |
                                    ClassCastException e) {
                                e.printStackTrace();
                            }
                        }).start();

                        // The title goes into the slot's text view.
                        rViews.setTextViewText(pos.text, s.title);
                        // the slot is taken only when the banner was placed without errors
                        i += 1;
                    } catch (NoClassDefFoundError |
                            NoSuchFieldError |
                            OutOfMemoryError e) {
                        Log.e(TAG, "error: " + e.getMessage());
                    } catch (RuntimeException e) {
                        Log.e(TAG, "error: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        } catch (NoSuchMethodError | RuntimeException  e) {
            e.printStackTrace();
        }
    }

    /**
     * Обновляет виджет
     * @param context - Контекст
     * @param appWidgetManager - Менеджер задачи на обновление
     * @param appWidgetId - ид виджета
     */
    private void updateAppWidget(final Context context,
                                 final AppWidgetManager appWidgetManager,
                                 final int appWidgetId) {
        // One RemoteViews object per call; every later change, including those made in callbacks
        // and image tasks, goes into this object.
        final RemoteViews rViews = new RemoteViews(context.getPackageName(), R.layout.a24h_widget);
        Log.i(TAG, "updateAppWidget - start");
        final HashMap<String, String> param = new HashMap<>();

        try {
            // The red banner block is hidden first; when notAuth is true nothing else is set and
            // nothing is pushed to the widget.
            rViews.setViewVisibility(R.id.wild_red_banner, View.GONE);
            if (!notAuth) {
                rViews.setViewVisibility(R.id.promo, View.VISIBLE);
                Log.i(TAG, "updateAppWidget - stantard");
                // The device MAC is the only request parameter for the filter load.
                param.put("mac", Device.getMac());

                Filter filter = new Filter();
                filter.id = FILTER_WILD_RED_ID;
                // Two nested asynchronous loads, the filter first and then cached subscriptions;
                // the widget is updated only in the innermost callback, so a failure of either
                // load leaves the widget unchanged.
                Filter.public_load(FILTER_WILD_RED_ID, param, new Filter.LoaderOn() {
                    @Override
                    public void onLoad(final Filter filter) {
                        Log.i(TAG, "Filter.public_load:FILTER_WILD_RED_ID");
                        // Without promo banners, the subscription load and the widget update are
                        // skipped.
                        if (filter.promo_standarts != null) {
                            Users.subscriptionsCache(new Subscription.Loader() {
                                @Override
                                public void onLoad(Subscription[] subscriptions) {
                                    try {
                                        // A non-null debt shows the debt block and limits banners
                                        // to four; null hides the block and shows banners up to
                                        // the slot count.
                                        final Users.Debt dept = Users.debt();
                                        if (dept != null) {
                                            Log.i(TAG, "!debt----");
                                            Log.i(TAG, "!dept sum: " + dept.sum);
                                            Log.i(TAG, "!dept time: " + dept.time);
                                            // Remaining time in ms is shown in hours below 36
                                            // hours and in days otherwise: 180,000,000 ms is 50
                                            // hours, so round(2.08) gives 2 days, while 36,000,000
                                            // ms gives 10 hours.
                                            String deptTime = (dept.time / 3600_000) < 36 ? GlobalVar.decline(Math.round(dept.time / 3_600_000f), "hour") :
                                                    GlobalVar.decline(Math.round(dept.time / 86_400_000f), "days");

                                            // Below one hour the text switches to minutes:
                                            // 1,800,000 ms gives round(30.0) = 30 with the "min4"
                                            // word form.
                                            if (dept.time / 3_600_000f < 1)
                                                deptTime = GlobalVar.decline(Math.round(dept.time * 60f / 3_600_000f), "min4");

                                            Log.i(TAG, "!deptTime: " + deptTime);
                                            // A fractional sum is rounded up before display: 99.2
                                            // becomes 100, while 99.0 stays 99.
                                            if (Math.round(dept.sum) != dept.sum)
                                                dept.sum = (float) Math.ceil(dept.sum);
                                            final String deptSum = GlobalVar.decline(Math.round(dept.sum), "rub");

                                            // Both fields are hidden while their texts are set and
                                            // shown again after the click intent is attached.
                                            rViews.setViewVisibility(R.id.debt_description, View.GONE);
                                            rViews.setViewVisibility(R.id.action_name, View.GONE);

                                            // Time 0 gets the empty-period texts; a zero sum with
                                            // time left gets the promo description; otherwise both
                                            // time and amount are shown, and only then does the
                                            // button label include the amount.
                                            if (dept.time == 0) {
                                                rViews.setTextViewText(R.id.debt_description, context.getResources().getString(R.string.dept_empty_description_light));
                                                rViews.setTextViewText(R.id.action_name, context.getResources().getString(R.string.debt_action_empty));
                                            } else if (dept.sum == 0) {
                                                rViews.setTextViewText(R.id.debt_description, context.getResources().getString(R.string.dept_promo_description_lite, deptTime));
                                                rViews.setTextViewText(R.id.action_name, context.getResources().getString(R.string.debt_action_empty));
                                            } else {
                                                rViews.setTextViewText(R.id.debt_description, context.getResources().getString(R.string.dept_description_lite, deptTime, deptSum));
                                                rViews.setTextViewText(R.id.action_name, context.getResources().getString(R.string.dept_submit, deptSum));
                                            }
                                            Log.i(TAG, "!deptTime: setOnClickPendingIntent");
                                            // Tapping the action button opens the settings screen
                                            // chosen by getPendingSelfIntent.
                                            PendingIntent pendingIntent = getPendingSelfIntent(context, dept);
                                            Log.i(TAG, "pendingIntent: " + pendingIntent);
                                            rViews.setOnClickPendingIntent(R.id.action_name, pendingIntent);

                                            rViews.setViewVisibility(R.id.debt_description, View.VISIBLE);
                                            rViews.setViewVisibility(R.id.action_name, View.VISIBLE);

                                            Log.i(TAG, "subscriptions - OK");
                                            rViews.setViewVisibility(R.id.debt, View.VISIBLE);

                                            // Keeps the first four banners in their original
                                            // order, e.g. 7 banners become 4; unlike
                                            // prepareFilter, there is no random choice here.
                                            int i = 0;
                                            final List<Filter.promoStandart> ps = new ArrayList<>();
                                            for (Filter.promoStandart p : filter.promo_standarts) {
                                                if (i < 4) {
                                                    ps.add(p);
                                                    i += 1;
                                                }
                                            }
                                            filter.promo_standarts = ps.toArray(new Filter.promoStandart[0]);
                                            Log.i(TAG, "!filter.promo_standarts: " + filter.promo_standarts.length);

                                            // button5 is hidden only in the debt case.
                                            rViews.setViewVisibility(R.id.button5, View.GONE);
                                            showFilter(filter, rViews, context, appWidgetManager, appWidgetId);
                                            Log.i(TAG, "showFilter - ok");
                                        } else {
                                            // Without debt data the debt block is hidden and the
                                            // loaded banners are shown untrimmed.
                                            rViews.setViewVisibility(R.id.debt, View.GONE);
                                            Log.i(TAG, "????filter.promo_standarts: " + filter.promo_standarts.length);
                                            showFilter(filter, rViews, context, appWidgetManager, appWidgetId);
                                            Log.i(TAG, "showFilter - ok");
                                        }
                                        // Pushes the texts, click intents and visibility set so
                                        // far; cover images follow separately from ImageAsyncTask.
                                        appWidgetManager.updateAppWidget(appWidgetId, rViews);
                                        Log.i(TAG, "appWidgetManager.updateAppWidget subscribe");
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(int code, Message message) {
                                    Log.e(TAG, "dept load error:" + code);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(int i, Message message) {

                    }
                });
            }
        } catch (NoSuchMethodError | ClassCircularityError | IllegalAccessError e) {
            e.printStackTrace();
            Log.e(TAG, "error: " + e);
        }
    }

    /**
     * Создает интент на экран настроек для оплаты задолженности
     */
    private PendingIntent getPendingSelfIntent(Context context, Users.Debt debt) {
        // The component set from getClass() below is replaced by the later setClassName call, so
        // the intent opens TvLoginActivity.
        Log.i(TAG, "getPendingSelfIntent: " + debt.sum);
        Log.i(TAG, "onReceive: time: " + debt.time);
        Log.i(TAG, "onReceive: price: " + debt.sum);
        final Intent intent = new Intent(context, getClass());
        // The sum is stored under both "sum" and "price".
        intent.putExtra("sum", debt.sum);
        intent.putExtra("price", debt.sum);
        intent.putExtra("time", debt.time);
        Log.i(TAG, "onReceive: putExtras: " + intent.getExtras());

        intent.setAction(Intent.ACTION_VIEW);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setPackage("ag.tv.a24h");
        intent.setClassName("ag.tv.a24h", "ag.tv.a24h.TvLoginActivity");
        // Settings page 2 when nothing is owed and page 3 otherwise; the same number goes into the
        // URI and into the banner_settings_start extra.
        final int i = debt.sum == 0 ? 2 : 3;
        intent.setData(Uri.parse("content://ag.tv.a24h/settings/" + i));
        Log.i(TAG, "INTENT DATA: " + intent);
        intent.putExtra("banner_settings_start", i);
        Log.i(TAG, "INTENT: " + intent);

        // Request code 0 is fixed, so widgets whose intents point to the same settings URI share
        // one PendingIntent, and FLAG_UPDATE_CURRENT gives it the latest debt extras.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Обработчик всех входящих сообщения.
     * Условие останова. Если сообщение не касается само виджета.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action whose name contains APPWIDGET_UPDATE is handled by calling onUpdate directly
        // with the ids from the extras; every other action, including a null one, goes to the base
        // AppWidgetProvider dispatch.
        try {
            final String action = intent.getAction();
            Log.i(TAG, "onReceive: " + intent.getAction());
            if (action == null || !action.contains("APPWIDGET_UPDATE")) {
                Log.i(TAG, "onReceive: action:" + action);
                super.onReceive(context, intent);
            } else {
                final Bundle extras = intent.getExtras();
                Log.i(TAG, "APPWIDGET_UPDATE: " + extras);
                if (extras != null) {
                    final int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    // An update with no extras, no id array or an empty array does nothing.
                    if (appWidgetIds != null && appWidgetIds.length > 0) {
                        this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
                    }
                }
            }
            Log.i(TAG, "onReceive: action:" + action + " - ok");
            Log.i(TAG, "onReceive: intent:" + intent);
        } catch (ClassCastException |
                NoSuchFieldError |
                NoSuchMethodError |
                ClassCircularityError |
                IllegalAccessError |OutOfMemoryError e) {
            Log.i(TAG, "onReceive: error:" + e.getMessage());
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Вызывается при обновлении виджета
     * @param context - Контекст
     * @param appWidgetManager - Менеджер обновления
     * @param systemAppWidgetIds - ИД виджета
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] systemAppWidgetIds) {
        // There may be multiple widgets active, so update all of them
        super.onUpdate(context, appWidgetManager, systemAppWidgetIds);
        try {
            Log.i(TAG, "onUpdate");
            // Stores this context in WinTools only when none is set yet.
            if (WinTools.getContext() == null)
                WinTools.setContext(context);

            // When not signed in, restores the saved token: one fixed value clears the token, and
            // any other non-empty value becomes the current token and clears notAuth.
            if (!Auth.isAuth()) {
                String token = GlobalVar.GlobalVars().getPrefStr("token", "");
                if ("YOUR_FREE_ACCESS_TOKEN".equals(token))
                    Auth.setToken(null);
                else if (token != null && !token.isEmpty()) {
                    Auth.Token t = new Auth.Token();
                    t.access_token = token;
                    Auth.setCurrentToken(t);
                    notAuth = false;
                }
            } else
                notAuth = false;
            // isAuth() is checked again after the restore; this is the only place that sets
            // notAuth back to true.
            if (!Auth.isAuth()) {
                notAuth = true;
            } else {
                // Without a cached user the update is deferred: selfCached calls onUpdate again
                // with the same ids once loaded, while a 401 only clears the token and updates
                // nothing.
                if (Users.user == null) {
                    Log.i(TAG, "Users.user");
                    Users.selfCached(new Users.UserLoad() {
                        @Override
                        public void onLoad(Users user) {
                            onUpdate(context, appWidgetManager, systemAppWidgetIds);
                        }

                        @Override
                        public void onError(int code, Message message) {
                            if (code == 401)
                                Auth.setToken(null);
                        }
                    });
                    // Returning here avoids drawing any widget before the user, and so the guest
                    // flag, is known.
                    return;
                } else {
                    isGuest = Users.user.is_guest;
                }
            }

            Log.i(TAG, "onUpdate: isGuest:" + isGuest);
            Log.i(TAG, "onUpdate: currentToken:" + (Auth.getCurrentToken() != null));

            // Per widget: notAuth uses filter 9804, a guest uses 9805, and any other user uses
            // updateAppWidget; a NoClassDefFoundError for one widget is caught so the rest still
            // update.
            for (int appWidgetId : systemAppWidgetIds) {
                try {
                    if (notAuth) {
                        Log.i(TAG, "updateAppWidgetGuest");
                        updateAppWidgetPublic(context, appWidgetManager, appWidgetId, FILTER_NEW_ID);
                    } else {
                        Log.i(TAG, "updateAppWidgetWork guest:" + isGuest);
                        if (isGuest) {
                            updateAppWidgetPublic(context, appWidgetManager, appWidgetId, FILTER_GUEST_ID);
                        } else {
                            updateAppWidget(context, appWidgetManager, appWidgetId);
                        }
                    }
                } catch (NoClassDefFoundError e) {
                    e.printStackTrace();
                }
            }
        } catch (NoSuchMethodError |
                NoSuchFieldError |
                ClassCircularityError e) {
            e.printStackTrace();
        }
    }

    /**
     * Оставляет первую запись и 4 случайные из остальных
     * @param filter - группа промо баннеров
     */
    private void prepareFilter(Filter filter) {
        // Arrays of five or more banners become the first banner plus four random picks from the
        // rest; four or fewer are left unchanged.
        if (filter.promo_standarts == null || filter.promo_standarts.length == 0)
            return;
        if (filter.promo_standarts.length > 4) {
            final List<Filter.promoStandart> newList = new ArrayList<>();
            // Первый рекомендация ТВ
            newList.add(filter.promo_standarts[0]);

            int i = 0;
            while (i < 4) {
                // Draws indices 1 to length-1, so the first banner is never drawn; e.g. with 10
                // banners, indices 1 to 9 are drawn.
                int idx = new Random().nextInt(filter.promo_standarts.length - 1) + 1;
                final Filter.promoStandart ps = filter.promo_standarts[idx];
                // A drawn slot is set to null after use, so drawing it again retries without
                // counting, and no banner is picked twice.
                if (ps == null)
                    continue;
                try {
                    // The picked banner is cloned before the source array is changed; if cloning
                    // fails, the pick still counts, leaving fewer than four.
                    Filter.promoStandart p = (Filter.promoStandart) ps.clone();
                    newList.add(p);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                filter.promo_standarts[idx] = null;
                i += 1;
            }
            filter.promo_standarts = newList.toArray(new Filter.promoStandart[0]);
        }
    }

    /**
     * Обновляет виджет для неавторизовпнного абонента или гостя
     * @param context - Контекст
     * @param appWidgetManager - Менеджер задачи на обновление
     * @param appWidgetId - ИД виджета
     */
    private void updateAppWidgetPublic(final Context context,
                                       final AppWidgetManager appWidgetManager,
                                       final int appWidgetId,
                                       long filterId) {
        // Same layout as updateAppWidget, but promo is always shown and the debt block hidden, and
        // the caller chooses the filter id.
        final RemoteViews rViews = new RemoteViews(context.getPackageName(), R.layout.a24h_widget);
        Log.i(TAG, "updateAppWidget - start");
        final HashMap<String, String> param = new HashMap<>();

        try {
                rViews.setViewVisibility(R.id.wild_red_banner, View.GONE);
                rViews.setViewVisibility(R.id.promo, View.VISIBLE);
                rViews.setViewVisibility(R.id.debt, View.GONE);
                Log.i(TAG, "updateAppWidgetPublic: " + filterId);
                param.put("mac", Device.getMac());
                // The widget is updated once, in onLoad, after prepareFilter trims the banners; a
                // load error is only logged and the widget stays as it was.
                Filter.public_load(filterId, param, new Filter.LoaderOn() {
                    @Override
                    public void onLoad(final Filter filter) {
                        try {
                            prepareFilter(filter);
                            showFilter(filter, rViews, context, appWidgetManager, appWidgetId);
                            if (appWidgetManager != null)
                                appWidgetManager.updateAppWidget(appWidgetId, rViews);
                        } catch (NoClassDefFoundError | RuntimeException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int i, Message message) {
                        Log.i(TAG, "updateAppWidgetPublic - onError");
                    }
                });
        } catch (NoSuchMethodError | ClassCircularityError | IllegalAccessError e) {
            e.printStackTrace();
        }
    }

    /**
     * No setup or cleanup is done when the first widget is added or the last one removed.
     */
    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }
}
