/*
 * Draws page 0 of the photo pager as a three-column grid of thumbnails, one cell per photo, in
 * list order. The pager adapter assigns the photos field directly before the view is built. The
 * field is saved into the instance state when present and read back in onCreateView. Tapping cell
 * n moves the host PhotosActivity's pager to page n + 1, the page for that photo.
 */
package com.talmenex.jeeran;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class PhotosViewFragment extends Fragment {

    ArrayList<PhotoModel> photos = null;

    GridView gridView;
    ArrayAdapter<PhotoModel> adapter;

    LayoutInflater inflater;

    public PhotosViewFragment() {
        photos = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        if (savedInstanceState != null) {
            // A restored list replaces the one assigned by the adapter. This relies on PhotoModel
            // being serializable.
            photos = (ArrayList) savedInstanceState.getSerializable("photos");
        }

        View root;
        // The grid is built in code from the container's context rather than from a layout, so
        // container must not be null.
        root = new GridView(container.getContext());
        gridView = (GridView) root;
        gridView.setNumColumns(3);

        adapter = attachAdapter();

        // photos must be set by now, either by the pager adapter or from saved state, because
        // populatePhotos iterates over it.
        populatePhotos();

        return root;
    }

    public ArrayAdapter<PhotoModel> attachAdapter() {
        ArrayAdapter<PhotoModel> adapter = new ArrayAdapter<PhotoModel>(gridView.getContext(), R.layout.photo_cell) {
            public View getView(int position, View v, ViewGroup parent) {
                PhotoModel item = getItem(position);
                return render(this, item, position, v, parent);
            }
        };
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((PhotosActivity) getActivity()).viewPager.setCurrentItem(position + 1);
            }
        });

        return adapter;
    }

    public void populatePhotos() {
        for (PhotoModel photo : photos) {
            adapter.add(photo);
        }
    }

    public View render(ArrayAdapter<PhotoModel> adapter, PhotoModel item, int position, View v, ViewGroup parent) {

        ViewHolder holder;
        // A recycled cell reuses the holder stored in its tag, so findViewById runs only once per
        // cell.
        if (v == null) {
            v = inflater.inflate(R.layout.photo_cell, null, false);
            holder = new ViewHolder();
            holder.img = (ImageView) v.findViewById(R.id.img);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.photo = item;
        holder.position = position;
        // Resetting the image first keeps a recycled cell from briefly showing its previous photo
        // while Glide loads the 128×128 preview.
        holder.img.setImageResource(R.drawable.square);
        Glide.with(getActivity()).load(item.preview(128, 128)).placeholder(R.drawable.square)
                .dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.img);

        return v;
    }

    static class ViewHolder {
        ImageView img;
        PhotoModel photo;
        int position;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photos != null) {
            outState.putSerializable("photos", photos);
        }
    }
}
