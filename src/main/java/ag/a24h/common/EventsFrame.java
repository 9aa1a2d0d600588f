/*
 * Operations an events frame offers: showing products, filters and videos, playing a channel, and
 * starting activities for results.
 */
package ag.a24h.common;

import ag.a24h.api.models.Channel;

import android.content.Context;
import android.content.Intent;

public interface EventsFrame {
    void showProduct( final int product);
    void playChannel(Channel channel, long pid);
    void showFilter( final long id);
    void showVideo( final long id);

    Context getContext();
    void startActivityForResult( Intent intent, int idx);
}
