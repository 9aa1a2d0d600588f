package ag.a24h.Managers;

/**
 * Common base of the app-wide managers (deep links, updates). They hold their state in static
 * fields and work on the activity they are given.
 */
public abstract class Manager {
}
