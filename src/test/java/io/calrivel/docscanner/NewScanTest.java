/*
 * Robolectric tests of adding a scanned page: picking an image through the gallery button, corner
 * detection and cropping on the crop screen, rotating, naming and saving. It also checks
 * Native.cropBitmap, CropTask.rotateCorners and the validity rules of ScannedData and ScanPage
 * directly. setUp draws the white quadrilateral QUAD on a dark 600 by 800 bitmap and writes it to
 * photo.png, which gives the detector a known outline to find. pickAndCrop plays the picker round
 * trip and builds CropActivity from the intent the calling screen starts. click and answer press
 * buttons and fill the naming dialog, idling after each.
 */
package io.calrivel.docscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.view.View;

import io.calrivel.docscanner.model.ScanFolder;
import io.calrivel.docscanner.model.ScanPage;
import io.calrivel.docscanner.model.ScannedData;
import io.calrivel.docscanner.tasks.CropTask;
import io.calrivel.docscanner.tasks.DetectTask;
import io.calrivel.docscanner.views.CropView;
import io.calrivel.docscanner.views.LensView;
import io.calrivel.perspective.Native;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NewScanTest {
    // Drawn corners in the order the app keeps them: top left, bottom left, bottom right, top right.
    private static final float[] QUAD = {120, 100, 90, 690, 500, 720, 470, 70};
    private File docs;
    /**
     * Written to the parent of docs, so the picked photo never shows up as a document and
     * listFiles of docs sees only what the app saved.
     */
    private File image;

    @Before
    public void setUp() throws Exception {
        docs = TestDocs.setUp();
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 40, 40));
        Path path = new Path();
        path.moveTo(QUAD[0], QUAD[1]);
        // Adds lines to the three remaining corners; close() joins the last corner back to the
        // first.
        for (int i = 2; i < 8; i += 2) path.lineTo(QUAD[i], QUAD[i + 1]);
        path.close();
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        new Canvas(bitmap).drawPath(path, paint);
        image = new File(docs.getParentFile(), "photo.png");
        TestDocs.writePng(bitmap, image);
    }

    /** Gallery button on a list screen, the picker's answer, then the crop screen it starts. */
    private CropActivity pickAndCrop(Activity screen, File picked) {
        screen.findViewById(R.id.fab_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // A RESULT_OK answer with the photo's file Uri as data is what makes the screen start the
        // crop screen.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), intent.getComponent().getClassName());
        // The crop screen is built from the very intent the list screen started, so it sees the
        // same extras.
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        TestDocs.idle();
        return crop;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        TestDocs.idle();
    }

    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDocs.idle();
    }

    /**
     * Returns the crop view's eight corner coordinates in the same order as QUAD.
     */
    private static float[] corners(CropActivity crop) {
        return ((CropView) crop.findViewById(R.id.cropView)).getCornerPoints();
    }

    @Test
    public void galleryPickCropRotateAndSaveMakesANewDocument() throws Exception {
        ActivityController<DocListActivity> list = Robolectric.buildActivity(DocListActivity.class).setup();
        CropActivity crop = pickAndCrop(list.get(), image);
        // Started from the list screen, the crop screen has no scanned_doc extra, so the page goes
        // into a new document.
        assertNull(crop.getIntent().getSerializableExtra("scanned_doc"));
        float[] found = corners(crop);
        // Each detected coordinate must lie within 6 of the drawn one, in the same order.
        for (int i = 0; i < 8; i++) assertEquals("corner value " + i, QUAD[i], found[i], 6);

        // The first crop press crops the page, and the rotate button is used after it; the second
        // press asks for the page name.
        click(crop, R.id.crop_btn);
        click(crop, R.id.rotateBtn);
        // The main looper is advanced 400 ms so the rotation, read from the image view, has
        // reached 90 degrees.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(90f, crop.findViewById(R.id.imageView).getRotation(), 0);
        click(crop, R.id.crop_btn);
        answer("Page one");
        assertTrue(crop.isFinishing());

        // The new document's folder name is not fixed, so it is found as the single entry under
        // docs.
        File[] created = docs.listFiles();
        assertEquals(1, created.length);
        File page = new File(created[0], "Page one");
        assertTrue(new File(page, ScanPage.ORIGINAL_FILE).length() > 0);
        ScannedData data = new ScannedData(new File(page, ScanPage.DATA_FILE));
        // The saved points are the detected corners as they were; the quarter turn is stored on
        // its own as rotation 90.
        assertArrayEquals(found, data.getPoints(), 0.01f);
        assertEquals(90, data.rotation);
        // The crop of an upright page is portrait; the saved thumbnail is turned to landscape.
        Bitmap thumb = BitmapFactory.decodeFile(new File(page, ScanPage.THUMBNAIL).getPath());
        assertTrue(thumb.getWidth() > thumb.getHeight());

        // Pausing and resuming makes the list reload and pick up the new document; with only one
        // document, the last adapter item is that document.
        list.pause().resume();
        TestDocs.idle();
        ListView rows = list.get().findViewById(R.id.listView);
        ScanFolder doc = (ScanFolder) rows.getAdapter().getItem(rows.getAdapter().getCount() - 1);
        // A ScanFolder's text form is the folder name.
        assertEquals(created[0].getName(), doc.toString());
        assertEquals(1, doc.getCount());
    }

    @Test
    public void theOpenDocumentGetsThePageUnderANewNameOnly() throws Exception {
        File docDir = new File(docs, "Letters");
        TestDocs.writePage(docDir, "p1", Color.RED);
        // The existing page's data is kept so the file can be shown to be unchanged after the
        // overwrite is declined.
        String oldData = new String(Files.readAllBytes(new File(docDir, "p1/data.json").toPath()));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ScannedDocActivity.class)
                .putExtra("scanned_doc", new ScanFolder(docDir));
        ActivityController<ScannedDocActivity> screen = Robolectric.buildActivity(ScannedDocActivity.class, open).setup();
        CropActivity crop = pickAndCrop(screen.get(), image);
        // The document screen passes its folder on to the crop screen, so the page is added to
        // Letters and not to a new document.
        assertEquals(new ScanFolder(docDir), crop.getIntent().getSerializableExtra("scanned_doc"));
        click(crop, R.id.crop_btn);

        click(crop, R.id.crop_btn);
        // An empty name saves nothing and leaves the crop screen open.
        answer("");
        assertFalse(crop.isFinishing());
        click(crop, R.id.crop_btn);
        // The name p1 is already taken in Letters, so an overwrite confirmation appears; declining
        // it keeps the old data.json byte for byte and adds no page.
        answer("p1");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(crop.getString(R.string.file_already_exists_overwrite), shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestDocs.idle();
        assertEquals(oldData, new String(Files.readAllBytes(new File(docDir, "p1/data.json").toPath())));
        assertEquals(1, docDir.list().length);

        click(crop, R.id.crop_btn);
        // A free name saves the page into Letters. No new document appears under docs, and after a
        // resume the grid has two pages.
        answer("p2");
        assertTrue(crop.isFinishing());
        assertArrayEquals(new String[]{"Letters"}, docs.list());
        screen.pause().resume();
        assertEquals(2, ((GridView) screen.get().findViewById(R.id.gridView)).getAdapter().getCount());
    }

    @Test
    public void aUniformImageHasNoCornersAndTheDefaultOnesStayForTheCrop() throws Exception {
        Bitmap gray = Bitmap.createBitmap(450, 600, Bitmap.Config.ARGB_8888);
        gray.eraseColor(Color.GRAY);
        // A uniform image gives the detector nothing to find, so it returns null.
        assertNull(Native.detectCorners(gray));
        TestDocs.writePng(gray, image);
        CropActivity crop = pickAndCrop(Robolectric.buildActivity(DocListActivity.class).setup().get(), image);
        // No corners found: the crop view keeps its four default corners.
        assertFalse(Arrays.equals(new float[8], corners(crop)));
        click(crop, R.id.crop_btn);
        // Even without detected corners the first crop press goes ahead, and the rotate button
        // becomes visible.
        assertEquals(View.VISIBLE, crop.findViewById(R.id.rotateBtn).getVisibility());
        // A decoded image whose longer side is already 600 px is searched as it is, and kept.
        Bitmap decoded = BitmapFactory.decodeFile(image.getPath());
        // The callback ignores the points; only whether the input bitmap survives the task is
        // checked.
        new DetectTask(crop, points -> { }).execute(decoded);
        TestDocs.idle();
        assertFalse(decoded.isRecycled());
    }

    @Test
    public void theCropViewFollowsAResizeAndACancelledOrCornerlessTouch() throws Exception {
        CropActivity crop = pickAndCrop(Robolectric.buildActivity(DocListActivity.class).setup().get(), image);
        LensView lens = crop.findViewById(R.id.lensView);
        // A snapshot of the lens view from before the touch; a press followed by a cancel must
        // leave its drawing unchanged.
        Bitmap before = shot(lens);
        lens.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        lens.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 20, 20, 0));
        assertTrue(before.sameAs(shot(lens)));

        // At half the size the page is fitted anew and the corners stay on it.
        CropView view = crop.findViewById(R.id.cropView);
        float[] found = corners(crop);
        int w = view.getWidth() / 2;
        int h = view.getHeight() / 2;
        // Lays the crop view out at half its width and height, which makes it fit the page anew.
        view.layout(0, 0, w, h);
        // The 600 by 800 page is scaled to fit the smaller view. For example, w = 300 and h = 400
        // give scale min(0.5, 0.5) = 0.5.
        float scale = Math.min(w / 600f, h / 800f);
        // (h + 800 * scale) / 2 is the bottom edge of the vertically centred page, and 10 * scale
        // above it is image row 790. That row lies below the quadrilateral's lowest corner at 720,
        // so the pixel must be the dark background.
        int belowPage = shot(view).getPixel(w / 2, Math.round((h + 800 * scale) / 2 - 10 * scale));
        assertEquals(Color.rgb(40, 40, 40), belowPage);
        // The corner values come through the relayout within 1.
        assertArrayEquals(found, corners(crop), 1);

        // After an empty detection result and a drag from (20, 20) to (30, 30), the corner array
        // reads eight zeros: the drag found no corner to move.
        view.onDetected(new ArrayList<>());
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30, 30, 0));
        assertArrayEquals(new float[8], corners(crop), 0);
    }

    private static Bitmap shot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void cropSizeIsTheLongerEdgesAndOneShiftTurnsClockwise() {
        Bitmap src = Bitmap.createBitmap(200, 260, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(src).drawRect(10, 20, 70, 80, red);
        // Corners in the app's order: top left (20, 30), bottom left (10, 230), bottom right (190,
        // 230), top right (170, 30).
        float[] quad = {20, 30, 10, 230, 190, 230, 170, 30};
        Bitmap out = Native.cropBitmap(src, quad);
        // The width is the longer of the top edge (150) and the bottom edge (180), so 180. The
        // height is the longer of the left edge (about 200.25) and the right edge (about 200.998),
        // rounded to 201.
        assertEquals(180, out.getWidth());
        assertEquals(201, out.getHeight());
        // The red square from 10 to 70 covers the quadrilateral's top left, so the output's top
        // left is red and its top right is blue.
        assertEquals(Color.RED, out.getPixel(8, 8));
        assertEquals(Color.BLUE, out.getPixel(171, 8));

        // Turning the corners by 90 degrees shifts which corner comes first, so the crop comes out
        // turned clockwise: width and height swap to 201 by 180, and the red patch moves to the
        // top right.
        CropTask.rotateCorners(quad, 90);
        Bitmap turned = Native.cropBitmap(src, quad);
        assertEquals(201, turned.getWidth());
        assertEquals(180, turned.getHeight());
        assertEquals(Color.RED, turned.getPixel(192, 8));
        assertEquals(Color.BLUE, turned.getPixel(8, 8));
    }

    @Test
    public void pageDataNeedsEightPointsAQuarterTurnAndThreeFiles() throws Exception {
        File page = new File(docs, "Doc/p1");
        page.mkdirs();
        File json = new File(page, ScanPage.DATA_FILE);
        write(json, "{\"points\":[1,2,3,4,5,6,7,8]}");
        ScannedData data = new ScannedData(json);
        // Eight points and no rotation field give rotation 0 and pass the false check.
        assertTrue(data.isValid(false));
        assertEquals(0, data.rotation);
        write(json, "{\"points\":[1,2,3,4,5,6,7,8],\"rotation\":45}");
        assertFalse(data.isValid(true));
        write(json, "{\"points\":[1,2,3,4,5,6],\"rotation\":90}");
        // Six points fail even the false check.
        assertFalse(new ScannedData(json).isValid(false));

        write(new File(page, ScanPage.THUMBNAIL), "x");
        // data.json and a thumbnail are present but no original, so the page is invalid.
        assertFalse(new ScanPage(page).isValid(false));
        write(new File(page, ScanPage.ORIGINAL_FILE), "x");
        // With the original added, the false check passes even though data.json still holds six
        // points. The true check reads the data too and fails until eight points and a rotation of
        // 270 are written.
        assertTrue(new ScanPage(page).isValid(false));
        assertFalse(new ScanPage(page).isValid(true));
        write(json, "{\"points\":[1,2,3,4,5,6,7,8],\"rotation\":270}");
        assertTrue(new ScanPage(page).isValid(true));
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
    }
}
