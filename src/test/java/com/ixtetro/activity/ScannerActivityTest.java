/*
 * Checks what ScannerActivity does with a decoded QR result. Text that some installed app can view
 * is opened through a view intent. Other text is offered in a dialog whose positive button copies
 * it to the clipboard. Either way the scanner then finishes.
 */
package com.ixtetro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.content.*;
import android.net.*;
import com.google.zxing.*;
import com.google.zxing.Result;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    @Test
    public void scannedTextOpensItsHandlerOrIsOfferedForCopy() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/profile.conf"));
        // The resolver registered for this exact intent makes the URL resolvable; without it the
        // first scan would end in the copy dialog instead.
        Screens.handles(view, "browser");
        ScannerActivity scanner = Screens.launched(ScannerActivity.class, ScannerActivity::start).get();
        scanner.handleResult(new Result("https://example.org/profile.conf", null, null, BarcodeFormat.QR_CODE));
        assertEquals(view.getData(), shadowOf(scanner).getNextStartedActivity().getData());
        assertTrue(scanner.isFinishing());

        ScannerActivity other = Screens.launched(ScannerActivity.class, ScannerActivity::start).get();
        other.handleResult(new Result("no handler here", null, null, BarcodeFormat.QR_CODE));
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) other.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("no handler here", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(other.isFinishing());
    }
}
