// Stand-in for multiple-media-picker (com.erikagtierrez.multiple_media_picker.Gallery): pick device images, return their paths in "result".
package com.erikagtierrez.multiple_media_picker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class Gallery extends Activity {
    private final ArrayList<String> paths = new ArrayList<>();
    private ListView list;
    private Button done;
    private int maxSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        maxSelection = intent.getIntExtra("maxSelection", Integer.MAX_VALUE);
        // "mode" 2 asks for images only; images are all this picker lists.

        if (title != null) setTitle(title);
        TextView header = new TextView(this);
        header.setText(title != null ? title : "Select images");
        header.setTextSize(18);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        header.setPadding(pad, pad, pad, pad);

        ArrayList<String> names = new ArrayList<>();
        loadImages(names);

        // The list shows one file name per row, where the library shows image thumbnails in a
        // tabbed gallery.
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (list.isItemChecked(position) && list.getCheckedItemCount() > maxSelection) {
                    list.setItemChecked(position, false);
                    Toast.makeText(Gallery.this, "You can select up to " + Math.max(0, maxSelection) + " images",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView empty = new TextView(this);
        empty.setText("No images found");
        empty.setPadding(pad, pad, pad, pad);

        done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelection();
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        list.setEmptyView(empty);
        setContentView(root);
    }

    public ListView getListView() {
        return list;
    }

    public Button getDoneButton() {
        return done;
    }

    /** Fills paths (and the shown names) from MediaStore images that exist on disk, newest first. */
    private void loadImages(ArrayList<String> names) {
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED};
        Cursor c = null;
        try {
            c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (c == null) return;
            int data = c.getColumnIndex(MediaStore.Images.Media.DATA);
            int name = c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            while (c.moveToNext()) {
                String path = data < 0 ? null : c.getString(data);
                if (path == null || !new File(path).isFile()) continue;
                String shown = name < 0 ? null : c.getString(name);
                paths.add(path);
                names.add(shown != null ? shown : new File(path).getName());
            }
        } catch (RuntimeException e) {
            // no readable media store: the list stays empty
        } finally {
            if (c != null) c.close();
        }
    }

    /** RESULT_OK with the checked paths in "result"; RESULT_CANCELED when none is checked. */
    private void returnSelection() {
        ArrayList<String> selected = new ArrayList<>();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < paths.size(); i++) {
            if (checked != null && checked.get(i)) selected.add(paths.get(i));
        }
        if (selected.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putStringArrayListExtra("result", selected);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
