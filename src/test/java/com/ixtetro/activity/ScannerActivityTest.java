package com.ixtetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ixtetro.log.AppHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    private static Result code(String text) {
        return new Result(text, null, null, BarcodeFormat.QR_CODE);
    }

    @Test
    public void scannedTextOpensItsHandlerOrIsOfferedForCopy() {
        Application app = RuntimeEnvironment.getApplication();
        AppHolder.init(app);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/profile.conf"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);

        ScannerActivity scanner = Screens.launched(ScannerActivity.class, ScannerActivity::start).get();
        scanner.handleResult(code("https://example.org/profile.conf"));
        assertEquals(view.getData(), shadowOf(scanner).getNextStartedActivity().getData());
        assertTrue(scanner.isFinishing());

        ScannerActivity other = Screens.launched(ScannerActivity.class, ScannerActivity::start).get();
        other.handleResult(code("no handler here"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("no handler here", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(other.isFinishing());
    }
}
