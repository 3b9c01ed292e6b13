/*
 * Stand-in for the NoNonsense file picker library: a small folder chooser. It lists the
 * subfolders of START_PATH; tapping one goes in, ".." goes up, "Create folder" (with
 * ALLOW_CREATE_DIR) makes the typed subfolder and goes in, and "Select" returns RESULT_OK
 * with Uri.fromFile(folder) as the result's data.
 */
package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FilePickerActivity extends Activity {

    public static final String EXTRA_START_PATH = "nononsense.intent.START_PATH";
    public static final String EXTRA_ALLOW_CREATE_DIR = "nononsense.intent.ALLOW_CREATE_DIR";

    private File folder;
    private final ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /**
     * Builds its whole UI in code, unlike the library's fragment-based picker.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String start = getIntent().getStringExtra(EXTRA_START_PATH);
        folder = start != null ? new File(start) : Environment.getExternalStorageDirectory();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button select = new Button(this);
        select.setText("Select");
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
                finish();
            }
        });
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = names.get(position);
                open("..".equals(name) ? folder.getParentFile() : new File(folder, name));
            }
        });
        layout.addView(select);
        if (getIntent().getBooleanExtra(EXTRA_ALLOW_CREATE_DIR, false)) {
            final EditText name = new EditText(this);
            name.setHint("New folder");
            Button create = new Button(this);
            create.setText("Create folder");
            create.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File dir = new File(folder, name.getText().toString().trim());
                    if (!dir.equals(folder) && (dir.isDirectory() || dir.mkdirs())) {
                        name.setText("");
                        open(dir);
                    }
                }
            });
            layout.addView(name);
            layout.addView(create);
        }
        layout.addView(list);
        setContentView(layout);
        open(folder);
    }

    private void open(File dir) {
        if (dir == null) {
            return;
        }
        folder = dir;
        setTitle(dir.getPath());
        names.clear();
        if (dir.getParentFile() != null) {
            names.add("..");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    names.add(file.getName());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
}
