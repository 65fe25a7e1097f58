/*
 * Drives CategoryItemsActivity under Robolectric with the stub items, built through
 * CategoryItemsStart, and checks the listed rows, the ad footer, video links, connectivity toasts,
 * the storage permission request, enqueueing, progress polling, cancelling and the install path
 * after a download completes. setUp empties the static AppConstants.downloadID map, whose values
 * are download ids. It also deletes any NewsReader APK in the external Brilavia folder, then opens
 * a fresh screen. endDownloads removes every download still in that map and waits until no thread
 * runs code of the screen's nested or anonymous classes, so one test's polling never reaches the
 * next.
 */
package com.brilavia.brilavia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavia.brilavia.R;
import com.brilavia.brilavia.model.Item;
import com.brilavia.brilavia.utils.AppConstants;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CategoryItemsActivityTest {
    /**
     * The one permission the download button needs; tests either grant it on the application
     * shadow or hand it back through onRequestPermissionsResult.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private ActivityController<CategoryItemsActivity> controller;
    private CategoryItemsActivity activity;
    /**
     * Shadow of the current screen's DownloadManager, reassigned by start; tests read enqueued
     * requests by id and the request count from it.
     */
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() throws Exception {
        // The map is static and outlives each activity, so it is emptied before the screen is
        // built, else a previous test's ids would reach this test and its endDownloads.
        AppConstants.downloadID.clear();
        // one folder for every test, since FileProvider keeps the roots that it first found
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/external").toAbsolutePath());
        // A file left here changes behaviour: apkOnDiskGoesToInstallerAndIsDeletedOnceInstalled
        // shows that an existing APK sends the tap straight to the installer.
        newsReaderApk().delete();
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        start(CategoryItemsStart.readItems("stubs/items.tsv"));
        // Android's download ids start at 1, Robolectric's at 0, which the screen takes for none:
        // another app's download takes id 0 first.
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE))
                .enqueue(new DownloadManager.Request(Uri.parse("https://store.example/other.apk")));
    }

    @After
    public void endDownloads() throws InterruptedException {
        // a row's polling thread runs while its download does, and must not post into the next test
        for (long id : AppConstants.downloadID.values()) {
            ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);
        }
        // pollingEnds waits at most about 5 seconds; a screen thread still alive after that fails
        // the test.
        assertTrue(pollingEnds());
    }

    /**
     * Replaces controller, activity and downloads together; nameLeavingAppFolderDownloadsNothing
     * calls it a second time to open a screen holding only its own item.
     */
    private void start(ArrayList<Item> items) {
        controller = CategoryItemsStart.start(items);
        activity = controller.get();
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Index into the ListView's children; with the stub items, children 0 to 2 are item rows and
     * child 3 is the ad footer.
     */
    private View row(int i) {
        return ((ListView) activity.findViewById(R.id.lv_category_items)).getChildAt(i);
    }

    private String text(int i, int id) {
        return ((TextView) row(i).findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper after the click, so toasts, new button text and started activities are
     * in place before the caller asserts.
     */
    private void tap(int i, int id) {
        row(i).findViewById(id).performClick();
        idle();
    }

    /**
     * Runs only tasks already due; it does not move the clock, which waitFor does for delayed
     * posts.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With the permission already granted, a tap enqueues at once instead of requesting code 90.
     */
    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    private File newsReaderApk() {
        // The first stub item's name NewsReader gives Brilavia/NewsReader.apk under external
        // storage, where the screen saves and looks for the file.
        return new File(Environment.getExternalStorageDirectory(), "Brilavia/NewsReader.apk");
    }

    /** Downloads the first row's app, while the second row's is under way, and reports it successful. */
    private void downloadFirstApp() {
        grantStorage();
        tap(0, R.id.btnDownload);
        // A second download is left pending, so when the completion broadcast arrives the map
        // holds two ids and the screen has to tell them apart.
        tap(1, R.id.btnDownload);
        // Only the first row's request is marked successful; the broadcast below carries no
        // download id extra.
        shadowOf(downloads.getRequest(AppConstants.downloadID.get("1"))).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
    }

    /**
     * Lets the package manager parse a package name from the APK path; the returned info can then
     * be installed to make that package present.
     */
    private PackageInfo packageOfFirstApk() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.newsreader";
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(newsReaderApk().getPath(), info);
        return info;
    }

    /**
     * True while any receiver for ACTION_DOWNLOAD_COMPLETE is still registered on the application.
     */
    private boolean awaitingCompletion() {
        return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private boolean pollingEnds() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, before answering whether the screen's
        // threads are gone.
        for (int i = 0; i < 500 && polling(); i++) {
            Thread.sleep(10);
        }
        return !polling();
    }

    private boolean polling() {
        // Any live thread with a frame in a class named CategoryItemsActivity$ followed by more
        // text counts as polling.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(CategoryItemsActivity.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits for the download thread to post its progress, letting the main looper run frames. */
    private void waitFor(String expected, int row, int id) throws InterruptedException {
        // Each round sleeps 10 ms for the background thread and advances the paused main looper by
        // 20 ms so its posts run; after 500 rounds the assert fails with the last text seen.
        for (int i = 0; i < 500 && !expected.equals(text(row, id)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(expected, text(row, id));
    }

    @Test
    public void listsRowsWithDecodedDescriptionAndVideoOnlyWhereGiven() {
        // Row 0 shows its description decoded; row 2 expects empty description text, and only row
        // 0 has a video id, so row 1's video button is gone.
        assertEquals("NewsReader", text(0, R.id.tv_app_name));
        assertEquals("News Reader - headlines from every source.", text(0, R.id.tv_app_desc));
        assertEquals("", text(2, R.id.tv_app_desc));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.btnVideo).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.btnVideo).getVisibility());
        assertEquals("Download", text(0, R.id.btnDownload));
    }

    @Test
    public void adFooterLoadsAndFollowsScreen() {
        // The footer is the fourth child; its ad unit id is compared verbatim and a load must
        // already be under way after setup.
        AdView footer = (AdView) row(3);
        assertEquals("ca-app-pub-3940256099942544/6300978111", footer.getAdUnitId());
        assertTrue(footer.isLoading());
        // Drives the screen through pause, resume, pause, stop and destroy with the ad attached;
        // none of these steps may throw.
        controller.pause().resume().pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void backLogoClosesScreen() {
        activity.findViewById(R.id.iv_back_logo).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoOpensYoutubeAppElseWebPage() {
        // With no activity checking yet, the vnd.youtube intent starts unchecked, so the app path
        // is taken.
        tap(0, R.id.btnVideo);
        assertEquals(Uri.parse("vnd.youtube:dQw4w9WgXcQ"), shadowOf(activity).getNextStartedActivity().getData());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Only the web URL resolves, to a made-up browser; once checkActivities is on, the
        // vnd.youtube intent throws ActivityNotFoundException and watchYoutubeVideo falls back to
        // the web page.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(0, R.id.btnVideo);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void lostConnectivityTellsUser() {
        // With the default connected network the broadcast shows no toast; only after the active
        // network is set to null does the screen report the loss.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAsksForStorageAndRefusalTellsUser() {
        tap(0, R.id.btnDownload);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(90, request.requestCode);
        assertEquals(STORAGE[0], request.requestedPermissions[0]);

        // Denial alone is delivered, with nothing granted on the shadow, so the screen must toast
        // and enqueue nothing.
        activity.onRequestPermissionsResult(90, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission is required to download the app", ShadowToast.getTextOfLatestToast());
        // A count of 1 is setUp's placeholder download, so the refused tap added none.
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void grantedDownloadIsEnqueuedIntoAppFolder() {
        // The first tap only asks; granting and replaying the result with code 90 is what enqueues
        // the download.
        tap(0, R.id.btnDownload);
        grantStorage();
        activity.onRequestPermissionsResult(90, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();

        // The request is found through the id the screen stored under "1"; its source must be the
        // item's APK URL and its destination the Brilavia folder file.
        DownloadManager.Request request = downloads.getRequest(AppConstants.downloadID.get("1"));
        assertEquals(Uri.parse("https://store.example/files/apk/newsreader.apk"), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(newsReaderApk()), shadowOf(request).getDestination());
        assertEquals("Downloading started..", ShadowToast.getTextOfLatestToast());
        assertEquals("Cancel", text(0, R.id.btnDownload));

        // Destroying the screen must also unregister its download-complete receiver.
        controller.pause().stop().destroy();
        assertFalse(awaitingCompletion());
    }

    @Test
    public void nameLeavingAppFolderDownloadsNothing() {
        // Joined to the Brilavia folder, the name "../x" points outside it; the screen must refuse
        // before enqueueing or recording an id.
        start(new ArrayList<>(Collections.singletonList(new Item("9", "../x", "https://images.example/x.png", "", "", "https://store.example/x.apk"))));
        grantStorage();
        tap(0, R.id.btnDownload);
        assertEquals(1, downloads.getRequestCount());
        assertTrue(AppConstants.downloadID.isEmpty());
    }

    /** Robolectric's DownloadManager cursor answers getInt for the status alone; Android's for the sizes too. */
    @Implements(DownloadManager.class)
    public static class ShadowSizedDownloadManager extends ShadowDownloadManager {
        /**
         * Every cursor this shadow hands out, kept so a test can check they were closed; static
         * and never cleared, so it holds cursors from each test using the shadow.
         */
        static final List<Cursor> handedOut = new CopyOnWriteArrayList<>();

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // The stock result is copied into a MatrixCursor with status and both size columns,
            // then closed here, leaving the copy for the screen to close.
            Cursor found = super.query(query);
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
            while (found.moveToNext()) {
                cursor.addRow(new Object[]{found.getInt(found.getColumnIndex(DownloadManager.COLUMN_STATUS)),
                        found.getLong(found.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                        found.getLong(found.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))});
            }
            found.close();
            handedOut.add(cursor);
            return cursor;
        }
    }

    @Test
    @Config(shadows = ShadowSizedDownloadManager.class)
    public void progressShowsPercentThenCompletion() throws InterruptedException {
        grantStorage();
        tap(0, R.id.btnDownload);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(AppConstants.downloadID.get("1")));
        // 50 of 200 bytes is 25 percent, expected as "Downloading 25%".
        request.setTotalSize(200);
        request.setBytesSoFar(50);
        ListView list = activity.findViewById(R.id.lv_category_items);
        ((BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        waitFor("Downloading 25%", 0, R.id.tvDownloadPercentage);

        // No completion broadcast is sent here, so the row reaching Downloaded shows the polling
        // thread itself notices success.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitFor("Downloaded", 0, R.id.btnDownload);
        assertEquals("Download completed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = ShadowSizedDownloadManager.class)
    public void cancelRemovesDownloadAndEndsItsPolling() throws InterruptedException {
        grantStorage();
        tap(0, R.id.btnDownload);
        // The second tap hits the same button, now labelled Cancel, and removes the download.
        tap(0, R.id.btnDownload);
        assertEquals(1, downloads.getRequestCount());
        assertTrue(AppConstants.downloadID.isEmpty());
        assertEquals("Download", text(0, R.id.btnDownload));
        assertEquals("Canceled", ShadowToast.getTextOfLatestToast());

        // After a cancel the polling must stop, and every cursor it queried must have been closed.
        assertTrue(pollingEnds());
        for (Cursor cursor : ShadowSizedDownloadManager.handedOut) {
            assertTrue(cursor.isClosed());
        }
        // A late completion broadcast must find nothing to do, and no completion receiver may
        // remain.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertFalse(awaitingCompletion());
    }

    @Test
    public void completedDownloadStartsInstallerThroughFileProvider() {
        downloadFirstApp();
        // The installer is started for result with code 101, and the APK is handed over as a
        // content URI from the FileProvider rather than a file URI.
        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.getAction());
        assertEquals(101, install.requestCode);
        assertEquals("content://com.wsstreams.apps.provider/external_files/Brilavia/NewsReader.apk",
                install.intent.getData().toString());
        assertEquals("Downloaded", text(0, R.id.btnDownload));
    }

    @Test
    public void installedPackageAsksToUninstallFirst() {
        // The package parsed from the APK is already installed, so a Warning dialog appears
        // instead of the installer, and its positive button opens application settings.
        shadowOf(activity.getPackageManager()).installPackage(packageOfFirstApk());
        downloadFirstApp();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Warning", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void apkOnDiskGoesToInstallerAndIsDeletedOnceInstalled() throws Exception {
        File file = newsReaderApk();
        // A file already on disk makes the tap start the installer directly, with no new download.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        grantStorage();
        tap(0, R.id.btnDownload);
        assertEquals(1, downloads.getRequestCount());
        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, install.requestCode);

        // an archive that can't be read is kept, as is one whose package isn't installed
        shadowOf(activity).receiveResult(install.intent, 0, null);
        assertTrue(file.exists());
        // Result code 0 is delivered three times: with no archive info, with info but the package
        // absent, then with it installed; the file is kept until the last.
        PackageInfo info = packageOfFirstApk();
        shadowOf(activity).receiveResult(install.intent, 0, null);
        assertTrue(file.exists());
        shadowOf(activity.getPackageManager()).installPackage(info);
        shadowOf(activity).receiveResult(install.intent, 0, null);
        // Once the archive's package is installed, the returned result deletes the file.
        assertFalse(file.exists());
    }
}
