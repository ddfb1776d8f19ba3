package com.obvatro.ringtonuri;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Not a test: the app's start here. It launches MainActivity under Robolectric, the device here,
 * against the stub server that Maven starts, and prints what the first screen lists:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_categories);
        AlertDialog error = null;
        for (int i = 0; i < 300 && !list.isShown() && error == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            error = ShadowAlertDialog.getLatestAlertDialog();
        }
        if (error != null) {
            System.out.println(shadowOf(error).getTitle() + ": " + shadowOf(error).getMessage());
        }
        System.out.println(activity.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.tv_title)).getText()
                    + " (" + ((TextView) row.findViewById(R.id.tv_count)).getText() + ")");
        }
    }
}
