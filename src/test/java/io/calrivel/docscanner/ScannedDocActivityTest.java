/*
 * Robolectric tests of one document's page grid, the page preview with its export, swipe and edit,
 * the saved-files list with its unread badge, and the error paths. setUp builds the document Mine
 * with pages p1 and p2, and a second document, Other, that serves as a move target. p1 has an 80
 * by 90 original, POINTS, rotation 90 and a 10 by 15 thumbnail. The helpers start each screen from
 * the intent the previous screen started, so the tests follow the app's own chain of screens. The
 * preview's page is the fragment in android.R.id.home, and shown() reports the size of the bitmap
 * in its photo view.
 */
package io.calrivel.docscanner;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static io.calrivel.docscanner.TestDocs.menu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import io.calrivel.docscanner.model.ScanFolder;
import io.calrivel.docscanner.model.ScanPage;
import io.calrivel.docscanner.model.ScannedData;
import io.calrivel.docscanner.utils.FileUtils;
import io.calrivel.docscanner.utils.UnreadFilesBadge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The document screen, the page preview and the saved files. */
@RunWith(RobolectricTestRunner.class)
public class ScannedDocActivityTest {
    /**
     * Corners in the order top left, bottom left, bottom right, top right: a 40 by 60 rectangle
     * inside p1's 80 by 90 original.
     */
    private static final float[] POINTS = {10, 10, 10, 70, 50, 70, 50, 10};
    private File docs;
    private File mine;

    @Before
    public void setUp() throws Exception {
        docs = TestDocs.setUp();
        mine = new File(docs, "Mine");
        TestDocs.writePage(new File(docs, "Other"), "o1", Color.RED);
        // p1: a 10 x 15 thumbnail; its original's 40 x 60 quadrilateral is turned by 90 degrees.
        File p1 = TestDocs.writePage(mine, "p1", Bitmap.createBitmap(80, 90, Bitmap.Config.ARGB_8888), POINTS, 90);
        TestDocs.writePng(Bitmap.createBitmap(10, 15, Bitmap.Config.ARGB_8888), new File(p1, ".thumb"));
        // p1 is nine seconds older than p2 and takes grid position 0, which is the page that
        // openFirstPage opens and the first deletion removes.
        p1.setLastModified(System.currentTimeMillis() - 9000);
        TestDocs.writePage(mine, "p2", Color.BLUE);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestDocs.idle();
        return activity;
    }

    /**
     * Builds a fresh view for the adapter position, so it shows the current selection state.
     */
    private static View item(Activity activity, int id, int position) {
        AdapterView<?> list = activity.findViewById(id);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Clicks every row whose item text equals the name; a ScanFolder's text is its folder name.
     */
    private static void clickDoc(Activity list, String name) {
        ListView view = list.findViewById(R.id.listView);
        for (int i = 0; i < view.getCount(); i++) {
            if (name.equals(String.valueOf(view.getItemAtPosition(i)))) {
                item(list, R.id.listView, i).performClick();
            }
        }
    }

    private static void select(Activity activity, int id) {
        activity.onOptionsItemSelected(menu(activity).findItem(id));
        TestDocs.idle();
    }

    private static void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        TestDocs.idle();
    }

    private static void assertToast(int id) {
        assertEquals(RuntimeEnvironment.getApplication().getString(id), ShadowToast.getTextOfLatestToast());
    }

    private ScannedDocActivity startMine() {
        return start(ScannedDocActivity.class, new Intent().putExtra("scanned_doc", new ScanFolder(mine)));
    }

    private PreviewActivity openFirstPage() {
        ScannedDocActivity doc = startMine();
        item(doc, R.id.gridView, 0).performClick();
        return start(PreviewActivity.class, shadowOf(doc).getNextStartedActivity());
    }

    private Intent open(String page) {
        return new Intent().putExtra("scanned_file", new ScanPage(new File(mine, page)));
    }

    /**
     * The preview shows its current page as the fragment placed in android.R.id.home.
     */
    private static Fragment page(Activity preview) {
        return preview.getFragmentManager().findFragmentById(android.R.id.home);
    }

    /**
     * Gives the displayed bitmap's size as width x height, for example 60x40.
     */
    private static String shown(Activity preview) {
        ImageView photo = page(preview).getView().findViewById(R.id.photoView);
        Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static void click(Activity preview, int id) {
        page(preview).getView().findViewById(id).performClick();
        TestDocs.idle();
    }

    private static void exportAs(Activity preview, String name) {
        click(preview, R.id.preview_export_btn);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
        clickDialog(BUTTON_POSITIVE);
    }

    /**
     * The unread export count as stored in the unread_files preferences; it reads 0 when nothing
     * is stored.
     */
    private static int unread() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("unread_files", 0).getInt("count", 0);
    }

    /** The badge's top right corner, red while there are unread files. */
    private static int badge(Activity activity) {
        Bitmap badge = ((BitmapDrawable) menu(activity).findItem(R.id.menu_saved_files).getIcon()).getBitmap();
        // Samples the pixel at three quarters of the width and one sixteenth of the height, for
        // example (36, 3) on a 48 px icon.
        return badge.getPixel(badge.getWidth() * 3 / 4, badge.getHeight() / 16);
    }

