/*
 * Robolectric tests of the document list screen, run against a fresh documents folder from
 * TestDocs that holds two valid documents of different ages and one folder whose page lacks
 * data.json. Each test starts the activity through start(), reads rows through the list adapter,
 * and drives the options menu and the latest alert dialog. It then checks both the rows and the
 * folders on disk. Every helper that acts calls TestDocs.idle() afterwards, so queued work has run
 * before anything is asserted.
 */
package io.calrivel.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import io.calrivel.docscanner.model.ScanFolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocListActivityTest {
    /**
     * Root documents folder from TestDocs.setUp; delete and rename results are checked as folders
     * under it.
     */
    private File docs;
    private ActivityController<DocListActivity> controller;
    private DocListActivity activity;

    @Before
    public void setUp() throws Exception {
        docs = TestDocs.setUp();
        File older = new File(docs, "Older");
        TestDocs.writePage(older, "p1", Color.RED);
        // Older is set one minute in the past, so Newer, whose pages are written after it, is the
        // more recent folder; the newest-first order in the first test depends on this gap.
        older.setLastModified(System.currentTimeMillis() - 60_000);
        File newer = new File(docs, "Newer");
        TestDocs.writePage(newer, "p1", Color.GREEN);
        TestDocs.writePage(newer, "p2", Color.BLUE);
        // A page folder without data.json is no page, so this document is not listed.
        File broken = new File(new File(docs, "Broken"), "p1");
        broken.mkdirs();
        // A thumbnail, an original and an extra file are present, so the missing data.json is the
        // only thing that sets this page apart from a valid one.
        new File(broken, ".thumb").createNewFile();
        new File(broken, ".original_file").createNewFile();
        new File(broken, "other").createNewFile();
    }

    private void start() {
        // setup() takes the activity through create, start and resume; the idle that follows lets
        // the document list finish loading before rows are read.
        controller = Robolectric.buildActivity(DocListActivity.class).setup();
        activity = controller.get();
        TestDocs.idle();
    }

    /**
     * Adapter items that are not ScanFolder are skipped, so index 0 is always the first document.
     * Each row is built fresh with a null convertView, so it shows the current selection state.
     */
    private List<View> rows() {
        ListView listView = activity.findViewById(R.id.listView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (listView.getAdapter().getItem(i) instanceof ScanFolder) {
                rows.add(listView.getAdapter().getView(i, null, listView));
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Menu menu() {
        return TestDocs.menu(activity);
    }

    /**
     * Calls onOptionsItemSelected directly with the menu's item instead of clicking it.
     */
    private void select(int id) {
        activity.onOptionsItemSelected(menu().findItem(id));
        TestDocs.idle();
    }

    /**
     * Presses the positive button of the most recently shown dialog, so the caller must have just
     * opened one.
     */
    private static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDocs.idle();
    }

    @Test
    public void listsValidDocumentsNewestFirstWithPageCount() {
        start();
        List<View> rows = rows();
        // Broken is not counted, which leaves Newer and Older.
        assertEquals(2, rows.size());
        assertEquals("Newer", text(rows.get(0), R.id.doc_row_file_name));
        // The count text is plural for 2 and singular for 1, as the next two assertions show.
        assertEquals("2 pages", text(rows.get(0), R.id.doc_row_file_size));
        assertEquals("Older", text(rows.get(1), R.id.doc_row_file_name));
        assertEquals("1 page", text(rows.get(1), R.id.doc_row_file_size));
        assertEquals("My documents", activity.getActionBar().getTitle());
    }

    @Test
    public void longPressSelectsAndDeleteRemovesAfterConfirm() {
        start();
        assertFalse(menu().findItem(R.id.menu_delete).isVisible());
        // Row 1 is Older. A long press enters selection mode, which shows the delete and rename
        // items.
        rows().get(1).performLongClick();
        assertTrue(menu().findItem(R.id.menu_delete).isVisible());
        assertTrue(menu().findItem(R.id.menu_rename).isVisible());

        select(R.id.menu_delete);
        // Choosing delete only asks for confirmation; the folder stays until OK is pressed.
        assertTrue(new File(docs, "Older").exists());
        clickOk();
        assertFalse(new File(docs, "Older").exists());
        assertEquals(1, rows().size());
        // After the deletion the selection is gone, so the delete item is hidden again.
        assertFalse(menu().findItem(R.id.menu_delete).isVisible());
    }

    @Test
    public void renameChangesTheOneSelectedFolderAndEmptyNameChangesNothing() {
        start();
        rows().get(1).performLongClick();
        select(R.id.menu_rename);
        // The rename dialog's view is the text field, and it is filled with the selected folder's
        // current name.
        EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Older", input.getText().toString());
        input.setText("");
        clickOk();
        // Confirming an empty name leaves the folder as it was.
        assertTrue(new File(docs, "Older").exists());

        // Rename is chosen again without a new long press, so the selection outlived the empty
        // rename.
        select(R.id.menu_rename);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Receipts");
        clickOk();
        assertFalse(new File(docs, "Older").exists());
        assertTrue(new File(docs, "Receipts").isDirectory());
        // The renamed document still sorts second, in Older's old place.
        assertEquals("Receipts", text(rows().get(1), R.id.doc_row_file_name));
    }

    @Test
    public void backClearsTheSelectionBeforeLeaving() {
        start();
        rows().get(0).performLongClick();
        // In selection mode every row shows its checkbox, including row 1, which was not pressed.
        assertEquals(View.VISIBLE, rows().get(1).findViewById(R.id.doc_row_checkbox).getVisibility());
        // The first back press only ends selection mode; the second one finishes the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(menu().findItem(R.id.menu_delete).isVisible());
        assertEquals(View.GONE, rows().get(1).findViewById(R.id.doc_row_checkbox).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
