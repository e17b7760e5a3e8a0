/*
 * Holds one place's details, filled either from a search result entry or from a full place
 * response, and looked up by id in App.appDB. Both loaders keep the current fields when the
 * incoming id matches the current one and call clear() otherwise, so a search load followed by a
 * full load of the same place merges into one object. Only loadFromPlaceJson sets is_fully_loaded.
 * The getters choose the Arabic or English field by App.lang. toString/fromString round-trip the
 * whole object through Gson, while Java serialization writes featuredReview as JSON text through
 * writeObject/readObject.
 */
package com.talmenex.jeeran;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class PlaceModel  implements Serializable {

    private static final long serialVersionUID = 1104655688148324323L;

    /**
     * FROM_SEARCH selects loadFromSearch in the two-argument constructor; any other value,
     * FROM_PLACE included, selects loadFromPlaceJson.
     */
    public static final int FROM_SEARCH=1;
    public static final int FROM_PLACE=2;

    /**
     * clear() sets this to -1, and both loaders treat any id <= 0 as "no place loaded yet", so
     * they always clear before the first load.
     */
    public int id;
    /**
     * Set true only as the last step of loadFromPlaceJson; a search load alone leaves it false.
     */
    public boolean is_fully_loaded=false;
    public boolean is_hearted;
    public boolean premium;
    public boolean is_reviewed;
    /**
     * A flat object with the keys id, pretty_name, user_img, user_id, body, rating, stat_votes,
     * stat_comments and ctime, built by either loader from differently shaped source JSON.
     */
    JsonObject featuredReview;
    /**
     * Entries are partial places carrying only summary fields; their is_fully_loaded stays false.
     */
    ArrayList<PlaceModel> relatedPlaces;
    public String logo;
    public String category_ar;
    public String category_en;
    /**
     * When non-empty, these lists take precedence over category_ar/category_en in getCategory.
     */
    ArrayList<String> subcats_ar;
    ArrayList<String> subcats_en;
    public String name_ar;
    public String name_en;
    public String  class_ar;
    public String  class_en;
    public String short_name;
    public String region_ar;
    public String region_en;
    public int region_id;
    public String directions_ar;
    public String directions_en;
    public boolean got_map;
    public double lat;
    public double lon;
    public boolean has_features=false;
    public double rating;
    public int stat_photos;
    /**
     * Capped at 4 by both loaders, e.g. 6 becomes 4; the full load also truncates a float, so 2.7
     * becomes 2.
     */
    public int stat_avg_price;
    public int stat_hearts;
    public int stat_reviews;
    public int class_id;
    public String placeOpeningStatus;
    ArrayList<PhotoModel> photos;
    ArrayList<UserModel> friendHearts;
    ArrayList<UserModel> heartedBy;
    ArrayList<String> phones;
    /**
     * Created at declaration and only ever emptied, never set to null, so clear() and
     * loadFromPlaceJson call features.clear() without a null check.
     */
    ArrayList<Feature> features = new ArrayList<Feature>();
    /**
     * created_at comes from the full response (-1 if absent); fetched_at is Unix seconds at the
     * last full load. clear() resets neither.
     */
    public int created_at=0;
    public int fetched_at=0;

    public PlaceModel() {
        clear();
    }

    public PlaceModel(int source, JsonObject jo) {
        clear();
        if (source ==FROM_SEARCH) {
            loadFromSearch(jo);
        } else {
            loadFromPlaceJson(jo);
        }
    }

    ///////// DB Stuff

    public static PlaceModel fromAppDb(int id) {
        return App.appDB.places.get(id);
    }

    /**
     * Resets ids, flags and localized region/category/direction strings to "", and lists to null.
     * Names, logo, class, coordinates, stats, rating and timestamps are left as they were until a
     * loader overwrites them.
     */
    public void clear() {
        id=-1;
        is_fully_loaded=false;
        is_hearted=false;
        premium=false;
        is_reviewed=false;
        featuredReview=null;
        relatedPlaces=null;
        region_ar="";
        region_en="";
        category_ar="";
        category_en="";
        directions_ar="";
        directions_en="";
        phones=null;
        subcats_en=null;
        subcats_ar=null;
        photos=null;
        heartedBy=null;
        friendHearts=null;
        got_map=false;
        features.clear();
    }

    public void loadFromSearch(JsonObject jo) {
        int new_id = jo.get("id").getAsInt();
        // Reloading the same id keeps fields this loader does not set, e.g. a place 42 fully
        // loaded and then loaded from search as 42 keeps heartedBy and subcats; loading 42 into an
        // object holding 7 clears first.
        if (id <= 0 || id!=new_id) {
            clear();
        }
        id = new_id;
        // id, cat_id and rating are read directly, so a response missing any of them throws a
        // NullPointerException instead of falling back to a default.
        class_id= jo.get("cat_id").getAsInt();
        logo=JUtils.jsonOptString(jo, "img");
        name_ar=JUtils.jsonOptString(jo, "title_ar");
        name_en=JUtils.jsonOptString(jo, "title_en");
        directions_ar=JUtils.jsonOptString(jo, "directions_ar");
        directions_en=JUtils.jsonOptString(jo, "directions_en");
        region_ar=JUtils.jsonOptString(jo, "region_ar");
        region_en=JUtils.jsonOptString(jo, "region_en");
        class_ar=JUtils.jsonOptString(jo,"cat_ar");
        class_en=JUtils.jsonOptString(jo,"cat_en");
        category_ar=JUtils.jsonOptString(jo,"subcat_ar");
        category_en=JUtils.jsonOptString(jo,"subcat_en");
        stat_reviews=JUtils.jsonOptInt(jo, "reviews_n", 0);
        stat_hearts=JUtils.jsonOptInt(jo, "stat_hearts", 0);
        stat_avg_price=Math.min(4, JUtils.jsonOptInt(jo,"avg_price",0));
        rating=jo.get("rating").getAsJsonPrimitive().getAsFloat();
        short_name=JUtils.jsonOptString(jo, "place_short_name");
        // Forced true for search results regardless of the response.
        has_features=true;
        is_hearted=false;
        // Replaced on every search load, and left empty when the entry has no phones key.
        phones= new ArrayList<String>();
        if (jo.has("phones")) {
            Iterator<JsonElement> it2 = jo.get("phones").getAsJsonArray().iterator();
            while (it2.hasNext()) {
                phones.add(it2.next().getAsString());
            }
        }
        // lat must be present and non-empty; lon is then assumed present. An empty lat string
        // gives got_map false and leaves lat/lon unchanged.
        if (jo.has("lat") && !"".equals(JUtils.jsonOptString(jo, "lat"))) {
            got_map=true;
            lat=jo.get("lat").getAsFloat();
            lon=jo.get("lon").getAsFloat();
        } else got_map=false;
        featuredReview=null;
        // Null when the key is absent. Only the first review is copied, and its rating is stored
        // as a string here.
        JsonArray reviews = jo.getAsJsonArray("reviews");
        if (reviews!=null && reviews.size()>0) {
            featuredReview = new JsonObject();
            JsonObject fr= reviews.get(0).getAsJsonObject();
            featuredReview.addProperty("id", JUtils.jsonOptInt(fr, "id", -1));
            featuredReview.addProperty("pretty_name", JUtils.jsonOptString(fr, "pretty_name"));
            featuredReview.addProperty("user_img", JUtils.jsonOptString(fr, "user_img"));
            featuredReview.addProperty("user_id", JUtils.jsonOptInt(fr, "user_id", -1));
            featuredReview.addProperty("body", JUtils.jsonOptString(fr, "body"));
            featuredReview.addProperty("rating", JUtils.jsonOptString(fr, "rating"));
            featuredReview.addProperty("stat_votes", JUtils.jsonOptString(fr, "stat_votes"));
            featuredReview.addProperty("stat_comments", JUtils.jsonOptString(fr, "stat_comments"));
            featuredReview.addProperty("ctime", JUtils.jsonOptString(fr, "ctime"));
        }
    }

    public void loadFromPlaceJson(JsonObject jdata) {
        // place_basic_info is required; the outer object carries the per-user flags and the
        // related lists.
        JsonObject jp= jdata.get("place_basic_info").getAsJsonObject();
        // A missing place_id yields -1, which fails the id > 0 test, so the next load of this
        // object always clears it.
        int new_id=JUtils.jsonOptInt(jp,"place_id",-1);
        if (id<=0 || id != new_id) {
            clear();
        }
        id=new_id;
        fetched_at = (int) (System.currentTimeMillis() / 1000L);
        short_name=JUtils.jsonOptString(jp,"short_name");
        logo=JUtils.jsonOptString(jp,"img_uri");
        name_ar=JUtils.jsonOptString(jp,"name_ar");
        name_en=JUtils.jsonOptString(jp,"name_en");
        directions_ar=JUtils.jsonOptString(jp,"direction_ar");
        directions_en=JUtils.jsonOptString(jp,"direction_en");
        region_ar=JUtils.jsonOptString(jp,"region_ar");
        region_en=JUtils.jsonOptString(jp,"region_en");
        class_ar=JUtils.jsonOptString(jp,"class_ar");
        class_en=JUtils.jsonOptString(jp,"class_en");
        placeOpeningStatus=JUtils.jsonOptString(jp,"placeOpeningStatus");
        // Emptied because the full response supplies subcats_ar/subcats_en instead.
        category_ar="";
        category_en="";
        class_id=JUtils.jsonOptInt(jp, "class_id", -1);
        region_id = JUtils.jsonOptInt(jp, "region_id", -1);
        created_at = JUtils.jsonOptInt(jp, "created_at", -1);
        stat_hearts=JUtils.jsonOptInt(jp, "stat_hearts", 0);
        stat_reviews=JUtils.jsonOptInt(jp,"stat_reviews",0);
        rating=jp.get("average_rating").getAsFloat();
        if (jp.has("avg_price")) {
            JsonElement je = jp.get("avg_price");
            // Only a primitive avg_price is read; any other shape leaves the previous value. The
            // cap is applied before the int cast, so 3.6 becomes 3.
            if (je.isJsonPrimitive() && !je.isJsonNull()) {
                stat_avg_price = (int) Math.min(4, je.getAsFloat());
            }
        }
        // Unlike the search load, got_map is not set false here when coordinates are missing, so a
        // same-id reload keeps the earlier coordinates.
        if (jp.has("lat") && jp.has("lon") && !"".equals(JUtils.jsonOptString(jp, "lat")) ) {
            lat = jp.get("lat").getAsFloat();
            lon = jp.get("lon").getAsFloat();
            got_map=true;
        }
        ArrayList<String> p=new ArrayList<String>();
        if (jp.has("phones") && jp.get("phones").isJsonArray()) {
            Iterator<JsonElement> it = jp.get("phones").getAsJsonArray().iterator();
            while (it.hasNext()) {
                JsonElement e = it.next();
                if (e.isJsonPrimitive())
                    p.add(e.getAsString());
            }
        }
        // keep previously known phones when the response has none
        if (p.size()>0 || phones==null)
            phones=p;
        subcats_ar=new ArrayList<String>();
        subcats_en=new ArrayList<String>();
        // Both keys must be present; the two arrays are read independently, so the lists can end
        // up with different lengths.
        if (jp.has("cat_ar") && jp.has("cat_en")) {
            Iterator<JsonElement> cats = jp.get("cat_ar").getAsJsonArray().iterator();
            while (cats.hasNext()) subcats_ar.add(cats.next().getAsString());
            cats =jp.get("cat_en").getAsJsonArray().iterator();
            while (cats.hasNext()) subcats_en.add(cats.next().getAsString());
        }
        // The three arrays are zipped and iteration stops at the shortest, so lengths 5, 4 and 5
        // give 4 features. feature_ar and feature_en are required whenever feature_id is present.
        if (jp.has("feature_id")) {
            features.clear();
            Iterator<JsonElement> fid = jp.get("feature_id").getAsJsonArray().iterator();
            Iterator<JsonElement> far = jp.get("feature_ar").getAsJsonArray().iterator();
            Iterator<JsonElement> fen = jp.get("feature_en").getAsJsonArray().iterator();
            while (fid.hasNext() && far.hasNext() && fen.hasNext()) {
                Feature f = new Feature();
                f.id = fid.next().getAsInt();
                f.name_ar = far.next().getAsString();
                f.name_en = fen.next().getAsString();
                features.add(f);
            }
            App.debug(" ****** features: " + jp.get("feature_id"));
        }
        // has_features, is_hearted and premium are required keys; a missing one throws.
        has_features=jp.get("has_features").getAsBoolean();
        is_hearted=jdata.get("is_hearted").getAsBoolean();
        premium=jdata.get("premium").getAsBoolean();
        // A missing my_review_id becomes -1, which reads as not reviewed.
        is_reviewed=(JUtils.jsonOptInt(jdata,"my_review_id",-1)>0);
        App.debug("review:" + jdata.get("best_review"));
        App.debug(" ## was reviewed by me " + is_reviewed);
        // An existing review, e.g. from an earlier search load of the same id, is kept;
        // best_review is only used when none is set. Its rating is stored as an int here.
        if (featuredReview==null && jdata.has("best_review")) {
            featuredReview=new JsonObject();
            JsonObject fr = jdata.get("best_review").getAsJsonObject().get("review_info").getAsJsonObject();
            JsonObject ro = jdata.get("best_review").getAsJsonObject().get("review_owner_info").getAsJsonObject();
            featuredReview.addProperty("id",JUtils.jsonOptInt(fr, "id", -1));
            featuredReview.addProperty("body", JUtils.jsonOptString(fr, "content"));
            featuredReview.addProperty("rating", JUtils.jsonOptInt(fr,"rate", 0));
            featuredReview.addProperty("stat_votes", JUtils.jsonOptString(fr, "stat_votes"));
            featuredReview.addProperty("stat_comments", JUtils.jsonOptString(fr, "stat_comments"));
            featuredReview.addProperty("ctime", JUtils.jsonOptString(fr, "created_at"));
            featuredReview.addProperty("pretty_name",JUtils.jsonOptString(ro, "name"));
            featuredReview.addProperty("user_img", JUtils.jsonOptString(ro, "img_uri"));
            featuredReview.addProperty("user_id",JUtils.jsonOptInt(ro, "user_id", -1));
        }
        // relatedPlaces, friendHearts and heartedBy are rebuilt on every full load and end up
        // empty when their key is absent. rate is required for each similar place.
        relatedPlaces= new ArrayList<PlaceModel>();
        if (jdata.has("similar_places")) {
            JsonArray similar = jdata.get("similar_places").getAsJsonArray();
            Iterator<JsonElement> it = similar.iterator();
            while (it.hasNext()) {
                JsonObject o = it.next().getAsJsonObject();
                PlaceModel p2 = new PlaceModel();
                p2.id=JUtils.jsonOptInt(o, "place_id", -1);
                p2.name_ar=JUtils.jsonOptString(o,"name_ar");
                p2.name_en=JUtils.jsonOptString(o,"name_en");
                p2.logo=JUtils.jsonOptString(o,"photo_uri");
                p2.region_ar=JUtils.jsonOptString(o,"region_ar");
                p2.region_en=JUtils.jsonOptString(o,"region_en");
                p2.category_ar=JUtils.jsonOptString(o,"category_ar");
                p2.category_en=JUtils.jsonOptString(o,"category_en");
                p2.rating=o.get("rate").getAsDouble();
                p2.stat_reviews=JUtils.jsonOptInt(o, "stat_reviews", 0);
                p2.stat_hearts=JUtils.jsonOptInt(o, "stat_hearts", 0);
                relatedPlaces.add(p2);
            }
        }
        friendHearts = new ArrayList<UserModel>();
        if (jdata.has("friend_hearts")) {
            App.debug(" ** friends " + jdata.get("friend_hearts").getAsJsonArray());
            JsonArray h = jdata.get("friend_hearts").getAsJsonArray();
            Iterator<JsonElement> i = h.iterator();
            while (i.hasNext()) {
                friendHearts.add(UserModel.newFromJson(i.next()));
            }
        }
        heartedBy = new ArrayList<UserModel>();
        if (jdata.has("hearted_by")) {
            JsonArray h = jdata.get("hearted_by").getAsJsonArray();
            App.debug(" ** hearts: " + h);
            Iterator<JsonElement> i = h.iterator();
            while (i.hasNext()) {
                // Unlike friend_hearts, each hearted_by entry is also given this place's id.
                heartedBy.add(UserModel.newFromJson(i.next(),id));
            }
        }
        // Reached only if every step above succeeded; an exception partway leaves the flag as it
        // was before the call.
        is_fully_loaded=true;
    }


    public String getName() {
        return "ar".equals(App.lang) ? name_ar:name_en;
    }

    public String getDirections() {
        return "ar".equals(App.lang) ? directions_ar:directions_en;
    }

    public String getRegion() {
        return "ar".equals(App.lang) ? region_ar:region_en;
    }

    public String getKlass() {
        return "ar".equals(App.lang) ? class_ar:class_en;
    }

    /**
     * Non-empty subcats are joined, e.g. ["Cafe","Bakery"] gives "Cafe - Bakery". Otherwise the
     * category string is used, and if that is empty, the class name.
     */
    public String getCategory() {
        ArrayList<String> src = "ar".equals(App.lang) ? subcats_ar : subcats_en;
        String cat;
        if (src!=null && src.size()>0) {
            cat = JUtils.stringJoin(" - ", src.iterator());
        } else {
            cat ="ar".equals(App.lang)? category_ar:category_en;
        }
        if (cat.length()<=0)
            cat=getKlass();
        return cat;
    }

    @Override
    public String toString() {
        // Gson writes all non-transient fields, including featuredReview and the nested lists;
        // fromString reverses this.
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }
    public static PlaceModel fromString(String m) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(m,PlaceModel.class);
    }

    // A JsonObject is not Serializable, so the featured review goes into the stream as its JSON
    // text.
    private void writeObject(ObjectOutputStream out) throws IOException {
        // featuredReview is nulled during default serialization and restored in finally, even if
        // writing fails. Its JSON text follows the default fields, so readObject must read it in
        // the same order.
        JsonObject review = featuredReview;
        featuredReview = null;
        try {
            out.defaultWriteObject();
        } finally {
            featuredReview = review;
        }
        out.writeObject(review == null ? null : review.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String review = (String) in.readObject();
        featuredReview = review == null ? null : new JsonParser().parse(review).getAsJsonObject();
    }

    /**
     * One feature built by zipping the feature_id, feature_ar and feature_en arrays.
     */
    public static class Feature implements Serializable {
        int id;
        String name_ar;
        String name_en;
    }
}
