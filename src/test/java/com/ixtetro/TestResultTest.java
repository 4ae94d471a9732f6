/*
 * Checks TestResult's text: latency alone reads 120ms, loss is added as 5% loss, and a failed
 * result reads Failed. A result written to a Parcel and read back through CREATOR gives the same
 * text.
 */
package com.ixtetro;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestResultTest {
    @Test
    public void showsLatencyAndLossAndParcelsIntact() {
        TestResult result = new TestResult();
        result.latencyMs = 120;
        assertEquals("120ms", result.toString());
        result.lossPercent = 5;
        assertEquals("120ms, 5% loss", result.toString());
        assertEquals("Failed", TestResult.createFailed().toString());

        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // Rewinds the parcel so that CREATOR reads from the start.
        parcel.setDataPosition(0);
        assertEquals("120ms, 5% loss", TestResult.CREATOR.createFromParcel(parcel).toString());
        parcel.recycle();
    }
}
