package com.ixtetro;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.ixtetro.core.SurfboardApplication;

import org.robolectric.util.ReflectionHelpers;

/**
 * The application as the system starts it: the manifest's WorkManager initializer runs before
 * onCreate (Robolectric creates no content provider by itself). Each test has a new application,
 * so WorkManager's singleton of the test before is cleared first.
 */
public class TestApplication extends SurfboardApplication {
    @Override
    public void onCreate() {
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManager.initialize(this, new Configuration.Builder().build());
        super.onCreate();
    }
}
