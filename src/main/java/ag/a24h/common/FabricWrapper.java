/*
 * Reports ratings and sign-up or login events to Crashlytics Answers, catching any exception from
 * the reporting calls. Channel and video ratings are logged with a fixed value of 5. A program
 * rating of 1 is turned into four delayed marks instead. Each mark logs its rating only if the
 * same guide entry is still current when its delay ends.
 */
package ag.a24h.common;

import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.tools.DataMain;

import android.os.Handler;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.RatingEvent;
import com.crashlytics.android.answers.SignUpEvent;

import io.fabric.sdk.android.services.common.Crash;

public class FabricWrapper {

    private static void rating(final String name, final String type, final String id) {
        rating(name, type, id, 5);
    }

    /**
     * The content id joins type and id, for example "channel_42". A failure is printed and also
     * reported to Answers as a FatalException.
     */
    private static void rating(final String name, final String type, final String id, final int value) {
        try {
            final RatingEvent ratingEvent = new RatingEvent()
                    .putRating(value)    // текущий рейтинг
                    .putContentName(name) // Имя передачи
                    .putContentType(type)
                    .putContentId(type + "_" + id);

            Answers.getInstance().logRating(ratingEvent);

        } catch (Exception e) {
            e.printStackTrace();
            Answers.getInstance().onException( new Crash.FatalException( e.getMessage()));
        }
    }

    /**
     * Value 1 schedules marks at a half, a third, a quarter and a fifth of the duration in
     * seconds. For 3600 that is 10 at 1800 s, 5 at 1200 s, 3 at 900 s and 2 at 720 s. The division
     * is whole-number, so a duration of 7 gives delays of 3, 2, 1 and 1. Any other value is logged
     * directly, and nothing happens without a program.
     */
    public static void ratingProgram(final Schedule channel_guide, int value) {
        if (channel_guide.program != null) {
            if (value == 1) {
                long time = channel_guide.duration;
                mark(channel_guide, Math.round(time / 2), 10);
                mark(channel_guide, Math.round(time / 3), 5);
                mark(channel_guide, Math.round(time / 4), 3);
                mark(channel_guide, Math.round(time / 5), 2);
            } else {
                FabricWrapper.rating(channel_guide.program.name, "program", String.valueOf(channel_guide.program.id), value);
            }
        }
    }

    /**
     * The ids are compared when the delay ends, not when it is scheduled, so switching programs
     * before then drops the mark. The Handler uses the calling thread's looper.
     */
    private static void mark(final Schedule channel_guide, final int sec, final int mark) {
        new Handler().postDelayed(() -> {
            final DataMain dataMain = DataMain.instance();
            final Schedule item = dataMain.getGuide();
            if (item != null && item.id.equals(channel_guide.id)) {
                ratingProgram(channel_guide, mark);
            }
        }, sec * 1000);
    }

    public static void ratingChannel(final Channel channel) {
        rating(channel.name, "channel", String.valueOf(channel.id));
    }

    public static void ratingVideo(final Video video) {
        rating(video.name, "video", String.valueOf(video.id));
    }

    /**
     * Register selects a sign-up event, otherwise a login event.
     */
    public static void auth( boolean register, boolean success, String method) {
        if (register)
            signUpEvent( success, method);
        else logLogin( success, method);
    }

    /**
     * Failures are only printed here, while logLogin also reports them to Answers.
     */
    private static void signUpEvent( boolean success, String method) {
        try {
            Answers.getInstance().logSignUp(new SignUpEvent().putMethod(method).putSuccess(success));
        } catch ( Exception e) {
            e.printStackTrace();
        }
    }

    private static void logLogin( boolean success, String method) {
        try {
            Answers.getInstance().logLogin(new LoginEvent().putMethod(method).putSuccess(success));
        } catch ( Exception e) {
            e.printStackTrace();
            Answers.getInstance().onException( new Crash.FatalException( e.getMessage()));
        }
    }
}
