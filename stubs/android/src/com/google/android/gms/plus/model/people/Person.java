// Stand-in for the Google+ Person: id, name and image of a person; no language, birthday or gender is known (getGender gives 2, which the app leaves out).
package com.google.android.gms.plus.model.people;

public class Person {
    private final String id, displayName;
    private final Image image;

    public Person(String id, String displayName, String imageUrl) {
        this.id = id;
        this.displayName = displayName;
        this.image = imageUrl == null ? null : new Image(imageUrl);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLanguage() {
        return null;
    }

    public String getBirthday() {
        return null;
    }

    public int getGender() {
        return 2;
    }

    public Image getImage() {
        return image;
    }

    public static final class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
