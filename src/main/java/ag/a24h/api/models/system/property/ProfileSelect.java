package ag.a24h.api.models.system.property;

import ag.a24h.api.Profiles;
import ag.common.data.DataObject;

/**
 * Tile of the profile choice: a profile type with its name and icon; ids -1 and -2 are the
 * add and select tiles.
 */
public class ProfileSelect extends DataObject {

    public final Profiles.Profile profile;

    public final String name;

    public final String icon;

    private final boolean select;

    public ProfileSelect(Profiles.Profile profile, String name, String icon, boolean select) {
        this.profile = profile;
        this.name = name;
        this.icon = icon;
        this.select = select;
    }

    @Override
    public long getId() {
        return profile == null ? 0 : profile.id;
    }

    public boolean isSelect() {
        return select;
    }
}
