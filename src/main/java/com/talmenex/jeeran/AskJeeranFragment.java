/*
 * Shows a paged list of questions for the user's preferred city, fetched from the server ten rows
 * at a time. onCreateView resolves the city from the stored preference, resets paging and requests
 * page 1. App.api hands the reply to populateQuestions by method name, which clears the list on
 * page 1 and appends results on later pages. Reaching the end of the list sets a static flag, and
 * when scrolling goes idle the next page is requested. When neither a location nor a city is
 * known, a dialog lets the user pick and save a city, then reloads; each row's holder lets click
 * handlers open the profile, question or tag screen.
 */
package com.talmenex.jeeran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class AskJeeranFragment extends Fragment implements JsonFragment, AbsListView.OnScrollListener {

    /**
     * Keeps a row's views plus the ids captured from its JSON; click handlers read these from the
     * view tag rather than from the adapter position.
     */
    static class ViewHolder {
        ToggleButton heart;
        JsonObject json;
        ImageView logo;
        TextView name;
        TextView subject;
        TextView time;
        CardView subject_card_view;
        int question_id;
        Button question_tag;
        int user_id;
        int question_tag_id;
        String question_tag_title;
    }

    ViewGroup container;
    LayoutInflater inflater;

    /**
     * One-based page number sent to the server; incremented by onScrollStateChanged.
     */
    int page =1;
    public JsonArrayAdapter adapter;
    /**
     * These scroll flags are static, so they are shared by every instance of this fragment.
     */
    public static boolean pendingMore = false;
    /**
     * Set by onScroll when the last row is visible, and consumed by onScrollStateChanged.
     */
    public static boolean moreIsNeeded = false;
    public View root = null;
    /**
     * Server city id, which is not the stored preference position; for example, position 3 gives
     * id 5, and -1 means no city is known.
     */
    int city_id;
    /**
     * Raw stored preference position, -1 when none is saved.
     */
    static int city_id_preferd;
    static String city ;
    TextView ask_jeeran_title;
    Button ask_question_btn;
    /**
     * Holds the city dialog's views; the positive button reads the selected spinner position from
     * it, so onNoCity must fill it before the dialog can be applied.
     */
    public static SearchActivity.FilterHolder filterHolder = new SearchActivity.FilterHolder();


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.container = container;
        this.inflater = inflater;

        root = inflater.inflate(R.layout.ask_jeeran_fragment, container, false);
        ask_jeeran_title = (TextView) root.findViewById(R.id.ask_jeeran_title);
        currentCityFlagAndNameSetup();
        // Appended only after currentCityFlagAndNameSetup has set city.
        ask_jeeran_title.append(" "+city);
        ask_question_btn = (Button) root.findViewById(R.id.ask_question_btn);
        ask_question_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddQuestionClick();
            }
        });




        ListView listView = (ListView) root.findViewById(R.id.questions);
        // The adapter calls back into render and onItemClicked on this fragment.
        adapter = JUtils.attachAdaptedList(this, listView, R.layout.place_row, 0);
        listView.setOnScrollListener(this);
        // Cleared on each view creation so paging from a previous view does not carry over; the
        // new list starts again at the first page.
        pendingMore = false;
        page = 1;

        getQuestions();
        return root;
    }

    public void onAddQuestionClick() {
        AnalyticsLogger.log("Ask Jeeran", "AddQuestion", "main");
        Bundle b = new Bundle();
        b.putInt("city_id", city_id);
        // The fragment's city id is passed in the bundle so the new question targets the city
        // being shown.
        App.requireLogin(getContext(), AddQuestionActivity.class, b);
    }


    // Maps the preferred city position to its display name and server city id
    private void currentCityFlagAndNameSetup() {
        // Entry 0 of this array is left out of the city spinner, so the city at preference
        // position p is cities[p + 1].
        String []  cities = getResources().getStringArray(R.array.cities_array);

        city_id_preferd =  App.pref.getInt("preferred_city", -1);
        // The position-to-id mapping is not uniform: positions 0 to 2 give ids 1 to 3, positions 3
        // to 22 give id p + 2 (explicit cases or the default), and positions 23 to 38 give p + 3.
        // For example, position 22 gives 24 and position 23 gives 26.
        switch (App.pref.getInt("preferred_city", -1)) {
            case 0:
                city = cities[1];
                city_id=1;
                break;
            case 1:
                city = cities[2];
                city_id=2;
                break;
            case 2:
                city = cities[3];
                city_id=3;
                break;

            case 3:

                city = cities[4];
                city_id=5;
                break;

            case 4:
                city = cities[5];
                city_id=6;
                break;
            case 5:
                city = cities[6];
                city_id=7;
                break;
            case 6:
                city = cities[7];
                city_id=8;
                break;
            case 7:
               city_id=9;
                city = cities[8];
                break;
            case 8:
               city = cities[9];
               city_id=10;
                break;

            case 10:
               city = cities[11];
               city_id=12;
                break;
            case 11:
               // Cases from 11 onward index the array by position + 1, which matches the literal
               // indices of the earlier cases.
               city = (cities[App.pref.getInt("preferred_city", -1)+1]);
                city_id=13;
                break;
            case 23:
                city = (cities[App.pref.getInt("preferred_city", -1)+1]);
                city_id=26;
                break;
            case 24:
                city = (cities[App.pref.getInt("preferred_city", -1)+1]);
                city_id=27;
                break;
            case 25:
                city = (cities[App.pref.getInt("preferred_city", -1)+1]);
                city_id=28;
                break;
            case 26:
                city = (cities[App.pref.getInt("preferred_city", -1)+1]);
                city_id=29;
                break;
            case 27:
                city = (cities[App.pref.getInt("preferred_city", -1)+1]);
                city_id=30;
                break;
            case 28:
                city = (cities[App.pref.getInt("preferred_city", -1)+1]);
                city_id=31;
                break;
            case 29:
                city = (cities[App.pref.getInt("preferred_city", -1)+1]);
                city_id=32;
                break;
            case 30:
                city = (cities[App.pref.getInt("preferred_city", -1)+1]);
                city_id=33;
                break;
            case 31:
                city = (cities[App.pref.getInt("preferred_city", -1)+1]);
                city_id=34;
                break;
            case 32:
                city = (cities[App.pref.getInt("preferred_city", -1)+1]);
                city_id=35;
                break;
            case 33:
                city = (cities[App.pref.getInt("preferred_city", -1)+1]);
                city_id=36;
                break;
            case 34:
                city = (cities[App.pref.getInt("preferred_city", -1)+1]);
                city_id=37;
                break;
            case 35:
                city = (cities[App.pref.getInt("preferred_city", -1)+1]);
                city_id=38;
                break;
            case 36:
                city = (cities[App.pref.getInt("preferred_city", -1)+1]);
                city_id=39;
                break;
            case 37:
                city = (cities[App.pref.getInt("preferred_city", -1)+1]);
                city_id=40;
                break;
            case 38:
                city = (cities[App.pref.getInt("preferred_city", -1)+1]);
                city_id=41;
                break;
            // The default covers unlisted positions as id position+2. With no preference stored
            // (-1) it gives entry 0 and city id -1, so getQuestions can ask for a city.
            default:
                city = (cities[App.pref.getInt("preferred_city", -1)+1]);
                city_id=App.pref.getInt("preferred_city", -1) < 0 ? -1 : App.pref.getInt("preferred_city", -1)+2;




        }

    }



    /**
     * Requests the current page only when a device location or a city is known. For example, with
     * page 2 and city id 5 it sends page_rows=10, page=2 and city_id=5; with a location but city
     * id -1 it leaves city_id out.
     */
    public void getQuestions() {
        if (App.locationController.getLocation() == null && city_id == -1) {
            onNoCity();
		} else {
            HashMap<String, String> getOpts = JUtils.hashMapBuilder(null,
                    "page_rows", "10", "page", String.valueOf(page));
			if (city_id > -1) {
				// An id of 0 is sent to the server as city 1.
				if (city_id == 0) {
                    getOpts.put("city_id", "1");
				} else {
                    getOpts.put("city_id", String.valueOf(city_id));
                }
			}
			// Names populateQuestions as the method on this fragment that receives the reply.
			App.api.call("Discussion/getCityQuestions", getOpts, this, "populateQuestions");
		}
	}

    public void populateQuestions(JsonElement json) {
        // Page 1 replaces the list; later pages are appended to what is already shown.
        if (page == 1) {
            adapter.clear();
        }
		// A null reply, or one with missing or null results, adds nothing, though page 1 has
		// already cleared the list.
		if (json != null && json.getAsJsonObject().has("results") && !json.getAsJsonObject().get("results").isJsonNull()) {
            JsonArray questions = json.getAsJsonObject().get("results").getAsJsonArray();
            Iterator<JsonElement> it = questions.iterator();
            while (it.hasNext()) {
                JsonObject question = it.next().getAsJsonObject();
                adapter.add(question);
            }
        }
	}

    /**
     * Builds the city chooser dialog, shown by getQuestions when neither a location nor a city id
     * is available.
     */
    public void onNoCity() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_action_search)
                .setTitle(R.string.where_do_you_live);



        DialogInterface.OnClickListener listener = new  DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The saved choice is mapped to its city id again before the reload.
                if (id == Dialog.BUTTON_POSITIVE){
                    // Spinner positions match stored preference positions because the spinner
                    // lists the city array without entry 0.
                    int cityId = filterHolder.locationEntry.getSelectedItemPosition();
                    // commit writes the preference before currentCityFlagAndNameSetup reads it
                    // back.
                    App.pref.edit().putInt("preferred_city", cityId).commit();
                    currentCityFlagAndNameSetup();

					getQuestions();
				} else if (id == Dialog.BUTTON_NEUTRAL){
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// Opens the system location settings so the user can enable a location source
					// instead of picking a city.
					startActivityForResult(intent, 1);
				}

            }
        };

        builder.setPositiveButton(R.string.action_apply, listener)
        .setNeutralButton(R.string.action_location_services, listener);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_location, null);
        builder.setView(view);
        Dialog dialog = builder.create();

        // Drops entry 0 so the spinner holds only city names, keeping positions aligned with
        // currentCityFlagAndNameSetup.
        String[] cities = Arrays.copyOfRange(getResources().getStringArray(R.array.cities_array), 1, getResources().getStringArray(R.array.cities_array).length);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, cities);

            filterHolder.locationEntry =  (Spinner) view.findViewById(R.id.locationEntry);
            filterHolder.bestMatch = (RadioButton) view.findViewById(R.id.bestMatch);
            filterHolder.nearest = (RadioButton) view.findViewById(R.id.nearest);
            filterHolder.locationEntry.setAdapter(adapter);

            // Touching outside does not close the dialog; only its buttons do.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

    }


    @Override
    public View render(JsonArrayAdapter adapter, JsonElement item, int position, View v,
                       ViewGroup parent) {
        ViewHolder holder;

		// A new row inflates views, wires the click listeners once and stores the holder; a
		// recycled row reuses its holder.
		if (v == null) {
            v =  adapter.inflater.inflate(R.layout.question_row, null, false);
            holder = new ViewHolder();
            holder.logo = (ImageView) v.findViewById(R.id.hot_user_img);
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.question_tag = (Button) v.findViewById(R.id.question_tag);
            holder.question_tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTaggedQuestionClicked(view);
                }
            });
             holder.subject = (TextView) v.findViewById(R.id.subject);
            holder.time = (TextView) v.findViewById(R.id.time);
            holder.subject_card_view = (CardView) v.findViewById(R.id.subject_card_view);
            holder.subject_card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onQuestionClicked(view);
                }
            });
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAskedUserClicked(view);
                }
            });
            v.setTag(holder);

            // onClick handler needs holder to be set
            holder.name.setTag(holder);
            holder.question_tag.setTag(holder);
            holder.subject_card_view.setTag(holder);
		} else {
            holder = (ViewHolder) v.getTag();
        }
        // Cleared before the asynchronous load so a recycled row does not briefly show the
        // previous user's photo.
        holder.logo.setImageResource(android.R.color.transparent);
        holder.name.setText(JUtils.jsonLocalOptString(item, "user_name"));
        // Loads the user photo as a bitmap, falling back to the person drawable, and setResource
        // turns it into a circular drawable.
        Glide.with(App.context).load(JUtils.jsonLocalOptString(item, "user_photo")).asBitmap().centerCrop()
                .fallback(R.drawable.person).dontAnimate().into(new BitmapImageViewTarget(holder.logo) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                holder.logo.setImageDrawable(circularBitmapDrawable);
            }
        });


        // Chooses the Arabic or English tag label by App.lang and keeps it as the title passed to
        // the tag screen.
        if (App.lang.equals("ar")){
            holder.question_tag.setText(JUtils.jsonLocalOptString(item, "question_tag_ar"));
            holder.question_tag_title=JUtils.jsonLocalOptString(item, "question_tag_ar");
        }
        else{
            holder.question_tag.setText(JUtils.jsonLocalOptString(item, "question_tag_en"));
            holder.question_tag_title=JUtils.jsonLocalOptString(item, "question_tag_en");
        }
        holder.subject.setText(JUtils.jsonLocalOptString(item, "subject"));
        // created_at defaults to -1 when it is absent.
        holder.time.setText(JUtils.fuzzyTime(JUtils.jsonOptInt(item, "created_at", -1)));
        // Missing ids become -1; the click handlers act only on ids above 0, so rows without ids
        // ignore taps.
        holder.question_id=JUtils.jsonOptInt(item, "question_id", -1);
        holder.user_id=JUtils.jsonOptInt(item, "user_id", -1);
        holder.question_tag_id=JUtils.jsonOptInt(item, "question_tag_id", -1);
        holder.json = item.getAsJsonObject();
		return v;
	}

    /**
     * Left empty because taps are handled by the listeners set on each row's views in render.
     */
    @Override
    public void onItemClicked(int pos, JsonElement item, View v) {
    }

    public void onAskedUserClicked(View v) {
        App.debug("tracing :its clicking");
        ViewHolder holder = (ViewHolder) v.getTag();
        // Opens the profile only when the row has a positive user id.
        if (holder != null && holder.user_id > 0) {

            Intent intent = new Intent(App.app, ProfileActivity.class);
            intent.putExtra("user_id", holder.user_id );
            startActivity(intent);
        }

    }

    public void onQuestionClicked(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder != null && holder.question_id > 0) {
            Intent intent = new Intent(App.app, QuestionActivity.class);
            intent.putExtra("question_id", holder.question_id );
            startActivity(intent);
        }

    }

    public void onTaggedQuestionClicked(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // Gated on the question id, not the tag id; it passes the tag id, this fragment's city id
        // and the localized tag title.
        if (holder != null && holder.question_id > 0) {
            Intent intent = new Intent(App.app, TagedQuestionActivity.class);
            intent.putExtra("tag_id", holder.question_tag_id );
            intent.putExtra("city_id", city_id );
            intent.putExtra("question_tag_title", holder.question_tag_title );
            startActivity(intent);
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires once per arrival at the end: moreIsNeeded is cleared so the next page is requested
        // only after onScroll sets it again.
        if (scrollState  == SCROLL_STATE_IDLE && moreIsNeeded){
            pendingMore = true;
            moreIsNeeded = false;
            page++;
            getQuestions();
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // The end is reached when the first visible index plus the visible count equals the total;
        // for example, 5 + 5 = 10 rows. Lists of two rows or fewer never set the flag.
        boolean loadMore = totalItemCount == firstVisibleItem + visibleItemCount;
        if (loadMore && totalItemCount > 2)
            moreIsNeeded = true;

    }
}
