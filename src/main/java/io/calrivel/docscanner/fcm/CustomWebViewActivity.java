package io.calrivel.docscanner.fcm;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import io.calrivel.docscanner.BaseActivity;
import io.calrivel.docscanner.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomWebViewActivity extends BaseActivity {
    private WebView webView;
    private ProgressBar progressBar;
    private RelativeLayout reloadHolder;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_web_view_activity);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.webView_progress);
        reloadHolder = findViewById(R.id.webView_reload_holder);
        url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        // finish does not stop this method, so the return keeps the rest from running with a null
        // or unusable URL.
        if (url == null || url.length() < 4) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (title != null)
            setTitle(title);

        progressBar.setMax(100);
        // setProgressTintList exists only from API 21; older versions tint the progress drawable
        // with the same ARGB color through a filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(ColorStateList.valueOf(0xff9c27b0));
        } else {
            progressBar.getProgressDrawable().setColorFilter(0xff9c27b0, PorterDuff.Mode.SRC_IN);
        }

        if (!isNetworkAvailable(getApplicationContext())) {
            showNetworkError();
        } else {
            loadPage(url);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPage(String url) {
        // Each call installs fresh clients and settings, so reloads from the menu or reload button
        // repeat this whole setup.
        webView.setWebChromeClient(new ProgressChromeClient());
        final WebSettings webSetting = webView.getSettings();
        webSetting.setAllowFileAccess(false);
        webSetting.setAllowContentAccess(false);
        // The file-URL access settings exist only from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSetting.setAllowFileAccessFromFileURLs(false);
            webSetting.setAllowUniversalAccessFromFileURLs(false);
        }
        webView.loadUrl(url);
        webSetting.setAppCacheEnabled(true);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setDomStorageEnabled(true);
        webSetting.setJavaScriptEnabled(true);

        progressBar.setProgress(0);
        webView.setWebViewClient(new LinkWebViewClient());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history before leaving the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void showNetworkError() {
        reloadHolder.setVisibility(View.VISIBLE);
        // The dialog is skipped while the activity is finishing, since no window would be left to
        // show it in.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error))
                    .setCancelable(false)
                    .setMessage(getString(R.string.connect_network_webview))
                    .setPositiveButton(android.R.string.ok, CustomWebViewActivity::dismissDialog)
                    .show();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }


    /**
     * Public with a View parameter, the shape a layout onClick handler needs; it hides the reload
     * holder before checking the network again.
     */
    public void reloadWebView(View v) {
        reloadHolder.setVisibility(View.GONE);
        if (!isNetworkAvailable(getApplicationContext())) {
            showNetworkError();
        } else {
            loadPage(url);
        }
    }


    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            setTitle(title);
        }
    }

    private class LinkWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("intent://") && url.contains("scheme=http")) {
                url = Uri.decode(url);
                Pattern pattern = Pattern.compile("intent://(.*?)#");
                Matcher m = pattern.matcher(url);
                if (m.find()) {
                    String realUrl = m.group(1);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((url.contains("scheme=https") ? "https://" : "http://") + realUrl));
                    startActivity(browserIntent);
                    return true;
                } else {
                    return false;
                }
            }
            // Any other URL is loaded in this same WebView, and returning true stops the default
            // handling.
            view.loadUrl(url);
            return true;
        }
    }


    /**
     * A network that is still connecting counts as available; a missing service or no active
     * network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.webview_menu_share:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, url);
                intent.setType("text/plain");
                startActivity(intent);
                return true;
            case R.id.webview_menu_copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard == null) {
                    Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                } else {
                    ClipData clip = ClipData.newPlainText("URL", url);
                    clipboard.setPrimaryClip(clip);
                }
                return true;
            case R.id.webview_menu_reload:
                // Unlike the reload button, this reloads without checking the network first.
                loadPage(url);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
