package com.talmenex.jeeran;

import com.google.gson.JsonElement;

import java.io.Serializable;

/**
 * A user as listed under a place (friend_hearts, hearted_by) or among followers. The reply keys
 * are id, name, avatar and review_id (the user's review of the place, 0 when none); user_id and
 * img are accepted for id and avatar.
 */
public class UserModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    public String avatar;
    public int review_id;
    /** The place the user was listed for, 0 when the list is not about a place. */
    public int place_id;

    public static UserModel newFromJson(JsonElement json) {
        UserModel user = new UserModel();
        user.id = JUtils.jsonOptInt(json, "id", JUtils.jsonOptInt(json, "user_id", 0));
        user.name = JUtils.jsonLocalOptString(json, "name");
        String avatar = JUtils.jsonOptString(json, "avatar");
        user.avatar = avatar.length() > 0 ? avatar : JUtils.jsonOptString(json, "img", null);
        user.review_id = JUtils.jsonOptInt(json, "review_id", 0);
        return user;
    }

    public static UserModel newFromJson(JsonElement json, int placeId) {
        UserModel user = newFromJson(json);
        user.place_id = placeId;
        return user;
    }
}
