/*
 * Checks the bridge's device utilities against Robolectric's shadows: clipboard, app version,
 * device id, language and model hint, saving to Downloads through MediaStore, vibration limits,
 * share, toast, update and exit intents, the owner-name hint, the Wi-Fi check, and what each
 * answers on empty input. Most calls run straight on the test thread, which is also the main
 * looper's thread. fromThePage instead runs a call on a thread of its own, as the page's calls
 * arrive, and keeps the main looper turning so any work the call posts to the main thread can run
 * while it waits.
 */
package com.galletix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** Device utilities the page calls. */
public class DeviceUtilitiesTest extends AppTestBase {

    /** Calls the bridge as the page does, from a thread of its own, while the main looper runs. */
    private <T> T fromThePage(Callable<T> call) throws Exception {
        // FutureTask hands back the call's result, or its exception wrapped in an
        // ExecutionException, through get.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) PageWebView.runMainLooper();
        // The task is done by now, so get returns at once.
        return task.get();
    }

    @Test
    public void utilitiesAnswerFromTheDevice() {
        // copyText reports success as a boolean and the text reads back unchanged.
        assertTrue(bridge.copyText("hello"));
        assertEquals("hello", bridge.getClipboardText());
        assertEquals("1.0", bridge.getAppVersionName());
        assertEquals(1, bridge.getAppVersionCode());
        // The device id is the ANDROID_ID secure setting, returned as stored.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", bridge.getDeviceId());
        // The language comes back as a language-region tag joined with a hyphen, from the test's
        // default locale.
        assertEquals("en-US", bridge.getSystemLanguage());
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-S918N");
        // A model that does not start with the manufacturer gets the manufacturer and a space in
        // front.
        assertEquals("samsung SM-S918N", bridge.getDeviceModelHint());
        ShadowBuild.setModel("Samsung Galaxy S23");
        // A model that already begins with the manufacturer, here in another case, is returned
        // alone, so the name is not doubled.
        assertEquals("Samsung Galaxy S23", bridge.getDeviceModelHint());
    }

    @Test
    public void clipboardFromThePageThreadKeepsTheLast60000Chars() throws Exception {
        // 10 x's and 60,000 y's make 60,010 characters; only the last 60,000 are kept, so the 10
        // x's are dropped.
        String log = "x".repeat(10) + "y".repeat(60_000);
        assertTrue(fromThePage(() -> bridge.copyText(log)));
        assertEquals("y".repeat(60_000), fromThePage(() -> bridge.getClipboardText()));
    }

    @Test
    public void saveTextToDownloadsWritesTheFileThere() throws Exception {
        // The spaces around the name are trimmed, as both the toast and the stored display name
        // show.
        bridge.saveTextToDownloads(" log.txt ", "abc");
        assertEquals("다운로드 저장: log.txt", ShadowToast.getTextOfLatestToast());
        ContentResolver cr = activity.getContentResolver();
        Uri file;
        // The MIME type comes from a hidden file-name suffix that every name matches; the store adds its extension.
        try (Cursor c = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?", new String[] {"log.txt%"}, null)) {
            // A row whose display name starts with the trimmed name must exist in Downloads.
            assertTrue(c.moveToFirst());
            file = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0));
        }
        try (InputStream in = cr.openInputStream(file)) {
            // The file holds the text exactly, read back as UTF-8.
            assertEquals("abc", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void vibrationIsClampedAndCancelled() {
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // 300 ms lies within range and is passed on unchanged.
        bridge.vibrateMs(300);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        // 5 ms is below the 40 ms floor and is raised to 40.
        bridge.vibrateMs(5);
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
        // 10,000 ms is above the 2,000 ms ceiling and is cut to 2,000.
        bridge.vibrateMs(10_000);
        assertEquals(2000, shadowOf(vibrator).getMilliseconds());
        bridge.cancelVibrate();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void shareToastInstallAndExitGoThroughTheSystem() {
        // shareText wraps an ACTION_SEND carrying the text in a chooser intent.
        bridge.shareText("2024-05-01 42.3 km");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("2024-05-01 42.3 km", send.getStringExtra(Intent.EXTRA_TEXT));

        bridge.showShortToast("저장했습니다");
        assertEquals("저장했습니다", ShadowToast.getTextOfLatestToast());

        // The URL is trimmed and handed to a browser as ACTION_VIEW; UPDATE_OK_BROWSER reports
        // that route.
        bridge.installApkFromUrl(" https://127.0.0.1:18443/app.apk ");
        awaitMessage("UPDATE_OK_BROWSER", 2000);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://127.0.0.1:18443/app.apk", browser.getDataString());

        bridge.exitApp();
        // exitApp finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /** The contacts provider's owner profile. */
    public static class OwnerProfile extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * addRow needs one value per projected column, so this provider answers a query for a
         * single column; the name is padded with spaces to show that the hint trims it.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {" 김운전 "});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void ownerNameFromTheProfileElseANonEmailAccount() {
        AccountManager accounts = AccountManager.get(activity);
        // An account whose name is an email address is not used, so the hint stays empty.
        shadowOf(accounts).addAccount(new Account("driver@example.com", "com.google"));
        assertEquals("", bridge.getOwnerNameHint());
        // An account name that is not an email address becomes the hint.
        shadowOf(accounts).addAccount(new Account("홍길동", "com.kakao"));
        assertEquals("홍길동", bridge.getOwnerNameHint());
        // Once the contacts provider answers with the owner profile, its trimmed name takes
        // precedence over the account.
        Robolectric.setupContentProvider(OwnerProfile.class, ContactsContract.AUTHORITY);
        assertEquals("김운전", bridge.getOwnerNameHint());
    }

    @Test
    public void wifiOnlyWhenTheActiveNetworkIsWifi() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // The shadow's default active network is not Wi-Fi, so the check is false.
        assertFalse("cellular", bridge.isWifiOrHotspotOn());
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Marking the active network's capabilities as Wi-Fi turns the check true.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        assertTrue(bridge.isWifiOrHotspotOn());
    }

    @Test
    public void emptyInputGetsTheCodesAnswers() {
        // Empty text is not copied: copyText returns false and the clipboard reads as empty.
        assertFalse(bridge.copyText(""));
        assertEquals("", bridge.getClipboardText());
        bridge.shareText("");
        bridge.showShortToast("");
        // Empty share and toast calls start no activity and show no toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());
        bridge.installApkFromUrl("  ");
        // A URL of spaces alone is trimmed to empty and reported as EMPTY_URL.
        awaitMessage("UPDATE_FAIL:EMPTY_URL", 2000);
    }
}
