package io.calrivel.docscanner;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import io.calrivel.docscanner.utils.FileUtils;
import io.calrivel.docscanner.utils.UnreadFilesBadge;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The exported files, newest first.
 */
public class SavedFilesActivity extends BaseActivity {
    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saved_files_activity);
        UnreadFilesBadge.getInstance().clearUnread(this);

        try {
            File[] list = FileUtils.getPublicDir().listFiles(File::isFile);
            if (list != null) {
                files.addAll(Arrays.asList(list));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        files.sort((o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));

        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> openFile(files.get(position)));
    }

    private void openFile(File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }
}
