/*
 * Serializable holder for one photo's data, with clear() setting defaults, a place name chosen by
 * the app language, and a helper that rewrites the size segment of a preview image URL.
 */
package com.talmenex.jeeran;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhotoModel implements Serializable
{
	private static final long serialVersionUID = -4582177878952101782L;
	public int created_at;
	public int place_id;
	public int user_id;
	public boolean is_hearted;
	public int id;
	public int stat_hearts;
	public int stat_comments;
	
	public String img;
	public String avatar;
	public String user_name;
	public String place_name_ar;
	public String place_name_en;
	public String description;

	public PhotoModel()
	{
		clear();
	}

	/**
	 * An id of -1 means unset; strings default to empty rather than null.
	 */
	public void clear()
	{
		created_at = -1;
		place_id = -1;
		user_id = -1;
		id = -1;
		stat_hearts = 0;
		stat_comments = 0;
		is_hearted = false;

		img = "";
		avatar = "";
		user_name = "";
		place_name_ar = "";
		place_name_en = "";
		description = "";
	}
	
	public String getPlaceName() {
		// An App.lang of "ar" picks the Arabic name; any other value picks the English one.
		return "ar".equals(App.lang) ? place_name_ar : place_name_en;
	}

	/**
	 * Captures one path segment with no slash between "/preview/" and the next "/".
	 */
	public static Pattern previewRegex = Pattern.compile("/preview/([^/]+)/");

	public static String previewUrl(String img, int w, int h) {
		if (img == null || img.length() == 0)
			return "";
		final Matcher matcher = previewRegex.matcher(img);
		// For example, ".../preview/100x100/a.jpg" with w=300 and h=200 becomes
		// ".../preview/300x200/a.jpg". Only the first match is replaced, and a URL with no match
		// comes back unchanged.
		return matcher.replaceFirst("/preview/" + w + "x" + h + "/");
	}

	public String preview(int w, int h) {
		return previewUrl(img, w, h);
	}

}
