/*
 * Lists the scanned document folders, with an optional banner row on top, and lets the user open,
 * multi-select, delete or rename them, or, in pick mode, return one folder as the activity result.
 * DocAdapter loads the folders from ScanRepository, maps list positions past the banner row, and
 * binds each row's thumbnail, name, page count and checkbox. The shared selectedDocs list drives
 * selectionMode through updateSelectionState, which in turn controls checkbox visibility, the
 * options menu and the back button. Folders are reloaded on each resume once storage permission is
 * granted, and a notification payload in the launch intent or a new intent is parsed and acted on.
 */
package io.calrivel.docscanner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import io.calrivel.docscanner.fcm.NotificationTarget;
import io.calrivel.docscanner.model.ScanFolder;
import io.calrivel.docscanner.model.ScanRepository;
import io.calrivel.docscanner.utils.BannerAds;
import io.calrivel.docscanner.utils.Dialogs;
import io.calrivel.docscanner.utils.FileUtils;
import io.calrivel.docscanner.utils.GlideHelper;
import io.calrivel.docscanner.utils.UnreadFilesBadge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocListActivity extends ToolbarActivity {

    private DocAdapter adapter;
    /**
     * Folders the user has checked; a non-empty list means selection mode. It is cleared after a
     * delete, a successful rename, or a back press.
     */
    private List<ScanFolder> selectedDocs = new ArrayList<>();
    private boolean selectionMode;
    /**
     * Set by readPickMode from the "pick_mode" extra; in pick mode rows have no checkboxes, a tap
     * returns the folder, and the options menu gets no items.
     */
    private boolean pickMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doc_list_activity);

        ListView listView = findViewById(R.id.listView);
        adapter = new DocAdapter(this);
        listView.setAdapter(adapter);

        // g() is the action bar, null without one.
        if (g() != null) {
            g().a(R.string.my_documents);
        }

        if (pickMode) {
            findViewById(R.id.doc_list_fab_menu).setVisibility(View.GONE);
            Toast.makeText(this, R.string.choose_destination_doc, Toast.LENGTH_SHORT).show();
        }

        // Asks for storage write access with request code 234; the list itself is filled in
        // onResume.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 234);

        // Acts on a notification carried by the launching intent; onNewIntent does the same for
        // later intents.
        handleNotificationIntent(getIntent());
    }

    @Override
    protected void readPickMode() {
        pickMode = getIntent().getBooleanExtra("pick_mode", false);
        if (pickMode) {
            // The base handling runs only when pick mode was requested.
            super.readPickMode();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean permissionOK = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        // Without permission the list keeps its current content, which is empty on first start.
        if (permissionOK) {
            adapter.reloadDocs();
        }
    }

    @Override
    protected void onDestroy() {
        // Temporary files are cleared when this list screen is destroyed.
        FileUtils.clearTempDir(this);
        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    /**
     * Supplies the rows, putting the banner container at position 0 once BannerAds reports it
     * should show and offsetting every later position by one into docs.
     */
    private class DocAdapter extends ArrayAdapter {
        private List<ScanFolder> docs = new ArrayList<>();
        private FrameLayout headerView;
        private boolean showHeader;

        @Override
        public Object getItem(int i) {
            // Returns the folder for a position, or null for the banner row.
            return getDocAt(i);
        }

        DocAdapter(Context context) {
            super(context, 0);
            headerView = new FrameLayout(context);
            // The banner container is created once and reused as the header row; BannerAds reports
            // through setShowHeader whether to show it.
            BannerAds.loadBanner(headerView, this::setShowHeader);
        }

        private void setShowHeader(boolean show) {
            showHeader = show;
            notifyDataSetChanged();
        }

        void reloadDocs() {
            docs.clear();
            // Replaces the whole list, then recomputes selection mode so the menu matches.
            docs.addAll(ScanRepository.loadAll());
            notifyDataSetChanged();
            updateSelectionState();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (showHeader && position == 0) {
                return headerView;
            }

            // The banner container can come back as a recycled view, so it is never reused as a
            // document row.
            if (convertView == null || convertView.equals(headerView)) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.doc_row, parent, false);
            }

            final ScanFolder doc = getDocAt(position);
            if (doc == null || doc.getThumbFile() == null) {
                // A folder without a thumbnail gets a freshly inflated row with no data or
                // listeners bound.
                return LayoutInflater.from(getContext()).inflate(R.layout.doc_row, parent, false);
            }

            ImageView imageView = convertView.findViewById(R.id.doc_row_image);

            GlideHelper.with(imageView).b(doc.getThumbFile())
                    .a(new com.bumptech.glide.g.b(doc.getThumbFile().lastModified())).a(imageView);
            TextView fileName = convertView.findViewById(R.id.doc_row_file_name);
            fileName.setText(doc.toString());

            TextView fileSize = convertView.findViewById(R.id.doc_row_file_size);
            // Page count through a plurals resource, so a folder with 1 page and one with 3 pages
            // get their matching word forms.
            fileSize.setText(getResources().getQuantityString(R.plurals.x_files,
                    doc.getCount(), doc.getCount()));

            final CheckBox checkBox = convertView.findViewById(R.id.doc_row_checkbox);

            if (pickMode) {
                checkBox.setVisibility(View.GONE);
                convertView.setOnClickListener(view -> onDocPicked(doc, view));
            } else {
                // The listener is removed before setChecked; otherwise restoring a recycled row's
                // state would fire the previous binding's listener and change selectedDocs.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(selectedDocs.contains(doc));
                checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
                // Checkbox changes are the only path into selectedDocs: taps in selection mode and
                // long presses both just toggle the checkbox.
                checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onDocChecked(doc, compoundButton, isChecked));
                convertView.setOnClickListener(view -> onDocClicked(checkBox, doc, view));
                convertView.setOnLongClickListener(view -> onDocLongClicked(checkBox, view));
            }

            return convertView;
        }

        private void onDocPicked(ScanFolder doc, View view) {
            Intent resultIntent = new Intent();
            // The chosen folder is returned under the same "pick_mode" key that started pick mode.
            resultIntent.putExtra("pick_mode", doc);
            setResult(RESULT_OK, resultIntent);
            finish();
        }

        private void onDocChecked(ScanFolder doc, CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                selectedDocs.add(doc);
            } else {
                selectedDocs.remove(doc);
            }
            updateSelectionState();
        }

        private void onDocClicked(CheckBox checkBox, ScanFolder doc, View view) {
            // In selection mode a tap toggles the checkbox; otherwise it opens the folder in
            // ScannedDocActivity.
            if (selectionMode) {
                checkBox.setChecked(!checkBox.isChecked());
            } else {
                getContext().startActivity(new Intent(getContext(), ScannedDocActivity.class)
                        .putExtra("scanned_doc", doc));
            }
        }

        private boolean onDocLongClicked(CheckBox checkBox, View view) {
            // A long press toggles the checkbox and consumes the event, so the first long press
            // starts selection mode and no tap follows it.
            checkBox.setChecked(!checkBox.isChecked());
            return true;
        }

        public ScanFolder getDocAt(int i) {
            // Example with the banner shown: position 0 gives null and position 3 gives
            // docs.get(2); without the banner the position indexes docs directly.
            if (showHeader && i == 0) {
                return null;
            }
            if (showHeader && i > 0) {
                return docs.get(i - 1);
            }
            return docs.get(i);
        }

        @Override
        public int getCount() {
            // The banner row is counted only when at least one folder exists, so an empty list
            // shows no banner.
            return hasHeader() ? docs.size() + 1 : docs.size();
        }

        private boolean hasHeader() {
            return showHeader && docs.size() > 0;
        }
    }

    private void updateSelectionState() {
        boolean oldVal = selectionMode;
        selectionMode = !selectedDocs.isEmpty();
        // The menu is rebuilt on every change because delete and rename visibility depend on the
        // selection, but rows are redrawn only when the mode flips, to show or hide all
        // checkboxes.
        invalidateOptionsMenu();
        if (oldVal != selectionMode) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (pickMode) {
            // Pick mode shows no menu items at all.
            return true;
        }
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.menu_delete).setVisible(selectionMode);
        menu.findItem(R.id.menu_move).setVisible(false);
        MenuItem item = menu.findItem(R.id.menu_saved_files);
        // The saved-files icon is redrawn from the unread badge each time the menu is rebuilt.
        item.setIcon(new BitmapDrawable(getResources(), UnreadFilesBadge.getInstance().
                getBadgeBitmap(this)));
        item.setVisible(true);

        // Rename is offered only with exactly one folder selected.
        menu.findItem(R.id.menu_rename).setVisible(selectedDocs.size() == 1);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            Dialogs.showConfirm(this, getString(R.string.delete_confirmation), null,
                    () -> deleteSelectedDocs());
        } else if (item.getItemId() == R.id.menu_rename) {
            // Guards against a stale menu tap after the selection was emptied.
            if (selectedDocs.isEmpty()) {
                return true;
            }
            ScanFolder doc = selectedDocs.get(0);
            Dialogs.showTextInput(this, getString(R.string.rename_doc),
                    doc.getDir().getName(), name -> renameDoc(doc, name));

        } else if (item.getItemId() == R.id.menu_saved_files) {
            Permissions.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    startActivity(new Intent(DocListActivity.this, SavedFilesActivity.class));
                }
            });
        }

        // Handled items still fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void deleteSelectedDocs() {
        for (ScanFolder doc : selectedDocs) {
            // Each selected folder's whole directory is deleted before the selection is cleared
            // and the list reloaded.
            FileUtils.deleteRecursive(doc.getDir());
        }

        selectedDocs.clear();
        adapter.reloadDocs();
    }

    private void renameDoc(ScanFolder doc, String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // The new name becomes a sibling directory in the same parent; if renameTo fails, the
        // selection is kept and an error is shown.
        File target = new File(doc.getDir().getParentFile(), name);
        if (doc.getDir().renameTo(target)) {
            selectedDocs.clear();
            adapter.reloadDocs();
        } else {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onBackPressed() {
        // The first back press clears the selection; only a back press with nothing selected
        // leaves the screen.
        if (selectedDocs.isEmpty()) {
            super.onBackPressed();
        } else {
            selectedDocs.clear();
            updateSelectionState();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNotificationIntent(intent);
    }

    private void handleNotificationIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            // Intents replayed from the recent-apps history are skipped, so an old notification
            // action is not run again.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                return;
            }
            String data = intent.getStringExtra("notification_action");
            if (data != null) {
                // The extra holds JSON mapped onto NotificationTarget, which then acts on this
                // activity; any parse or action error is printed and ignored.
                NotificationTarget target = new Gson().fromJson(data, NotificationTarget.class);
                target.onClick(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
