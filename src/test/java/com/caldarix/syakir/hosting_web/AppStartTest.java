/*
 * Runs a cold start as a smoke test. It builds the launcher activity from the package's launch
 * intent, waits for the list to fill, lays the list out at a fixed size and prints the toolbar,
 * the player controls and each laid-out row's text. The assertions check the title, the idle
 * player state and that at least four rows were laid out.
 */
package com.caldarix.syakir.hosting_web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does and prints what the screen shows; the README's start
 * command runs this test alone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsTheAudioScreen() throws Exception {
        // Created first, so the services exist and their bindings are wired before the activity's
        // start binds to them.
        AppHarness harness = new AppHarness();
        Intent launch = harness.app.getPackageManager().getLaunchIntentForPackage(harness.app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // The adapter may be set late and filled by a background load, so the wait needs both a
        // non-null adapter and at least one item.
        harness.await(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter() != null
                && ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() > 0);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A fixed 480 by 800 pixel layout makes the number of child rows depend only on row
        // height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        String title = String.valueOf(toolbar.getTitle());
        String track = text(activity, R.id.track_title);
        System.out.println("Toolbar: " + title);
        System.out.println("Controls: " + track + "  " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total)
                + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "  [play]" : "  [pause]"));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder line = new StringBuilder("Row " + i + ":");
            collectText(row, line);
            System.out.println(line);
        }

        assertEquals(activity.getString(R.string.Audio499980_activity_title), title);
        assertEquals(activity.getString(R.string.no_track), track);
        assertEquals("0:00", text(activity, R.id.time_current));
        // getChildCount counts only laid-out rows, so this needs at least four rows to fit within
        // the 800 pixel height.
        assertTrue(list.getChildCount() >= 4);
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /**
     * Walks depth-first over the row's views, appending each TextView's text after a space. Other
     * leaf views add nothing.
     */
    private static void collectText(View view, StringBuilder line) {
        if (view instanceof TextView) {
            line.append(' ').append(((TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectText(group.getChildAt(i), line);
        }
    }
}
