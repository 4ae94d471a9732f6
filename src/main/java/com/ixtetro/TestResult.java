/*
 * Holds one connectivity test result, a latency in milliseconds and a loss percentage, that can
 * travel through a Parcel, plus a shared map of results keyed by host and read through lookup.
 */
package com.ixtetro;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TestResult implements Parcelable {

    public int latencyMs;
    public int lossPercent;
    /**
     * Wrapped with Collections.synchronizedMap so single get and put calls from different threads
     * are serialized; iterating it still needs a lock on the map.
     */
    public static Map<String, TestResult> resultsByHost
            = Collections.synchronizedMap(new HashMap<String, TestResult>());

    public TestResult() {
    }

    public static TestResult lookup(String host) {
        return resultsByHost.get(host);
    }

    public static TestResult createFailed() {
        TestResult failed = new TestResult();
        // A failure is encoded as latency -1 with 100 percent loss, which toString renders as
        // "Failed".
        failed.latencyMs = -1;
        failed.lossPercent = 100;
        return failed;
    }

    @Override
    public String toString() {
        // Examples: latency 42 with loss 0 gives "42ms", with loss 30 gives "42ms, 30% loss", and
        // with loss 100 gives "Failed" whatever the latency.
        if (lossPercent == 0) {
            return new StringBuilder().append(latencyMs).append("ms").toString();
        } else if (lossPercent == 100) {
            return "Failed";
        } else {
            return new StringBuilder().append(latencyMs).append("ms, ")
                    .append(lossPercent).append("% loss").toString();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor: latency first, then
        // loss.
        dest.writeInt(latencyMs);
        dest.writeInt(lossPercent);
    }

    public static final Parcelable.Creator<TestResult> CREATOR
            = new Parcelable.Creator<TestResult>() {
        @Override
        public TestResult createFromParcel(Parcel in) {
            return new TestResult(in);
        }

        @Override
        public TestResult[] newArray(int size) {
            return new TestResult[size];
        }
    };

    public TestResult(Parcel in) {
        latencyMs = in.readInt();
        lossPercent = in.readInt();
    }
}
