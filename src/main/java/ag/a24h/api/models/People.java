/*
 * Models a credit of a content: a role and the person who had it, with the person's name and
 * images, as parsed from JSON.
 */
package ag.a24h.api.models;

import ag.a24h.api.models.system.Image;
import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * A person in the credits of a content, with the role they had.
 */
public class People extends DataObject {

    @SerializedName("id")
    public long id;

    @SerializedName("role")
    public String role;

    @SerializedName("person")
    public Person person;

    @Override
    public long getId() {
        return id;
    }

    /**
     * The person behind a credit; its id is the person's own, separate from the id of the credit
     * entry.
     */
    public static class Person extends DataObject {
        @SerializedName("id")
        public long id;

        @SerializedName("name")
        public String name;

        @SerializedName("images")
        public Image[] images;

        @Override
        public long getId() {
            return id;
        }
    }
}
