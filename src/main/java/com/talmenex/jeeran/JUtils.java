/*
 * Static helpers used across the app. They read Gson fields leniently and return a fallback
 * whenever a field is absent or has the wrong type. They format text as snippets, distances,
 * relative times, :token templates and anchor links turned into spans. They call methods by name
 * through reflection, and they wire adapters: key/value maps, ViewPager tabs backed by
 * GenericPagerAdapter, and list adapters whose item clicks reach a JsonFragment. None of the
 * helpers share mutable state, apart from the two precompiled patterns.
 */
package com.talmenex.jeeran;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JUtils {
    /**
     * Matches a colon followed by word characters; group 1 is the token name that template looks
     * up.
     */
    public static Pattern tokenRegex = Pattern.compile(":(\\w+)");
    /**
     * Matches only anchors written exactly as <a href="..."> with double quotes and no other
     * attributes; group 1 is the href and group 2 the link text.
     */
    public static Pattern linkRegex = Pattern.compile("<a href=\"([^\">]*)\">([^<]*)</a>");

    /**
     * Returns fallback unless json is an object whose key holds an int-convertible primitive: the
     * number 3.7 gives 3, while the string "3.7", the string "abc", JSON null and nested objects
     * all give fallback.
     */
    public static
    int jsonOptInt(JsonElement json, String key, int fallback) {
        if ((json != null) && json.isJsonObject()) {
            JsonObject o = json.getAsJsonObject();
            if (o.has(key)) {
                JsonElement e = o.get(key);
                if (e.isJsonPrimitive()) {
                    try {
                        fallback = e.getAsInt();
                    } catch (NumberFormatException ex) {
                    }
                }
            }
        }
        return fallback;
    }

    /**
     * Cuts s to length characters, then back to its last space, and appends an ellipsis. For
     * example, "hello world foo" with length 8 becomes "hello wo" and then "hello…". With no space
     * after index 0, the hard cut keeps its ellipsis. A length of 0 or less means 200, strings
     * that fit come back unchanged, and a null s throws.
     */
    public static
    String snippet(String s, int length) {
        if (length <= 0) {
            length = 200;
        }
        if (s.length() > length) {
            s = s.substring(0, length);
            int off = s.lastIndexOf(" ");
            if (off <= 0) {
                s += "\u2026";
            } else {
                s = s.substring(0, off) + "\u2026";
            }
        }
        return s;
    }

    public static
    String snippet(String s) {
        return snippet(s, -1);
    }

    public static
    String jsonOptString(JsonElement json, String key) {
        return jsonOptString(json, key, "");
    }

    /**
     * Numbers and booleans come back in string form; a missing key, JSON null, an object or an
     * array yields fallback.
     */
    public static
    String jsonOptString(JsonElement json, String key, String fallback) {
        if ((json != null) && json.isJsonObject()) {
            JsonObject o = json.getAsJsonObject();
            if (o.has(key)) {
                JsonElement e = o.get(key);
                if (!e.isJsonNull()) {
                    if (e.isJsonPrimitive()) {
                        fallback = e.getAsString();
                    }
                }
            }
        }
        return fallback;
    }

    public static
    String jsonLocalOptString(JsonElement json, String key) {
        return jsonLocalOptString(json, key, "");
    }

    /**
     * Lookup order is key_<App.lang>, then key, then key_en; for "name" with lang "ar", that is
     * name_ar, then name, then name_en. The first two return at once, and any non-primitive value
     * is skipped.
     */
    public static
    String jsonLocalOptString(JsonElement json, String key, String fallback) {
        if ((json != null) && json.isJsonObject()) {
            JsonObject o = json.getAsJsonObject();
            String k = key + "_" + App.lang;
            if (o.has(k)) {
                JsonElement e = o.get(k);
                if (e.isJsonPrimitive()) {
                    return e.getAsString();
                }
            }
            if (o.has(key)) {
                JsonElement e = o.get(key);
                if (e.isJsonPrimitive()) {
                    return e.getAsString();
                }
            }
            k = key + "_en";
            if (o.has(k)) {
                JsonElement e = o.get(k);
                if (e.isJsonPrimitive()) {
                    fallback = e.getAsString();
                }
            }
        }
        return fallback;
    }

    /**
     * getMethod matches the arguments' runtime classes exactly, so a target declared with a
     * supertype or primitive parameter is not found, and a null argument throws
     * NullPointerException at getClass. A missing method and any exception from the call are
     * logged, not rethrown.
     */
    public static
    void invoke(Object obj, String callback, Object... args) {
        if (obj == null) {
            return;
        }
        Class[] argTypes = new Class[args.length];
        int n = args.length;
        for (int i = 0; i<n; i++) {
            argTypes[i] = args[i].getClass();
        }
        Method m;
        try {
            m = obj.getClass().getMethod(callback, argTypes);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.e("com.talmenex.jeeran", e.getMessage());
            return;
        }
        try {
            m.invoke(obj, args);
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            Log.e("com.talmenex.jeeran", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Unlike the overload above, a missing method is silently ignored, and only failures inside
     * the call are logged.
     */
    public static
    void invoke(Object obj, String callback) {
        if (obj == null) {
            return;
        }
        Method m;
        try {
            m = obj.getClass().getMethod(callback);
        } catch (NoSuchMethodException e) {
            return;    // It's ok if a given Activity does not want to know of callbacks
        }
        try {
            m.invoke(obj);
        } catch (IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
            Log.e("com.talmenex.jeeran", e.toString());
            Log.e("com.talmenex.jeeran", String.valueOf(e.getCause()));
        }
    }

    /**
     * Reads in 4 KB chunks until read returns -1. An IOException discards what was read and
     * returns null, and the stream is left open for the caller to close.
     */
    public static
    byte[] toByteArray(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while (true) {
            try {
                n = in.read(buf);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            if (n<0) {
                break;
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Arguments alternate key and value, so ("a","1","b","2") gives {a=1, b=2}. A later duplicate
     * key overwrites an earlier one, an odd count throws ArrayIndexOutOfBoundsException, and a
     * non-null map is filled in place.
     */
    public static
    HashMap<String, String> hashMapBuilder(HashMap<String, String> map, String... args) {
        if (map==null) {
            map = new HashMap<>();
        }
        for (int i = 0; i < args.length; i++) {
            String key = args[i];
            String value = args[++i];
            map.put(key, value);
        }
        return map;
    }

    /**
     * Arguments alternate an Integer string resource and a Fragment class; out-of-order pairs
     * throw ClassCastException. When tabLayout is present, swipes move the tabs and tab taps move
     * the pager; a null tabLayout leaves only the pager.
     */
    public static
    GenericPagerAdapter tabBuilder(FragmentManager fm, final ViewPager pager,
                                   final TabLayout tabLayout, Object... args) {
        GenericPagerAdapter pagerAdapter = new GenericPagerAdapter(fm);
        for (int i = 0; i < args.length; i++) {
            Integer title = (Integer)args[i];
            Class fragment = (Class)args[++i];
            pagerAdapter.addPage(title, fragment);
        }
        pager.setAdapter(pagerAdapter);
        if (tabLayout != null) {
            pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    pager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }
        return pagerAdapter;
    }

    public static
    JsonArrayAdapter attachAdaptedList(final JsonFragment fragment, AbsListView listView, int item_resource, int position_shift) {
        final JsonArrayAdapter adapter = new JsonArrayAdapter(fragment, listView.getContext(), item_resource);
        // Any AbsListView that is not a GridView is cast to ListView, so other subclasses throw
        // ClassCastException.
        if (listView instanceof GridView) {
            ((GridView) listView).setAdapter(adapter);
        } else {
            ((ListView)listView).setAdapter(adapter);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With shift 1, list position 3 maps to item 2; header and footer taps fall
                // outside 0..count-1 and are ignored.
                position = position - position_shift;
                int n = adapter.getCount();
                if ((position < 0) || (position >= n)) {
                    return;
                }
                JsonElement item = adapter.getItem(position);
                fragment.onItemClicked(position, item, view);
            }
        });
        return adapter;
    }

    public static
    JsonArrayAdapter attachAdaptedList(JsonFragment fragment, AbsListView listView, int item_resource) {
        return JUtils.attachAdaptedList(fragment, listView, item_resource, 0);
    }

    /**
     * Below 0.5 the value is shown in meters, so 0.25 gives "250 m". From 0.5 it has one decimal
     * plus a unit, so 1.26 gives "1.3  Km" with two spaces. Languages starting with "ar" take the
     * other suffixes, and negatives give "".
     */
    public static
    String fuzzyDistance(float d) {
        if (d < 0) return "";
        else if (d < 0.5) return (int)(1000 * d) + (App.lang.startsWith("ar")? " \u0645" : " m");
        else return String.format("%.1f " + (App.lang.startsWith("ar")? " \u0643\u0645" : " Km"), d);
    }

    /**
     * t is Unix seconds. For example, dt = 7200 gives v = 2 with the hours_ago plural, and seven
     * days or more gives a locale date. A t of 0 or below, or a future t, yields "".
     */
    public static
    String fuzzyTime(int t) {
        String s = "";
        int dt = ((int) (System.currentTimeMillis() / 1000L)) - t;
        if ((t>0) && (dt >= 0)) {
            if (dt < 60) {
                s = "just now";
            } else if (dt < 3600) {
                int v = dt / 60;
                s = App.app.getResources().getQuantityString(R.plurals.minutes_ago, v, v);
            } else if (dt < 24 * 3600) {
                int v = dt / 3600;
                s = App.app.getResources().getQuantityString(R.plurals.hours_ago, v, v);
            } else if (dt < 7 * 24 * 3600) {
                int v = dt / (24 * 3600);
                s = App.app.getResources().getQuantityString(R.plurals.days_ago, v, v);
            } else {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(App.app);
                s = dateFormat.format(new Date(t * 1000L));
            }
        }
        return s;
    }

    /**
     * Each :name found in tokens is replaced and unknown ones stay as written: "Found :n places"
     * with {n=5} gives "Found 5 places". A null map throws.
     */
    public static
    String template(String text, HashMap<String, String> tokens) {
        Matcher matcher = tokenRegex.matcher(text);
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (matcher.find()) {
            String replacement = tokens.get(matcher.group(1));
            builder.append(text.substring(i, matcher.start()));
            if (replacement == null)
                builder.append(matcher.group(0));
            else
                builder.append(replacement);
            i = matcher.end();
        }
        builder.append(text.substring(i, text.length()));
        return builder.toString();
    }

    /**
     * Each anchor is replaced by its bare text with a URLSpanNoUnderline over it. j is taken from
     * the output length, because the removed tags shift offsets: "See <a href="x">here</a>." gives
     * "See here." with the span on "here".
     */
    public static
    SpannableStringBuilder htmlSpan(String text) {
        Matcher matcher = linkRegex.matcher(text);
        SpannableStringBuilder content = new SpannableStringBuilder();
        int j, last_i = 0;
        while (matcher.find()) {
            int i = matcher.start();
            if (i > last_i) {
                content.append(text.substring(last_i, i));
            }
            String link = matcher.group(2);
            j = content.length();
            content.append(link);
            content.setSpan(new URLSpanNoUnderline(matcher.group(1)), j, j + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            last_i = matcher.end();
        }
        int i = text.length();
        if (last_i < i) {
            content.append(text.substring(last_i, i));
        }
        return content;
    }

    public static
    String exceptionToString(Exception e) {
        if (e == null) {
            return "null";
        }
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

    /**
     * Separators go only between elements, so an empty iterator yields "".
     */
    public static
    String stringJoin(String d, Iterator<String> it) {
        StringBuilder sb;
        boolean next;

        sb = new StringBuilder();
        next = it.hasNext();
        while (next) {
            sb.append(it.next());
            next = it.hasNext();
            if (next) {
                sb.append(d);
            }
        }
        return sb.toString();
    }

    /**
     * Every pair, including the last, is followed by ", "; a null bundle gives "null".
     */
    public static String toString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            sb.append(key).append(":").append(bundle.get(key)).append(", ");
        }
        return sb.toString();
    }

    /**
     * Keeps titles, types and instances as parallel lists that addPage appends to together, so one
     * index refers to one page in all three.
     */
    public static
    class GenericPagerAdapter extends FragmentStatePagerAdapter {
        public ArrayList<Integer> titles = new ArrayList<>();
        public ArrayList<Class<?>> types = new ArrayList<>();
        public ArrayList<Fragment> instances = new ArrayList<>();

        public GenericPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addPage(Integer title, Class<?> type) {
            titles.add(title);
            types.add(type);
            instances.add(null);
        }

        public int getCount() {
            return this.titles.size();
        }

        public CharSequence getPageTitle(int position) {
            int title = titles.get(position).intValue();
            return App.app.getString(title);
        }

        /**
         * Creates a fresh fragment through its no-argument constructor on every call and records
         * it in instances; if construction fails, null is stored and returned.
         */
        public Fragment getItem(int position) {
            Fragment fragment = null;
            try {
                fragment = (Fragment) types.get(position).newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }
            instances.set(position, fragment);
            return fragment;
        }
    }

}
