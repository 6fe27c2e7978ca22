/*
 * Tests combining scanned pages onto one sheet, from selecting pages in ScannedDocActivity through
 * CombineStyleChooser to the save dialog that writes PNG or JPEG files. Further tests drive the
 * custom paper size dialog and its persistence across chooser instances, and check the layout math
 * of the bundled styles and CornerDrawer. Each test starts from storage emptied by TestDocs.setUp,
 * and TestDocs.idle follows each action so posted work has finished before anything is asserted.
 */
package io.calrivel.docscanner.combiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.gson.Gson;

import io.calrivel.docscanner.R;
import io.calrivel.docscanner.ScannedDocActivity;
import io.calrivel.docscanner.TestDocs;
import io.calrivel.docscanner.model.ScanFolder;
import io.calrivel.docscanner.utils.AssetReader;
import io.calrivel.docscanner.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CombineTest {
    /**
     * Documents folder returned by TestDocs.setUp, renewed before each test.
     */
    private File docs;

    @Before
    public void setUp() {
        docs = TestDocs.setUp();
    }

    /**
     * Builds a fresh chooser without an intent; later calls give new instances, which shows what
     * the chooser restores on its own.
     */
    private static CombineStyleChooser chooser() {
        CombineStyleChooser chooser = Robolectric.buildActivity(CombineStyleChooser.class).setup().get();
        TestDocs.idle();
        return chooser;
    }

    private static Spinner spinner(Activity chooser) {
        return chooser.findViewById(R.id.combine_style_chooser_paper_size_spinner);
    }

    /**
     * Feeds the chooser's result back as the activity's result, then fills the save dialog this
     * opens. format is the id of a view inside that dialog, clicked to pick the file type, and the
     * name excludes the extension.
     */
    private static void save(Activity activity, Intent chooserIntent, Intent result, int format, String name) {
        shadowOf(activity).receiveResult(chooserIntent, Activity.RESULT_OK, result);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(format).performClick();
        ((EditText) dialog.findViewById(R.id.save_file_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDocs.idle();
    }

    @Test
    public void twoPagesCombinedOnAnA4SheetAsPngAndJpeg() throws Exception {
        File doc = new File(docs, "Doc");
        // The page folders get distinct times a minute apart; the pixel checks below expect p1's
        // red on the top half and p2's blue on the bottom.
        TestDocs.writePage(doc, "p1", Color.RED).setLastModified(System.currentTimeMillis() - 60_000);
        TestDocs.writePage(doc, "p2", Color.BLUE);
        ScannedDocActivity activity = Robolectric.buildActivity(ScannedDocActivity.class,
                new Intent().putExtra("scanned_doc", new ScanFolder(doc))).setup().get();
        TestDocs.idle();
        GridView grid = activity.findViewById(R.id.gridView);
        // Long-clicking both cells selects the two pages, after which the combine item must be
        // visible in the menu.
        grid.getAdapter().getView(0, null, grid).performLongClick();
        grid.getAdapter().getView(1, null, grid).performLongClick();
        Menu menu = TestDocs.menu(activity);
        assertTrue(menu.findItem(R.id.menu_combine).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_combine));

        // The combine action starts the chooser for a result; Robolectric only records that start,
        // so the test builds the chooser itself from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CombineStyleChooser.class.getName(), started.intent.getComponent().getClassName());
        CombineStyleChooser chooser = Robolectric.buildActivity(CombineStyleChooser.class, started.intent).setup().get();
        TestDocs.idle();
        Spinner spinner = spinner(chooser);
        String[] listed = new String[spinner.getCount()];
        for (int i = 0; i < listed.length; i++) {
            listed[i] = ((PaperSize) spinner.getItemAtPosition(i)).name;
        }
        // Four fixed sizes in order, then a last sentinel entry that stands for adding a new
        // custom size; A4 is selected first.
        assertEquals(Arrays.asList("A4", "A5", "Letter", "Legal", chooser.getString(R.string.new_custom_size)),
                Arrays.asList(listed));
        assertEquals(0, spinner.getSelectedItemPosition());
        GridView styles = chooser.findViewById(R.id.gridView);
        View two = styles.getAdapter().getView(1, null, styles);
        // The style's preview follows the sheet's aspect ratio: 256 wide, 362 high for A4.
        Bitmap preview = ((BitmapDrawable) ((ImageView) two.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        assertEquals(362, preview.getHeight());
        two.performClick();
        // Clicking a style finishes the chooser at once, returning the style and the selected
        // paper size as serializable extras.
        assertTrue(chooser.isFinishing());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals("Two per sheet", ((CombineStyle) result.getSerializableExtra("combine_style")).name);
        assertEquals("A4", ((PaperSize) result.getSerializableExtra("paper_size")).name);

        save(activity, started.intent, result, R.id.save_format_png, "sheet");
        Bitmap sheet = BitmapFactory.decodeFile(new File(FileUtils.getPublicDir(), "sheet.png").getPath());
        // 2480 x 3508 matches A4 at 300 dpi: 210 / 25.4 * 300 = 2480.3 and 297 / 25.4 * 300 =
        // 3507.9.
        assertEquals(2480, sheet.getWidth());
        assertEquals(3508, sheet.getHeight());
        // Two per sheet splits at 1754, so (1240, 877) is the centre of the top half and 2631 =
        // 1754 + 877 the centre of the bottom; (20, 20) lies in the white margin.
        assertEquals(Color.RED, sheet.getPixel(1240, 877));
        assertEquals(Color.BLUE, sheet.getPixel(1240, 2631));
        assertEquals(Color.WHITE, sheet.getPixel(20, 20));

        save(activity, started.intent, result, R.id.save_format_jpeg, "sheet2");
        assertTrue(new File(FileUtils.getPublicDir(), "sheet2.jpg").length() > 0);
        // Each saved file raises the unread count by one, so two saves give 2.
        assertEquals(2, activity.getSharedPreferences("unread_files", Context.MODE_PRIVATE).getInt("count", 0));
    }

    @Test
    public void customSizeDialogRejectsBadEntriesSavesAGoodOneAndTheLastSizeIsKept() {
        CombineStyleChooser chooser = chooser();
        Spinner spinner = spinner(chooser);
        // The first five entries have a blank name, a zero width, a zero height, a non-number or
        // an empty field; the last is a valid 85.6 x 54 size and ends the loop with the size
        // added.
        String[][] bad = {{" ", "100", "100"}, {"Card", "0", "100"}, {"Card", "100", "0"}, {"Card", "x", "100"},
                {"Card", "100", ""}, {"Card", "85.6", "54"}};
        for (String[] entry : bad) {
            ShadowToast.reset();
            spinner.setSelection(spinner.getCount() - 1);
            TestDocs.idle();
            // The sentinel opens the dialog and the spinner goes back to the size in use.
            assertEquals(0, spinner.getSelectedItemPosition());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.size_dialog_name)).setText(entry[0]);
            ((EditText) dialog.findViewById(R.id.size_dialog_width)).setText(entry[1]);
            ((EditText) dialog.findViewById(R.id.size_dialog_height)).setText(entry[2]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestDocs.idle();
            // The final, valid entry is excluded: it must show no toast and must add an entry.
            if (entry != bad[bad.length - 1]) {
                assertEquals(chooser.getString(R.string.error), ShadowToast.getTextOfLatestToast());
                // A rejected entry adds nothing, leaving four sizes plus the sentinel.
                assertEquals(5, spinner.getCount());
            }
        }
        // Toasts were reset just before the valid entry, so zero means it raised none.
        assertEquals(0, ShadowToast.shownToastCount());
        PaperSize card = new PaperSize("Card", 85.6f, 54);
        // The new size goes in ahead of the sentinel at index 4 and becomes the selection.
        assertEquals(6, spinner.getCount());
        assertEquals(card, spinner.getItemAtPosition(4));
        assertEquals(4, spinner.getSelectedItemPosition());
        // The grid's previews now follow the landscape card: 256 * 54 / 85.6 = 161.5.
        GridView styles = chooser.findViewById(R.id.gridView);
        ImageView image = styles.getAdapter().getView(0, null, styles).findViewById(R.id.imageView);
        assertEquals(161, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

        // A newly built chooser opens on the custom size, and after selecting A5 another new one
        // opens on A5, so the last choice is stored outside the activity.
        assertEquals(4, spinner(chooser()).getSelectedItemPosition());
        spinner.setSelection(1);
        TestDocs.idle();
        assertEquals(1, spinner(chooser()).getSelectedItemPosition());
    }

    @Test
    public void stylesSplitTheSheetAndPagesAreFittedCentredInsideTheMargin() {
        CombineStyle[] styles = new Gson().fromJson(
                AssetReader.readAsset(RuntimeEnvironment.getApplication(), "combine_styles.json"), CombineStyle[].class);
        // The first style covers the whole sheet, and the second splits it into top and bottom
        // halves at 3508 / 2 = 1754.
        assertEquals(Arrays.asList(new Rect(0, 0, 2480, 3508)), styles[0].getCorners(2480, 3508));
        assertEquals(Arrays.asList(new Rect(0, 0, 2480, 1754), new Rect(0, 1754, 2480, 3508)),
                styles[1].getCorners(2480, 3508));
        // On an odd 101 x 51 sheet the quarter edges land at 51 and 26, so 50.5 and 25.5 round up
        // and neighbouring cells share an edge with no gap.
        assertEquals(Arrays.asList(new Rect(0, 0, 51, 26), new Rect(51, 0, 101, 26),
                new Rect(0, 26, 51, 51), new Rect(51, 26, 101, 51)), styles[2].getCorners(101, 51));

        // A 10 x 20 page in a 200 x 100 slot less 10 each side: scaled by 4 to 40 x 80, at (80, 10).
        Bitmap sheet = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        sheet.eraseColor(Color.WHITE);
        Bitmap page = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.RED);
        CornerDrawer.draw(new Canvas(sheet), page, new Rect(0, 0, 200, 100), 10);
        // The slot less its margin is 180 x 80; the scale is min(180 / 10, 80 / 20) = 4, and x =
        // 10 + (180 - 40) / 2 = 80. The red points lie 2 px inside the drawn 80..120 x 10..90 box
        // and the white points just outside it.
        int[][] red = {{82, 12}, {117, 12}, {82, 87}, {117, 87}, {100, 50}};
        int[][] white = {{77, 50}, {122, 50}, {100, 7}, {100, 92}};
        for (int[] p : red) {
            assertEquals(Color.RED, sheet.getPixel(p[0], p[1]));
        }
        for (int[] p : white) {
            assertEquals(Color.WHITE, sheet.getPixel(p[0], p[1]));
        }
    }
}
