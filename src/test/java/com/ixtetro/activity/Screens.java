package com.ixtetro.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.core.profile.Profile;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Test helpers: a screen started by its own launch method from a plain activity, and waiting for work. */
public final class Screens {
    private Screens() {
    }

    public static FragmentActivity host() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** The fragment, shown in a plain activity. */
    public static <F extends Fragment> F hosted(F fragment) {
        host().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** Stores the profile and selects it. */
    public static Profile selected(String name, String text) throws Exception {
        Profile profile = new Profile(name, text);
        ProfileManager.getInstance().saveProfile(profile);
        ProfileManager.getInstance().selectProfile(name);
        return ProfileManager.getInstance().getCurrentProfile();
    }

    /** Runs {@code launch} from a host activity and creates the activity it started. */
    public static <A extends Activity> ActivityController<A> launched(Class<A> type, Consumer<Activity> launch) {
        Activity host = host();
        launch.accept(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper until {@code done} holds (work finishing on other threads). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
