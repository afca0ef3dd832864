/*
 * Stand-in for the file-picker library: lists the files under external storage that have an
 * allowed extension; choosing one returns it as a one-item list under "extra_result_selection".
 */
package j.h.a;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import j.h.a.i.b;

public class PickerActivity extends ListActivity {
    static final String OPTIONS = "options";
    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PickerOptions options = (PickerOptions) getIntent().getSerializableExtra(OPTIONS);
        collect(Environment.getExternalStorageDirectory(), options);
        files.sort(options.order == 0 ? Comparator.comparing(File::getName) : Comparator.comparingLong(File::lastModified).reversed());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (File file : files) {
            adapter.add(file.getName());
        }
        setListAdapter(adapter);
    }

    private void collect(File folder, PickerOptions options) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, options);
                if (!options.filesOnly) {
                    files.add(child);
                }
            } else if (options.a_4 == null || Arrays.asList(options.a_4).contains(extension(child))) {
                files.add(child);
            }
        }
    }

    private static String extension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        ArrayList<b> picked = new ArrayList<>();
        picked.add(new b(files.get(position).getAbsolutePath()));
        setResult(Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("extra_result_selection", picked));
        finish();
    }
}
