/*
 * Edits a proxy profile in a WebView whose page is served by a local ProxyThread. onCreate picks
 * the source from the intent: a URI is fetched with ProfileFetchTask, an "existed_name" extra
 * opens a saved profile, a "has_content" extra with defaultProfileName set builds a Profile from
 * that and the "profile_name" extra, and otherwise a blank editor opens. A fetched or built
 * profile that is valid and not yet saved is saved at once and the activity finishes. applyProfile
 * starts the proxy thread, the page talks back through JavaScript alerts and prompts, the external
 * editor shares the same port over Wi-Fi as a QR code, and onDestroy closes the server.
 */
package com.ixtetro.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtetro.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import app.core.ProxyThread;
import app.core.task.ProfileFetchTask;

import com.ixtetro.base.BaseActivity;
import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.core.profile.Profile;
import com.ixtetro.log.AppHolder;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

public class EditProfileActivity extends BaseActivity {

    @BindView(R.id.webview) public WebView mWebView;
    @BindView(R.id.loading) public View mLoading;

    /**
     * Read in onCreate only when the intent's has_content extra is true; being static, it outlives
     * any single activity instance.
     */
    public static String defaultProfileName;
    /**
     * Set by applyProfile and null until then, which is why the menu handler and onDestroy check
     * it.
     */
    public ProxyThread proxyThread;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, EditProfileActivity.class));
    }

    public static void launchWithName(Context context, String name) {
        context.startActivity(new Intent(context, EditProfileActivity.class)
                .putExtra("existed_name", name));
    }

    public static void launchWithUri(Context context, Uri uri) {
        // Builds an ACTION_VIEW intent aimed at this class, so the URI arrives through
        // getIntent().getData() and takes the fetch branch in onCreate; getCanonicalName can
        // return null, and then no class is set.
        Intent data =
                new Intent(Intent.ACTION_VIEW);
        data.setData(uri);
        String className = EditProfileActivity.class.getCanonicalName();
        if (className != null) {
            data.setClassName(context.getPackageName(), className);
        }
        context.startActivity(data);
    }

    @SuppressLint({"StaticFieldLeak", "SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        ButterKnife.bind(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The debugging switch is static and applies to every WebView in the process; with
        // LOAD_NO_CACHE each load comes from the local server, and colour 0 makes the background
        // transparent.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = mWebView.getSettings();
        //noinspection SetJavaScriptEnabled
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setBackgroundColor(0);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The page closes the editor by sending the alert text "[FINISH]"; the result is
                // confirmed first so the page's script is not left waiting.
                if ("[FINISH]".equals(message)) {
                    result.confirm();
                    finish();
                    return true;
                }
                // Any other alert shows a non-cancelable dialog whose OK confirms the result;
                // returning true tells WebView the alert was handled here.
                if (!isFinishing()) {
                    new AlertDialog.Builder(EditProfileActivity.this)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("OK", (dialog, which) -> result.confirm())
                            .show();
                }
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view,
                                      String url,
                                      String message,
                                      String defaultValue,
                                      final JsPromptResult result) {
                // Prompts become a dialog with an edit box prefilled from defaultValue; OK sends
                // the typed text back to the page, Cancel cancels, and the dialog cannot be
                // dismissed any other way.
                @SuppressLint("InflateParams")
                View view1 = View.inflate(EditProfileActivity.this,
                        R.layout.dialog_webview_prompt, null);
                EditText edit = view1.findViewById(R.id.edit);
                edit.setText(defaultValue);
                AlertDialog.Builder builder
                        = new AlertDialog.Builder(EditProfileActivity.this);
                builder.setTitle(message)
                        .setView(view1)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok),
                                (dialog, which) -> result.confirm(edit.getText().toString()))
                        .setNegativeButton(R.string.cancel, (dialog, which) -> result.cancel());
                if (!isFinishing()) {
                    builder.show();
                }
                return true;
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load, so the loading view is hidden on the first load and
                // stays hidden afterwards.
                mLoading.setVisibility(View.GONE);
            }
        });

        Uri uri = getIntent().getData();
        String existedName = getIntent().getStringExtra("existed_name");
        // Both the extra and the static defaultProfileName are required; if either is missing,
        // this branch is skipped.
        boolean hasContent = getIntent().getBooleanExtra("has_content", false)
                && defaultProfileName != null;

        ProfileManager profileManager = ProfileManager.getInstance();
        if (uri != null) {
            new ProfileFetchTask(this, uri.toString()) {
                @Override
                public void onFetched(Profile profile) {
                    try {
                        // A null, invalid, content-less or already-saved profile is opened in the
                        // editor instead. A null one reaches applyProfile with canEmpty false, so
                        // it shows the invalid-profile toast and finishes.
                        if (profile == null || !profile.isValid() || profile.content == null
                                || profileManager.contains(profile.content)) {
                            showProfile(EditProfileActivity.this, profile, 0, false);
                        } else {
                            profileManager.saveProfile(profile);
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancelled() {
                    // Cancelling the fetch closes the activity.
                    finish();
                }
            }.fetch();
        } else if (!TextUtils.isEmpty(existedName)) {
            // A saved profile opens with id 1; if findProfile gives null, applyProfile shows the
            // invalid-profile toast and finishes.
            Profile p = ProfileManager.findProfile(existedName);
            applyProfile(p, 1, false);
        } else if (hasContent) {
            String name = getIntent().getStringExtra("profile_name");
            try {
                Profile profile = new Profile(name, defaultProfileName);
                if (!profile.isValid() || profile.content == null
                        || profileManager.contains(profile.content)) {
                    showProfile(this, profile, 0, false);
                } else {
                    profileManager.saveProfile(profile);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The blank editor is the only case that allows a null profile, and it uses id 0.
            applyProfile(null, 0, true);
        }
    }

    public static void showProfile(EditProfileActivity activity,
                                   Profile profile,
                                   int id,
                                   boolean canEmpty) {
        activity.applyProfile(profile, id, canEmpty);
    }

    /**
     * When profile is null, the content and name passed to ProxyThread are null and the validity
     * flag is false.
     */
    public final void applyProfile(Profile profile, int id, boolean canEmpty) {
        if (profile == null && !canEmpty) {
            Toast.makeText(this, R.string.invalid_profile, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            proxyThread = new ProxyThread(profile == null ? null : profile.content,
                    profile == null ? null : profile.name,
                    profile != null && profile.isValid(), id, () -> mWebView.post(() -> {
                        // proxyThread is checked again inside the posted task, because that task
                        // runs later.
                        if (proxyThread != null) {
                            mWebView.loadUrl("http://127.0.0.1:" + proxyThread.port
                                    + "?in_app=true");
                        }
                    }));
            proxyThread.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.external_editor) {
            // Without a proxy there is no port to share, so the item is left unhandled.
            if (proxyThread == null) {
                return false;
            }
            String ip = null;
            WifiManager wifi = (WifiManager) AppHolder.getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                if (wifiInfo != null) {
                    int address = wifiInfo.getIpAddress();
                    // Convert little-endian to big-endian if needed
                    if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                        address = Integer.reverseBytes(address);
                    }
                    byte[] ipByteArray = BigInteger.valueOf(address).toByteArray();
                    try {
                        InetAddress ipAddr = InetAddress.getByAddress(ipByteArray);
                        ip = ipAddr.getHostAddress();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Without a Wi-Fi address the feature is refused with a toast.
            if (ip == null) {
                Toast.makeText(this,
                        "This feature is only available when wifi is connected, "
                                + "please try again after connect to wifi network",
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            // The flag stays set while the dialog is open; the Stop button clears it and reloads
            // the page.
            proxyThread.externalEditing = true;

            QRCodeWriter codeWriter = new QRCodeWriter();
            String code = "http://" + ip + ":" + proxyThread.port;
            final int WIDTH = 200;
            final int HEIGHT = 200;
            Bitmap bitmap = null;
            try {
                BitMatrix bitMatrix = codeWriter.encode(code, BarcodeFormat.QR_CODE, WIDTH, HEIGHT);
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                // Each module of the 200x200 matrix becomes one black or white pixel in a
                // row-major array at index y * width + x; with width 200, pixel (3, 2) lands at
                // index 403.
                int[] codeArray = new int[width * height];
                for (int y = 0; y < height; y++) {
                    int offset = y * width;
                    for (int x = 0; x < width; x++) {
                        codeArray[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }

                // RGB_565 has no alpha channel, which is enough for black and white. If encode
                // throws, bitmap stays null and the dialog shows only the text with the URL.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                bitmap.setPixels(codeArray, 0, width, 0, 0, width, height);
            } catch (WriterException e) {
                e.printStackTrace();
            }

            @SuppressLint("InflateParams")
            View view = View.inflate(this, R.layout.dialog_external_editor, null);
            TextView textView = view.findViewById(R.id.text);
            textView.setText(getString(R.string.external_editor_dialog_content, code));
            if (bitmap != null) {
                ImageView imageView = view.findViewById(R.id.image);
                imageView.setImageBitmap(bitmap);
            }

            // The dialog is not cancelable, so Stop is the only way to close it.
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.external_editor)
                    .setView(view)
                    .setNegativeButton(getString(R.string.stop), (dialog, which) -> {
                        proxyThread.externalEditing = false;
                        mWebView.reload();
                    })
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Closes the proxy server, if one was started, before the activity is destroyed.
        if (proxyThread != null && proxyThread.server != null) {
            proxyThread.server.close();
        }
        super.onDestroy();
    }
}
