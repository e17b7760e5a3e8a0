/*
 * Shows the hot photos as a three-column grid of thumbnails on page 0 of the host pager. Tapping a
 * cell moves the pager to that photo's own page. The list is set by the pager adapter or restored
 * from saved state, and it is saved again when the fragment's state is saved.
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

public class HotNewPhotosViewFragment extends Fragment {
  GridView gridView;
  ArrayAdapter<PhotoModel> adapter;
  LayoutInflater inflater;

  ArrayList<PhotoModel> photos = null;

  public HotNewPhotosViewFragment() {
    photos = null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.inflater = inflater;
    // After a restore, the saved list replaces the field, because the field itself is not kept
    // when the fragment is recreated.
    if (savedInstanceState != null) {
      photos = (ArrayList) savedInstanceState.getSerializable("photos");
    }

    gridView = new GridView(container.getContext());
    gridView.setNumColumns(3);
    adapter = attachAdapter();

    populatePhotos();

    return gridView;

  }


  public ArrayAdapter<PhotoModel> attachAdapter() {

    // The adapter draws each cell through render, which reuses cell views.
    ArrayAdapter<PhotoModel> adapter = new ArrayAdapter<PhotoModel>(gridView.getContext(), R.layout.photo_cell) {

      @Override
      public View getView(int position, View v, ViewGroup parent) {
        PhotoModel item = getItem(position);
        return render(this, item, position, v, parent);
      }
    };

    gridView.setAdapter(adapter);


    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((HotNewPhotosActivity)getActivity()).viewPager.setCurrentItem(position + 1);
      }
    });

    return adapter;
  }

  public void populatePhotos() {
    for(PhotoModel photo : photos) {
      adapter.add(photo);
    }
  }

  public View render( ArrayAdapter<PhotoModel> adapter, PhotoModel item, int position, View v, ViewGroup parent) {
    ViewHolder holder;
    // A new cell gets a ViewHolder stored in its tag; a reused cell takes the holder back from its
    // tag.
    if (v == null) {
      v = inflater.inflate(R.layout.photo_cell, null, false);
      holder = new ViewHolder();
      holder.img = (ImageView) v.findViewById(R.id.img);
      v.setTag(holder);
    } else {
      holder = (ViewHolder)v.getTag();
    }
    holder.photo = item;
    holder.position = position;
    // Resets a reused cell to the placeholder, so it does not show its old image while the new
    // 128×128 preview loads.
    holder.img.setImageResource(R.drawable.square);
    Glide.with(App.context)
      .load(item.preview(128, 128))
      .placeholder(R.drawable.square)
      .dontAnimate()
      .diskCacheStrategy(DiskCacheStrategy.SOURCE)
      .into(holder.img);


    return v;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if(photos!=null)
      outState.putSerializable("photos", photos);
  }

  static class ViewHolder {
    ImageView img;
    PhotoModel photo;
    int position;
  }
}