    @Test
    public void documentScreenShowsPagesDeletesAndMovesThemToAnotherDocument() {
        DocListActivity list = start(DocListActivity.class, null);
        clickDoc(list, "Mine");
        ScannedDocActivity doc = start(ScannedDocActivity.class, shadowOf(list).getNextStartedActivity());
        // The document screen's title is the folder name.
        assertEquals("Mine", doc.getTitle().toString());
        assertEquals(2, ((AdapterView<?>) doc.findViewById(R.id.gridView)).getCount());

        item(doc, R.id.gridView, 0).performLongClick();
        assertTrue(menu(doc).findItem(R.id.menu_delete).isVisible());
        // Back only ends the selection, and the screen stays open.
        doc.onBackPressed();
        assertFalse(doc.isFinishing());
        assertFalse(menu(doc).findItem(R.id.menu_delete).isVisible());

        item(doc, R.id.gridView, 0).performLongClick();
        select(doc, R.id.menu_delete);
        // After confirming, p1 is removed and only p2 is left.
        clickDialog(BUTTON_POSITIVE);
        assertArrayEquals(new String[]{"p2"}, mine.list());

        item(doc, R.id.gridView, 0).performLongClick();
        select(doc, R.id.menu_move);
        IntentForResult pick = shadowOf(doc).getNextStartedActivityForResult();
        // Move opens the list screen for a result, where it serves as a folder picker; tapping
        // Other sets the picker's result, which is passed back to the document screen.
        DocListActivity picker = start(DocListActivity.class, pick.intent);
        clickDoc(picker, "Other");
        shadowOf(doc).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // p2 now lies under Other with its data file, and the document screen closes.
        assertTrue(new File(docs, "Other/p2/data.json").exists());
        assertTrue(doc.isFinishing());
    }

    @Test
    public void previewShowsTheTappedPageWarpedExportsAndSwipes() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        // Background loads are queued instead of run, so each stage of loading can be run and
        // checked one at a time.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        PreviewActivity preview = openFirstPage();
        // The first two queued loads show p1's 10 by 15 thumbnail. The third shows the crop of the
        // 40 by 60 rectangle turned a quarter turn, 60 by 40.
        for (String expected : new String[]{"10x15", "10x15", "60x40"}) {
            tasks.remove(0).run();
            TestDocs.idle();
            assertEquals(expected, shown(preview));
        }
        // From here on, background tasks run at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        exportAs(preview, "scan");
        File png = new File(FileUtils.getPublicDir(), "scan.png");
        // The exported PNG keeps the 60 px width of the turned crop, and each export raises the
        // unread count by one.
        assertEquals(60, BitmapFactory.decodeFile(png.getPath()).getWidth());
        assertEquals(1, unread());
        // Setting the time to 0 shows whether the file is written again: a second export under the
        // same name waits for the overwrite confirmation.
        png.setLastModified(0);
        exportAs(preview, "scan");
        assertEquals(0, png.lastModified());
        clickDialog(BUTTON_POSITIVE);
        assertTrue(png.lastModified() > 0);
        assertEquals(2, unread());
        // A name of only a space is refused with the error toast.
        exportAs(preview, " ");
        assertToast(R.string.error);

