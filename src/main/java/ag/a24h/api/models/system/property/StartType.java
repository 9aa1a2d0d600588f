package ag.a24h.api.models.system.property;

/**
 * Outcome of a playback start: started, already playing, needs a purchase, an advert comes first,
 * age checks, guest or authorization failures, a blackout hour (blackOur), or a playback error.
 */
public enum StartType {
    ok,
    already,
    access,
    ad,
    age,
    age_schedule,
    guest,
    auth_error,
    blackOur,
    error
}
