package ag.a24h.common;

/**
 * Contract for screens, frames and views that take focus, receive forwarded key events and accept
 * named calls from the event bus. It is the older ag.a24h.tools.Common under the package name the
 * newer classes use, so a class implementing either one can be registered with an EventsHandler
 * and can own a FrameBaseLayout.
 */
public interface Common extends ag.a24h.tools.Common {
}
