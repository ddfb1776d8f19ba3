package com.obvatro.ringtonuri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvatro.ringtonuri.server.DownloadAsync;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs MainActivity against the stub server (stubs/), which Maven starts and the JVM's proxy
 * setting points the app's requests at.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Test
    public void startListsCategoriesAndOpensOne() throws Exception
    {
        start();
        assertEquals(Arrays.asList("Melodii pop 25", "Clasice 3", "Efecte sonore 4"), rows(R.id.lv_categories));

        click(list(R.id.lv_categories).getChildAt(2));
        assertEquals(Arrays.asList("Sonerie usa", "Claxon", "Ceas desteptator", "Laser"), rows(R.id.lv_files));
        assertEquals("Efecte sonore", title());
        assertTrue(upShown());
    }

    @Test
    public void filesPageThroughFooterAndBackReturns() throws Exception
    {
        openCategory(0);
        pageThrough(list(R.id.lv_files));

        activity.onBackPressed();
        assertOnCategories();

        // Leaving a list before its load arrives drops that load: the files, then the categories.
        assertTrue(list(R.id.lv_categories).getChildAt(0).performClick());
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        activity.showCategory("2", "Clasice");
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(Arrays.asList("Fur Elise", "Anotimpurile", "Canon in re"), rows(R.id.lv_files));
    }

    @Test
    public void searchFromCategoryPagesAndUpReturns() throws Exception
    {
        openCategory(1);
        shown(R.id.lv_files);
        assertEquals("Clasice", title());

        search("MELODIE");
        // Pausing before the first result page arrives stops nothing and must not fail, and
        // going back then drops that page.
        controller.pause().resume();
        assertEquals("MELODIE", title());
        activity.onBackPressed();
        assertEquals(Arrays.asList("Fur Elise", "Anotimpurile", "Canon in re"), rows(R.id.lv_files));

        search("MELODIE");
        pageThrough(list(R.id.lv_files));

        up();
        assertEquals(Arrays.asList("Fur Elise", "Anotimpurile", "Canon in re"), rows(R.id.lv_files));
        assertEquals("Clasice", title());
        up();
        assertOnCategories();
    }

    @Test
    public void previewPlaysPausesAndStops() throws Exception
    {
        openCategory(2);
        ListView files = shown(R.id.lv_files);
        // The third row's track takes 200 ms to prepare.
        for (int i = 0; i < 3; i++) {
            String link = ((ContentValues) files.getAdapter().getItem(i)).getAsString("src");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(3000, i / 2 * 200));
        }
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        View first = files.getChildAt(0), second = files.getChildAt(1), third = files.getChildAt(2);
        SeekBar firstBar = first.findViewById(R.id.seekbar), secondBar = second.findViewById(R.id.seekbar);

        click(first);
        assertEquals(View.VISIBLE, first.findViewById(R.id.ll_media).getVisibility());
        // Recycled for another row, the view hides the panel; back on the open row, it shows it.
        files.getAdapter().getView(3, first, files);
        assertEquals(View.GONE, first.findViewById(R.id.ll_media).getVisibility());
        files.getAdapter().getView(0, first, files);
        assertEquals(View.VISIBLE, first.findViewById(R.id.ll_media).getVisibility());
        click(first.findViewById(R.id.ib_media));
        assertTrue(firstBar.isEnabled());
        assertEquals(3000, firstBar.getMax());
        assertEquals(R.drawable.ic_action_pause, icon(first));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(firstBar.getProgress() > 0);

        click(first.findViewById(R.id.ib_media));
        assertTrue(!firstBar.isEnabled());
        assertEquals(R.drawable.ic_action_play, icon(first));
        click(first.findViewById(R.id.ib_media));

        // Opening another row closes the first and stops its audio: nothing moves the new bar.
        click(second);
        assertEquals(View.GONE, first.findViewById(R.id.ll_media).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, secondBar.getProgress());

        click(second.findViewById(R.id.ib_media));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(secondBar.getProgress() > 0);
        controller.pause();
        assertEquals(0, secondBar.getProgress());
        assertEquals(R.drawable.ic_action_play, icon(second));

        // A row opened while another's track prepares gets none of it, and pausing releases it.
        controller.resume();
        click(third);
        click(third.findViewById(R.id.ib_media));
        click(first);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, firstBar.getProgress());
        controller.pause();
        assertEquals(2, players.size());
        for (MediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void downloadSavesFileOrShowsError() throws Exception
    {
        openCategory(2);
        ListView files = shown(R.id.lv_files);
        String link = ((ContentValues) files.getAdapter().getItem(1)).getAsString("src");

        click(files.getChildAt(1).findViewById(R.id.ib_download));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Claxon.wav");
        assertTrue(ShadowToast.getTextOfLatestToast().contains(saved.getAbsolutePath()));
        assertTrue(Arrays.equals(IOUtils.toByteArray(new URL(link)), Files.readAllBytes(saved.toPath())));

        ContentValues missing = new ContentValues();
        missing.put("title", "Lipsa");
        missing.put("src", link.replace("30.wav", "0.wav"));
        new DownloadAsync(activity).showDialog(missing);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> "Eroare".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    @Test
    public void failedLoadShowsErrorThatFinishes() throws Exception
    {
        // Nothing listens on port 1, so the category load fails.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            start();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Eroare", String.valueOf(shadowOf(dialog).getTitle()));
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    private void start()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void assertOnCategories() throws Exception
    {
        shown(R.id.lv_categories);
        assertEquals("Ringtonuri", title());
        assertTrue(!upShown());
    }

    private void openCategory(int row) throws Exception
    {
        start();
        shown(R.id.lv_categories);
        click(list(R.id.lv_categories).getChildAt(row));
    }

    private void search(String query)
    {
        click(activity.findViewById(R.id.action_search));
        find((ViewGroup) activity.getWindow().getDecorView(), SearchView.class).setQuery(query, true);
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /** A full first page gets the footer, each tap appends the next page, an empty page removes it. */
    private void pageThrough(ListView list) throws Exception
    {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
        assertEquals(1, list.getFooterViewsCount());
        click(list.getAdapter().getView(20, null, list));
        waitFor(() -> list.getAdapter().getCount() == 26);
        click(list.getAdapter().getView(25, null, list));
        waitFor(() -> list.getFooterViewsCount() == 0);
        assertEquals(25, list.getAdapter().getCount());
    }

    private List<String> rows(int listId) throws Exception
    {
        ListView list = shown(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView count = list.getChildAt(i).findViewById(R.id.tv_count);
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText()
                    + (count == null ? "" : " " + count.getText()));
        }
        return rows;
    }

    private ListView shown(int listId) throws Exception
    {
        waitFor(() -> list(listId) != null && list(listId).isShown() && list(listId).getChildCount() > 0);
        return list(listId);
    }

    private ListView list(int listId)
    {
        return activity.findViewById(listId);
    }

    /** The server tasks answer on their own threads, then on the main looper. */
    private void waitFor(BooleanSupplier condition) throws Exception
    {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private void click(View view)
    {
        assertTrue(view.performClick());
        idle();
    }

    private void up()
    {
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        idle();
    }

    private String title()
    {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    private boolean upShown()
    {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private int icon(View row)
    {
        return shadowOf(((ImageButton) row.findViewById(R.id.ib_media)).getDrawable()).getCreatedFromResId();
    }

    private static <T> T find(ViewGroup group, Class<T> type)
    {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            T found = type.isInstance(child) ? type.cast(child)
                    : child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
