/*
 * Adding and removing named frames, and sending an event, code and object to them.
 */
package ag.a24h.common;

import ag.common.models.JObject;

public interface EventsHandler {
    void addFrame(final String name, final Common frame);
    void deleteFrame( final String name);
    void callMain(final String event, final long code, final JObject obj);
}
