/*
 * A menu entry model that holds an id and a name through Name, plus either a drawable icon or a
 * DataObject content payload, which Gson maps from "icon" and "content". The nested MenuType enum
 * maps numeric ids to menu kinds, and metrics() turns this entry's id into a metrics label through
 * that enum. The no-argument constructor builds a placeholder with id 0 that is flagged empty.
 */
package ag.a24h._leanback.models;

import ag.a24h.api.models.system.Name;
import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class IconMenu extends Name {

    public String metrics() {
        // The id is resolved through MenuType, so an unknown id falls back to none and gives
        // "none"; for example, id 2060 resolves to fav and gives "favorite".
        return MenuType.getValue(getId()).metrics();
    }

    @SerializedName("icon")
    public int icon;

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public boolean empty = false;

    public IconMenu(long id, String name, int icon) {
        super(id, name);
        this.icon = icon;
    }

    public IconMenu(long id, String name, DataObject params) {
        super(id, name);
        this.content = params;
    }

    @SerializedName("content")
    public DataObject content;

    public IconMenu() {
        super(0, null);
        empty = true;
    }

    public enum MenuType {
        none(1),
        library(1000),
        schedule(2000),
        seasons(2020),
        actors(2030),
        trailer(2040),
        same(2050),
        fav(2060),
        pay(2070),
        description(2080),
        season(5010),
        episode(5020),
        info(5030);
        private final int id;
        MenuType(int id_) {
            id = id_;
        }
        public int index() {
            return id;
        }
        public boolean Compare(int id_) {
            return id == id_;
        }
        /**
         * This is a linear scan over the constants, and the long id is narrowed to int before
         * comparing; an id that matches no constant returns none.
         */
        public static MenuType getValue(long id) {
            for (MenuType item : values())
                if (item.Compare((int)id))
                    return item;
            return none;
        }
        /**
         * library and schedule both report "play", and fav and same are renamed; every other
         * constant reports its own name, so trailer gives "trailer".
         */
        public String metrics() {
            switch (this) {
                case library:
                case schedule:
                    return "play";
                case fav:
                    return "favorite";
                case same:
                    return "similar";
                case seasons:
                    return "seasons";
                default:
                    return this.name();
            }
        }
    }
}
