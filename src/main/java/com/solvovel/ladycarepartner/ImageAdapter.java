// BusinessGallery's grid of picked images.
package com.solvovel.ladycarepartner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the picked images. A tap marks one as the background image (selectedimg); a long click
 * removes it from app_icon and BusinessGallery.fullPathes, keeping both lists and selectedimg in
 * step.
 */
public class ImageAdapter extends BaseAdapter {
    Context context;
    ArrayList<Drawable> app_icon;
    int selectedimg = -1;

    @Override
    public int getCount() {
        return app_icon.size();
    }

    @Override
    public Object getItem(int i) {
        return app_icon.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.image_item, parent, false);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.galleryImage);
        ImageView selectImage = (ImageView) convertView.findViewById(R.id.selectImage);

        image.setImageDrawable(app_icon.get(i));
        if (i == selectedimg) {
            selectImage.setImageResource(R.drawable.selected);
        } else {
            selectImage.setImageDrawable(null);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedimg = i;
                notifyDataSetChanged();
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                app_icon.remove(i);
                BusinessGallery.fullPathes.remove(i);
                // The selected image is gone, or its index moved down by one.
                if (selectedimg == i) {
                    selectedimg = -1;
                } else if (selectedimg > i) {
                    selectedimg--;
                }
                notifyDataSetChanged();
                // Consumed, so the tap listener does not run for the removed index.
                return true;
            }
        });

        return convertView;
    }
}
