/*
 * Login screen that adds launch-time work on top of Login2Activity. onCreate logs the channel
 * providers, sends banner and deep-link metrics taken from the launch intent, and then registers
 * MainActivity with ActivityManager. initPartners applies a demo partner and then replaces it
 * according to the network provider and the device vendor. The splash overrides fade in the logo.
 * auth starts a background provider fix for WildRed devices on provider 1 before it hands over to
 * the parent's auth.
 */
package ag.tv.a24h;

import ag.a24h.Login2Activity;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.api.Message;
import ag.a24h.api.Partner;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Period;
import ag.common.tools.Vendor;
import ag.common.wrapper.FixProviderWrapper;
import ag.counters.Metrics;
import ag.system.ActivityManager;
import ag.tv.a24h.service.AboxTvChannelsContract;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;

public class LoginActivity extends Login2Activity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "LoginActivity: " + getIntent().getAction());

        new AboxTvChannelsContract();

        // Only logged, for diagnostics; the list is not used further.
        ArrayList<AboxTvChannelsContract.Provider> partner = AboxTvChannelsContract.getProviders(getBaseContext());
        Log.i(TAG, "partner: " + partner.size());
        for (AboxTvChannelsContract.Provider p : partner) {
            Log.i(TAG, "partner name: " + p.getName());
        }

        try {
            // Because any non-null action passes the middle test, this block runs whenever the
            // intent has both an action and a data string.
            if ((Intent.ACTION_VIEW.equals(getIntent().getAction()) ||
                    getIntent().getAction() != null ||
                    Intent.ACTION_MAIN.equals(getIntent().getAction())) &&
                    getIntent().getDataString() != null) {
                // banner start metrics
                String bunner_promo_id = getIntent().getStringExtra("banner_promo_id");
                if (bunner_promo_id != null) {
                    Metrics.page("widget", 1000L);
                    // A non-numeric promo id throws NumberFormatException, which is caught below
                    // and skips the rest of this block.
                    Metrics.event("banner_start", Long.parseLong(bunner_promo_id));
                }
                // 0 is the default when the extra is missing, so it means no settings banner.
                int banner_settings_start_id = getIntent().getIntExtra("banner_settings_start", 0);
                if (banner_settings_start_id != 0) {
                    Metrics.page("widget", 1000L);
                    Metrics.event("banner_settings_start", banner_settings_start_id);
                }

                //если это не запуск приложения и не подготовка к запуску плейера то нужно отправить метрику
                if (!Intent.ACTION_VIEW.equals(getIntent().getAction()) && !Intent.ACTION_MAIN.equals(getIntent().getAction())) {
                    long id = getDeepId();
                    // The event name is built from the lowercased action, e.g. "ag.tv.PLAY"
                    // becomes "deep_action_ag.tv.play".
                    String action = getIntent().getAction().toLowerCase();
                    Metrics.event("deep_action_" + action, id);
                }

            }

        } catch (RuntimeException e) {
            // Metric failures are printed only, so the screen still opens.
            e.printStackTrace();
        }
        // Runs even when the metrics block threw.
        ActivityManager.setMainActivity(MainActivity.class);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void printVideoCodecs() {
        int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

            if (!info.isEncoder()) {
                String[] types = info.getSupportedTypes();
                for (String type : types) {
                    if (type.toLowerCase().contains("video")) {
                        MediaCodecInfo.VideoCapabilities vc = info.getCapabilitiesForType(type).getVideoCapabilities();

                        Log.i(TAG, "Codec Name: " + info.getName() + "\tVideo Type: " + type + " size: " + vc.getSupportedWidths() + "x" + vc.getSupportedHeights());
                    }
                }
            }
        }
    }

    @Override
    protected void initPartners() {
        // Partner choices below are applied in this order: demo default, network provider,
        // WildRed, Xiaomi, Sony; a later match sets the active partner again.
        super.initPartners();

        // в любом случае ставим демо
        Partner.setActivePartner(new Partner(Partner.PartnersType.unknown.index(), "unknown", new Period(7, 0, 0)));
        if (Users.network != null && Users.network.provider != null) {
            if (Users.network.provider.id == 1) {
                // демо
                Partner.setActivePartner(new Partner(Partner.PartnersType.unknown.index(), "unknown", new Period(7, 0, 0)));
            } else {
                // Any provider other than 1 takes its period from the network's promo_days.
                Partner.setActivePartner(new Partner(Partner.PartnersType.unknown.index(), "unknown", new Period(Users.network.promo_days, 0, 0)));
            }
        }

        // нужно определить тип дистрибутив
        if (Vendor.isWildRed()) {
            Partner.setActivePartner(new Partner(Partner.PartnersType.wildred.index(), "wildred", new Period(30, 0, 0)));
        }

        // isXiaomi returns a level: 3 gives Period(0, 2, 0), 1 or 2 give Period(0, 1, 0), and any
        // other value leaves the partner as it is.
        switch (Vendor.isXiaomi()) {
            case 3:
                Partner.setActivePartner(new Partner(Partner.PartnersType.xiaomi.index(), "xiaomi", new Period(0, 2, 0)));
                break;
            case 2:
            case 1:
                Partner.setActivePartner(new Partner(Partner.PartnersType.xiaomi.index(), "xiaomi", new Period(0, 1, 0)));
                break;
        }
        if (Vendor.isSony()) {
            Partner.setActivePartner(new Partner(Partner.PartnersType.sony.index(), "sony", new Period(0, 1, 0)));
        }
    }

    @Override
    protected void showSplash() {
        super.showSplash();
        View v = findViewById(R.id.logomain);
        // The full splash fades the logo in over 1500 ms; the quick variant below takes 500 ms.
        v.animate().alpha(1f).setDuration(1500).start();
    }

    @Override
    protected void showSplashQuick() {
        super.showSplashQuick();
        View v = findViewById(R.id.logomain);
        v.animate().alpha(1f).setDuration(500).start();
    }

    @Override
    protected void auth() {
        // возможно это устройство от widred?
        if (Users.network != null && Users.network.provider != null && Users.network.provider.id == 1 && Vendor.isWildRed()) {
            try {
                // The provider fix and network reload run off the UI thread; the loaded network
                // replaces Users.network and showSupport is posted back to the UI thread, and load
                // errors are ignored.
                Thread t = new Thread(() -> {
                    FixProviderWrapper.setFixProvider("wildred");

                    Users.network(new Users.NetworkLoad() {
                        @Override
                        public void onLoad(Users.Network network) {
                            Users.network = network;
                            runOnUiThread(() -> showSupport(network));
                        }

                        @Override
                        public void onError(int id, Message error) {

                        }
                    });
                });
                t.start();
            } catch (OutOfMemoryError ignored) {
                ignored.printStackTrace();
            }
        }

        // Called straight away without waiting for the thread, so the parent's auth and the
        // network reload run at the same time.
        super.auth();
    }
}
