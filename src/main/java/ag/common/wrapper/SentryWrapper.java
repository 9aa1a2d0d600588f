/*
 * Initialises the Sentry SDK once per process and offers static helpers for tags, breadcrumbs, the
 * user, exceptions and messages. Every helper calls init() first and does nothing when it returns
 * false, so a failed initialisation quietly turns reporting off. The init flag and setInit come
 * from Wrapper.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;

import android.content.res.Resources;
import android.util.Log;

import org.jetbrains.annotations.NotNull;

import io.sentry.Breadcrumb;
import io.sentry.SamplingContext;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.protocol.User;

import java.util.Map;

public class SentryWrapper extends Wrapper{

	private static final String TAG = SentryWrapper.class.getSimpleName();

    /**
     * Sentry is configured only when the context has resources. Success sets the shared flag
     * through setInit, while any listed runtime or linkage error is printed and leaves the flag
     * false, so the next call tries again.
     */
    public static boolean init() {

        if(!init){

        Log.i(TAG, "init");
            try {
                if(null!= WinTools.getContext().getResources()) {
                    Sentry.init(new Sentry.OptionsConfiguration<SentryOptions>() {
                        @Override
                        public void configure(SentryOptions options) {

                            Log.i(TAG, "Sentry.init");
                            // Traces are sampled at 100%; the sampler below also returns 1.0 every
                            // time and only logs any custom tracesSampleRate, so that value does
                            // not change sampling.
                            options.setTracesSampleRate(1.0);
                            options.setDsn(WinTools.getContext().getString(R.string.sentry_dns));

                            options.setTracesSampler(new SentryOptions.TracesSamplerCallback() {
                                @Override
                                public Double sample(@NotNull SamplingContext samplingContext) {
                                    Log.i(TAG, "options.setTracesSampler");
                                    if (null != samplingContext.getCustomSamplingContext()) {

                                        Log.i(TAG, "SentryOptions: " + samplingContext.getCustomSamplingContext().get("tracesSampleRate"));
                                    }
                                    return (double) 1;
                                }
                            });
                            options.setDsn(WinTools.getContext().getString(R.string.sentry_dns));

                        }
                    });
                    setInit(true);
                }
            }catch (NullPointerException|ClassCircularityError|NoSuchFieldError|NoSuchMethodError|ArrayIndexOutOfBoundsException|
                    Resources.NotFoundException |
                    NoClassDefFoundError sentryError) { sentryError.printStackTrace();
        }}
		return init;
	}

     /**
      * Runs on a new thread so reading device serials and resources stays off the caller's thread;
      * the serial becomes both a breadcrumb and the Sentry user id.
      */
     public static void property() {

         if (init()) {
             new Thread(() -> {
                 try {
                     String m = Vendor.getSerials();

                     Sentry.setTag("app", WinTools.getContext().getString(R.string.app_id));
                     Sentry.setTag("version", "" + WinTools.getContext().getResources().getInteger(R.integer.ver));
                     Sentry.setTag("full_version", WinTools.getContext().getResources().getString(R.string.versionName));
                     Sentry.addBreadcrumb("app:" + WinTools.getContext().getString(R.string.app_id));

                     Sentry.addBreadcrumb("device_serials: " + m);
                     final User user = new User();
                     user.setId(m);
                     Sentry.setUser(user);
                     Log.i(TAG, "Sentry: " + m);
                 } catch (NullPointerException | NoSuchMethodError | NoSuchFieldError | NoClassDefFoundError sentryError) {
                     sentryError.printStackTrace();
                 }catch (RuntimeException e) {e.printStackTrace();}
             }).start();
         }
     }

	public static void recordBreadcrumb(@NotNull String breadcrumb) {
		if(init()) {
            try {
                Sentry.addBreadcrumb(breadcrumb);
            } catch (NoSuchMethodError sentryError) {
                sentryError.printStackTrace();
            }
        }
	}

	/**
	 * Copies each map entry into the data of one Breadcrumb, so the whole map is sent as a single
	 * breadcrumb rather than one per entry.
	 */
	public static void recordBreadcrumb(@NotNull Map<String, String> breadcrumb) {

            if (init()) {
				 try {
             Breadcrumb fromMap = new Breadcrumb();
             for ( Map.Entry<String, String> entry: breadcrumb.entrySet())
                 fromMap.setData(entry.getKey(),  entry.getValue());
            Sentry.addBreadcrumb(fromMap);

				} catch (NoSuchMethodError|NoSuchFieldError sentryError) {
					sentryError.printStackTrace();
				}
			}
	}

	public static void addTag(@NotNull String key,@NotNull String val) {

		if(init()) Sentry.setTag(key, val);
	}

	/**
	 * Also logs the exception locally before sending it to Sentry.
	 */
	public static void capture(@NotNull Throwable exception) {

		if(init()) {
			Log.i(TAG, "capture: ", exception);
			Sentry.captureException(exception);
		}

	}
	public static void message(@NotNull String message,@NotNull SentryLevel level) {

		if(init()) {
            Sentry.captureMessage(message, level);
		}

	}

    /**
     * Email and IP address are added only when Users.user and Users.network are set; otherwise the
     * user carries only the serial as its id.
     */
    public static void initUser(String serial) {
		if (init()) {
		final User user = new User();
    		user.setId(serial);
    		if(null != Users.user) {
    			user.setEmail(Users.user.email);
	    	}
	    	if(null!=Users.network)
    			user.setIpAddress(Users.network.remote);
	    	Sentry.setUser(user);
    	}
	}
}
