package ag.common.data;

import android.net.TrafficStats;
import android.os.Process;
import android.os.SystemClock;

import java.util.Locale;

/**
 * Network use of the app for the playback info overlay: bytes received and sent since start, and
 * the receive rate since the previous call.
 */
public class HTTPStat {
    private static long lastRx = -1;
    private static long lastTime = 0;

    /**
     * One line such as "net: rx 12.3 MB, tx 0.4 MB, 2.10 Mbit/s"; "net: n/a" where the platform
     * does not count per-app traffic.
     */
    public static String show() {
        int uid = Process.myUid();
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED)
            return "net: n/a";
        long now = SystemClock.elapsedRealtime();
        String rate = "";
        if (lastRx >= 0 && now > lastTime)
            rate = String.format(Locale.US, ", %.2f Mbit/s", (rx - lastRx) * 8 / 1000.0 / (now - lastTime));
        lastRx = rx;
        lastTime = now;
        return String.format(Locale.US, "net: rx %.1f MB, tx %.1f MB", rx / 1048576.0, tx / 1048576.0) + rate;
    }
}
