/*
 * Runs a full-screen camera scanner limited to QR codes. The camera starts in onResume and stops
 * in onPause, so it runs only while the activity is in the foreground. Each decoded text is logged
 * and then opened as a URI with ACTION_VIEW if some installed activity handles it, after which
 * this activity finishes. Otherwise a dialog shows the text and offers to copy it and finish, to
 * resume scanning, or to exit.
 */
package com.ixtetro.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.crashlytics.android.Crashlytics;
import com.ixtetro.R;
import com.ixtetro.base.BaseActivity;
import com.ixtetro.log.AppHolder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import e.b.a.i_2;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.util.Collections;

public class ScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    public static void start(Context context) {
        context.startActivity(new Intent(context, ScannerActivity.class));
    }

    public ZXingScannerView scanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        scanner = new ZXingScannerView(this);
        scanner.setFormats(Collections.singletonList(BarcodeFormat.QR_CODE));
        setContentView(scanner);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set again on every resume, before the camera starts, so results keep
        // arriving here.
        scanner.setResultHandler(this);
        scanner.startCamera();
        scanner.setFlash(false);
        scanner.setAutoFocus(true);
    }

    @Override
    public void onPause() {
        // The camera is stopped before the superclass pause, so it is released while the activity
        // is not visible.
        scanner.stopCamera();
        super.onPause();
    }

    @Override
    public void handleResult(Result result) {
        String message = "result: " + result.getText();
        Crashlytics.log(Log.VERBOSE, "ScannerActivity", message);
        i_2.a("VERBOSE: " + message);
        // For example, a text with a web scheme would usually find a browser. Plain text with no
        // matching handler goes to the dialog instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getText()));
        // Checking for a handler first avoids an ActivityNotFoundException from startActivity.
        if (!getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            startActivity(intent);
            finish();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.not_support_qrcode)
                    .setMessage(result.getText())
                    .setPositiveButton(R.string.copy_to_clipboard, (dialog, which) -> {
                        String text = result.getText();
                        Context applicationContext = getApplicationContext();
                        // The toast is shown only when the copy succeeds. The activity finishes
                        // either way.
                        if (AppHolder.copyToClipboard(text)) {
                            Toast.makeText(applicationContext, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    })
                    .setNegativeButton(R.string.process, (dialog, which) -> {
                        // Restarts the preview with this activity as handler so scanning continues
                        // after a result.
                        scanner.resumeCameraPreview(this);
                    })
                    .setNeutralButton(R.string.exit, (dialog, which) -> finish())
                    .setOnCancelListener(dialog -> {
                        // Dismissing the dialog with back or an outside tap also resumes scanning,
                        // so the preview does not stay paused.
                        scanner.resumeCameraPreview(this);
                    })
                    .show();
        }
    }
}
