// Stand-in for Crashlytics NDK (com.crashlytics.sdk.android, not served by any registry): a kit that
// only logs its start.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
