package ag.a24h.api.models.system;

import ag.a24h.api.models.system.property.StartType;

/**
 * Callback that receives the outcome of a playback start.
 */
public interface Start {
    void result(StartType startType);
}
