package com.ixtetro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.*;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.*;
import com.ixtetro.core.manager.*;
import com.ixtetro.core.profile.*;
import java.util.function.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

/** Test helpers: screens started by their own launch methods or hosted in a plain activity, and waiting for work. */
public final class Screens {
    private Screens() {
    }

    public static FragmentActivity host() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    public static <F extends Fragment> F hosted(F fragment) {
        host().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** Runs {@code launch} from a host activity and creates the activity it started. */
    public static <A extends Activity> ActivityController<A> launched(Class<A> type, Consumer<Activity> launch) {
        Activity host = host();
        launch.accept(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return Robolectric.buildActivity(type, intent).setup();
    }

    public static Profile selected(String name, String text) throws Exception {
        ProfileManager.getInstance().saveProfile(new Profile(name, text));
        ProfileManager.getInstance().selectProfile(name);
        return ProfileManager.getInstance().getCurrentProfile();
    }

    /** Lets an app of that name handle the intent. */
    public static void handles(Intent intent, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example." + name;
        info.activityInfo.name = name;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The holder at {@code position}, once the list is laid out. */
    @SuppressWarnings("unchecked")
    public static <H extends RecyclerView.ViewHolder> H row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return (H) list.findViewHolderForAdapterPosition(position);
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the latest dialog's button and lets it act. */
    public static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until {@code done} holds (work finishing on other threads). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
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