        View pager = (View) page(preview).getView().getParent();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // The touch goes down at x 300, moves to 180 and lifts at 60, a 240 px swipe to the
            // left that brings up the next page, p2.
            pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 300 - 120 * i, 200, 0));
        }
        TestDocs.idle();
        assertEquals(new ScanPage(new File(mine, "p2")), page(preview).getArguments().getSerializable("scanned_file"));
        assertEquals("40x60", shown(preview));
    }

    @Test
    public void aPreviewClosedWhileItsThumbnailLoadsStartsNoFurtherLoad() {
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // The preview is destroyed while its first load is still queued; running that load
        // afterwards must queue nothing more.
        Robolectric.buildActivity(PreviewActivity.class, open("p1")).setup().destroy();
        tasks.remove(0).run();
        TestDocs.idle();
        assertEquals(0, tasks.size());
    }

    @Test
    public void savedFilesListsExportsNewestFirstClearsTheBadgeAndOpensOne() throws Exception {
        File old = new File(FileUtils.getPublicDir(), "old.png");
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        TestDocs.writePng(bitmap, old);
        // old.png is nine seconds older than new.png, which sets the newest-first order; the
        // subfolder is left out of the list.
        old.setLastModified(System.currentTimeMillis() - 9000);
        TestDocs.writePng(bitmap, new File(old.getParent(), "new.png"));
        new File(old.getParent(), "folder").mkdir();
        ScannedDocActivity doc = startMine();
        UnreadFilesBadge.getInstance().incrementUnread(doc);
        // With one unread file the badge's corner pixel is red.
        assertEquals(Color.RED, badge(doc));

        select(doc, R.id.menu_saved_files);
        SavedFilesActivity saved = start(SavedFilesActivity.class, shadowOf(doc).getNextStartedActivity());
        ListView list = saved.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        assertEquals("new.png", list.getItemAtPosition(0));
        // Opening the saved files clears the count, and the corner pixel becomes fully
        // transparent.
        assertEquals(0, badge(doc));
        // Position 1 is old.png. Tapping it starts a view intent with the file Uri and the PNG
        // type.
        shadowOf(list).performItemClick(1);
        Intent view = shadowOf(saved).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(old), view.getData());
        assertEquals("image/png", view.getType());
    }

    @Test
    public void editRewritesThePageAndThePreviewReloadsIt() throws Exception {
        PreviewActivity preview = openFirstPage();
        click(preview, R.id.preview_edit_btn);
        // Edit opens the crop screen for a result on the same page.
        Intent edit = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), edit.getComponent().getClassName());
        CropActivity crop = start(CropActivity.class, edit);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        crop.onClickCrop(null);
        TestDocs.idle();
        crop.onClickRotate(null);
        // The second crop after a rotation saves straight into p1, with no naming dialog.
        crop.onClickCrop(null);
        TestDocs.idle();
        ScannedData data = new ScanPage(new File(mine, "p1")).getScannedData();
        // The existing 90 degrees plus one more quarter turn give 180, while the points stay
        // within 0.5 of POINTS.
        assertEquals(180, data.rotation);
        assertArrayEquals(POINTS, data.getPoints(), 0.5f);
        // At 180 degrees the 40 by 60 crop stays upright, so the new thumbnail is 60 tall.
        assertEquals(60, BitmapFactory.decodeFile(new File(mine, "p1/.thumb").getPath()).getHeight());

        // The preview keeps the old image until the crop screen's result arrives, and then reloads
        // it at 40 by 60.
        assertEquals("60x40", shown(preview));
        shadowOf(preview).receiveResult(edit, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        TestDocs.idle();
        assertEquals("40x60", shown(preview));
    }

    @Test
    public void selectionTapsToggleAndAFailedMoveKeepsThePage() throws Exception {
        ScannedDocActivity doc = startMine();
        item(doc, R.id.gridView, 0).performLongClick();
        // Once one page is selected, every page shows its checkbox.
        assertEquals(View.VISIBLE, item(doc, R.id.gridView, 1).findViewById(R.id.page_item_checkbox).getVisibility());
        // A tap in selection mode toggles p2 instead of opening the preview.
        item(doc, R.id.gridView, 1).performClick();
        assertNull(shadowOf(doc).getNextStartedActivity());
        // Both pages are selected; a page of the same name in the target cannot be replaced.
        TestDocs.writePage(new File(docs, "Other"), "p1", Color.RED);
        select(doc, R.id.menu_move);
        // The picker's answer is faked with the pick_mode extra naming Other.
        shadowOf(doc).receiveResult(shadowOf(doc).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("pick_mode", new ScanFolder(new File(docs, "Other"))));
        assertToast(R.string.error);
        // p2 moves, but p1 clashes with Other's p1 and stays; the error toast shows and the screen
        // stays open.
        assertArrayEquals(new String[]{"p1"}, mine.list());
        assertFalse(doc.isFinishing());
    }

    @Test
    public void aBrokenPageShowsTheRetryTextAndTheScreenClosesForABadPageOrNoStorage() throws Exception {
        File original = new File(mine, "p1/.original_file");
        byte[] png = Files.readAllBytes(original.toPath());
        // The original is overwritten with three bytes that cannot be decoded as an image.
        Files.write(original.toPath(), new byte[]{1, 2, 3});
        PreviewActivity preview = openFirstPage();
        View info = page(preview).getView().findViewById(R.id.preview_info_text);
        // The failed load shows the info text, and exporting before an image is ready only shows
        // the please-wait toast.
        assertEquals(View.VISIBLE, info.getVisibility());
        click(preview, R.id.preview_export_btn);
        assertToast(R.string.please_wait);
        Files.write(original.toPath(), png);
        // With the original restored, tapping the info text loads the page again, hides the text
        // and shows the 60 by 40 crop.
        click(preview, R.id.preview_info_text);
        assertEquals(View.GONE, info.getVisibility());
        assertEquals("60x40", shown(preview));
        click(preview, R.id.preview_export_btn);
        // Declining the export dialog writes nothing to the public folder.
        clickDialog(BUTTON_NEGATIVE);
        assertEquals(0, FileUtils.getPublicDir().list().length);

        // Data with only two points makes the preview close with the error toast.
        Files.write(new File(mine, "p1/data.json").toPath(), "{points: [1, 2]}".getBytes());
        assertTrue(start(PreviewActivity.class, open("p1")).isFinishing());
        assertToast(R.string.error);
        // With the storage write permission denied, the preview also closes, even for the valid
        // page p2.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(start(PreviewActivity.class, open("p2")).isFinishing());
    }
}
