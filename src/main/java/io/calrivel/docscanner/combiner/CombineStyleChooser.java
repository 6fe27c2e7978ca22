/*
 * Lets the user pick a paper size from a spinner and a combine style from a grid, then returns
 * both to the caller as result extras and finishes. The sizes list is built from a bundled JSON
 * asset, then saved custom sizes, then one extra entry that opens a dialog for a new size instead
 * of being selected. The chosen size's width-to-height ratio sets the preview height, and the
 * adapter redraws each style's preview at that size from one shared sample bitmap. In onCreate the
 * sample bitmap must exist before any preview is drawn, and the style adapter must exist before
 * selectSize runs, because selectSize refreshes it.
 */
package io.calrivel.docscanner.combiner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import io.calrivel.docscanner.BaseActivity;
import io.calrivel.docscanner.R;
import io.calrivel.docscanner.utils.AssetReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CombineStyleChooser extends BaseActivity implements SizeDialogHelper.CustomSizeListener {
  private StyleAdapter styleAdapter;
  private Bitmap sampleBitmap;
  /**
   * The preview width stays at 256; only previewHeight changes, in selectSize, so the previews
   * keep the paper's shape.
   */
  private int previewWidth = 256;
  private int previewHeight = 256;
  private Spinner paperSpinner;
  /**
   * Entry that opens the custom-size dialog when selected; its -1 dimensions are never used for a
   * preview. loadSizes builds a new one on every reload, and selectSize finds it with equals.
   */
  private PaperSize customSize;
  private PaperSize selectedSize;
  private final List<PaperSize> sizes = new ArrayList<>();
  private ArrayAdapter<PaperSize> paperAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.combine_style_chooser);

    createSampleBitmap();

    paperSpinner = findViewById(R.id.combine_style_chooser_paper_size_spinner);
    paperAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, sizes);
    paperSpinner.setAdapter(paperAdapter);
    // loadSizes calls paperAdapter.notifyDataSetChanged, so it must run after the adapter is
    // created.
    loadSizes();

    selectedSize = SizeDialogHelper.loadLastSize(this);
    if (selectedSize == null) {
      // The list always ends with the custom entry, so index 0 exists even when the asset and the
      // saved custom sizes are both empty.
      selectedSize = sizes.get(0);
    } else {
      int position = sizes.indexOf(selectedSize);
      // Index 0 is already the spinner's default. A result of -1 means the saved size is no longer
      // listed, so the spinner is left alone while selectedSize keeps the loaded value.
      if (position > 0) {
        paperSpinner.setSelection(position);
      }
    }
    paperSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        PaperSize size = paperAdapter.getItem(position);
        selectSize(size);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    GridView gridView = findViewById(R.id.gridView);
    styleAdapter = new StyleAdapter(this, loadStyles());
    gridView.setAdapter(styleAdapter);

    // Calls selectSize directly so that previewHeight matches the starting size and the size is
    // saved before the user changes anything.
    selectSize(selectedSize);
  }

  private void loadSizes() {
    sizes.clear();
    String json = AssetReader.readAsset(this, "paper_sizes.json");
    PaperSize[] sizeArray = new Gson().fromJson(json, PaperSize[].class);
    sizes.addAll(Arrays.asList(sizeArray));
    sizes.addAll(SizeDialogHelper.loadCustomSizes(this));
    customSize = new PaperSize(getString(R.string.new_custom_size), -1, -1);
    sizes.add(customSize);
    paperAdapter.notifyDataSetChanged();
  }

  public void selectSize(PaperSize size) {
    if (size == null) {
      return;
    }
    // The custom entry leaves selectedSize unchanged; a new size comes back later through
    // onSizeSaved.
    if (size.equals(customSize)) {
      showCustomSizeDialog();
    } else {
      selectedSize = size;
      // Worked example: a size of 210 by 297 gives a ratio of about 0.707, so previewHeight is
      // round(256 / 0.707), which is 362.
      float ratio = size.width / (float) size.height;
      previewHeight = Math.round(previewWidth / ratio);

      styleAdapter.notifyDataSetChanged();
      SizeDialogHelper.saveLastSize(this, size);
    }
  }

  private void showCustomSizeDialog() {
    // Moves the spinner back to the last real size so the custom entry does not stay shown behind
    // the dialog.
    paperSpinner.setSelection(sizes.indexOf(selectedSize));
    SizeDialogHelper.showSizeDialog(this, R.string.new_custom_size);
  }

  @Override
  public void onSizeSaved(PaperSize size) {
    // Reloading picks up the newly saved size and also replaces customSize. Setting a position
    // above 0 then leads into selectSize through the spinner listener.
    loadSizes();
    int position = sizes.indexOf(size);
    if (position > 0) {
      paperSpinner.setSelection(position);
    }
  }

  private CombineStyle[] loadStyles() {
    String json = AssetReader.readAsset(this, "combine_styles.json");
    return new Gson().fromJson(json, CombineStyle[].class);
  }

  private void createSampleBitmap() {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(4.5f);

    // The sample is a 180 by 128 white card with a 4.5-pixel outline. Rounded corners are drawn
    // only on Lollipop and later, where the float-coordinate drawRoundRect overload exists.
    sampleBitmap = Bitmap.createBitmap(180, 128, Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(sampleBitmap);
    canvas.drawColor(Color.WHITE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      canvas.drawRoundRect(0, 0, 180, 128, 5, 5, paint);
    } else {
      canvas.drawRect(0, 0, 180, 128, paint);
    }
  }

  @Override
  protected void onDestroy() {
    // After this recycle, getView must no longer draw, because every preview reads sampleBitmap.
    sampleBitmap.recycle();
    Runtime.getRuntime().gc();

    super.onDestroy();
  }

  private class StyleAdapter extends ArrayAdapter<CombineStyle> {
    StyleAdapter(Context context, CombineStyle[] styles) {
      super(context, 0, styles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.combine_style_item, parent, false);
      }
      ImageView imageView = convertView.findViewById(R.id.imageView);
      CombineStyle item = getItem(position);
      if (item == null) {
        return convertView;
      }

      // Each call allocates a new preview bitmap of the current preview size and draws the sample
      // into every rectangle the style returns for that size.
      List<Rect> rects = item.getCorners(previewWidth, previewHeight);
      Bitmap bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.RGB_565);
      Canvas canvas = new Canvas(bitmap);
      canvas.drawColor(Color.WHITE);
      for (Rect rect : rects) {
        CornerDrawer.draw(canvas, sampleBitmap, rect, 10);
      }
      imageView.setImageBitmap(bitmap);

      TextView textView = convertView.findViewById(R.id.textView);
      textView.setText(item.name);

      convertView.setOnClickListener(v -> onStyleClicked(item, v));

      return convertView;
    }

    private void onStyleClicked(CombineStyle item, View v) {
      Intent intent = new Intent();
      // The caller reads the result under the keys combine_style and paper_size.
      intent.putExtra("combine_style", item);
      intent.putExtra("paper_size", selectedSize);
      setResult(RESULT_OK, intent);
      finish();
    }
  }
}
