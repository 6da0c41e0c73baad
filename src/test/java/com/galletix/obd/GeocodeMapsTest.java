/*
 * Tests the bridge's district lookup and its map-app intents under Robolectric. FoundGeocoder
 * answers every Geocoder from the static FOUND list and throws while ioErrors is above zero.
 * install() registers a map app in the shadow package manager, so an intent for its scheme can
 * resolve. Each test sets that shared static state, calls the bridge, and then waits for a
 * GEOCODE_DONG message or inspects the next started intent and the toasts. The state is static and
 * carries over from one test to the next, so pastTheStart resets it before each test.
 */
package com.galletix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The district name for a point, and the map apps' intents. */
@Config(shadows = GeocodeMapsTest.FoundGeocoder.class)
public class GeocodeMapsTest extends AppTestBase {

    /**
     * Robolectric's ShadowGeocoder keeps setFromLocation per Geocoder, and the app makes its own
     * Geocoder on each try; this one answers every Geocoder with the addresses set here.
     */
    @Implements(Geocoder.class)
    public static class FoundGeocoder {
        /**
         * Shared by every Geocoder instance, so the app's fresh Geocoder on each try sees what the
         * test added.
         */
        static final List<Address> FOUND = new ArrayList<>();
        /**
         * Counts the calls still to fail: each throw decrements it, so 1 fails the first try only
         * and the retry gets FOUND.
         */
        static int ioErrors;

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder backend as present, so the lookup is attempted rather than
            // skipped.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
            if (ioErrors > 0) {
                ioErrors--;
                throw new IOException("grpc failed");
            }
            // Returns a copy, so the caller can change the list it gets without touching FOUND.
            return new ArrayList<>(FOUND);
        }
    }

    private static final String NAVER = "com.nhn.android.nmap";
    private static final String KAKAO = "net.daum.android.map";
    private static final String NEED_APP = "네이버지도 또는 카카오맵 앱이 필요합니다";

    @Before
    public void pastTheStart() {
        FoundGeocoder.FOUND.clear();
        FoundGeocoder.ioErrors = 0;
        // Runs the start's delayed second ANDROID_BRIDGE_READY now, so that it drops no GEOCODE_ message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Zeroes the last-message time, as LocationTest's later() does, so the test begins as if
        // the last message were long past.
        activity.lastCommandMillis = 0L;
    }

    /**
     * A null part leaves that field unset. The admin area is always set, yet it never appears in
     * an expected name.
     */
    private static Address address(String locality, String subLocality, String thoroughfare) {
        Address a = new Address(Locale.KOREA);
        a.setAdminArea("경기도");
        a.setLocality(locality);
        a.setSubLocality(subLocality);
        a.setThoroughfare(thoroughfare);
        return a;
    }

    /** Installs a map app that opens its own scheme. */
    private void install(String pkg, String scheme) {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Startup through startActivity adds CATEGORY_DEFAULT to implicit intents, so without it
        // here the filter would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    @Test
    public void geocodeDongNamesCityDistrictAndDong() {
        FoundGeocoder.FOUND.add(address("성남시", "분당구", "정자동"));
        // The tag "start:1" comes back between "GEOCODE_DONG:" and the name.
        bridge.geocodeDong(37.3595, 127.1052, "start:1");
        awaitMessage("GEOCODE_DONG:start:1:성남시 분당구 정자동", 3000);
    }

    @Test
    public void geocodeRetriesAfterIoErrorsAndFallsBackToCityDistrict() {
        // The first lookup throws. The retry gets both addresses, and the expected "성남시 분당구" is
        // the second one's city and district with no dong, since its thoroughfare is null.
        FoundGeocoder.ioErrors = 1;
        FoundGeocoder.FOUND.add(address("성남시", null, null));
        FoundGeocoder.FOUND.add(address("성남시", "분당구", null));
        bridge.geocodeDong(37.3595, 127.1052, "end:2");
        awaitMessage("GEOCODE_DONG:end:2:성남시 분당구", 5000);
    }

    @Test
    public void geocodeWithoutCoordinatesAnswersEmpty() {
        FoundGeocoder.FOUND.add(address("성남시", "분당구", "정자동"));
        // A NaN latitude gets an empty name after the tag, even though FOUND holds a full address.
        bridge.geocodeDong(Double.NaN, 127.1052, "start:3");
        awaitMessage(m -> m.startsWith("GEOCODE_DONG:"), 3000);
        assertTrue(messages().contains("GEOCODE_DONG:start:3:"));
    }

    @Test
    public void openMapPlaceOpensNaverMapAtThePoint() {
        install(NAVER, "nmap");
        // The expected URI has the spaces around the name trimmed and the rest percent-encoded as
        // UTF-8.
        bridge.openMapPlace(37.5665, 126.978, " 시청 ");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(NAVER, started.getPackage());
        assertEquals("nmap://place?lat=37.5665&lng=126.978&name=%EC%8B%9C%EC%B2%AD", started.getDataString());
    }

    @Test
    public void routeFallsBackToKakaoMapWithCoordinatesOnly() {
        install(KAKAO, "kakaomap");
        // With only KAKAO installed, the route goes there, and the assertion expects only the
        // coordinates, not the two names.
        bridge.openMapRoute(37.5665, 126.978, 35.1796, 129.0756, "서울", "부산");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(KAKAO, started.getPackage());
        assertEquals("kakaomap://route?sp=37.5665,126.978&ep=35.1796,129.0756", started.getDataString());
    }

    @Test
    public void trajectoryRoutesFromFirstToLastPoint() {
        install(NAVER, "nmap");
        // The middle point is not in the route. The check stops at "sname=", so the start name's
        // value is not checked.
        bridge.openMapTrajectory("[[37.5665,126.978],[36.35,127.38],[35.1796,129.0756]]");
        String route = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(route, route.startsWith("nmap://route/car?slat=37.5665&slng=126.978&dlat=35.1796&dlng=129.0756&sname="));
    }

    @Test
    public void badTrajectoriesAndNoMapAppGetTheCodesToasts() {
        // Text that is not JSON and a single point each toast an empty text; this is two toasts so
        // far.
        bridge.openMapTrajectory("not json");
        assertEquals("", ShadowToast.getTextOfLatestToast());
        bridge.openMapTrajectory("[[37.5665,126.978]]");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("", ShadowToast.getTextOfLatestToast());

        // Three valid points, but no map app is installed, so NEED_APP is toasted. The place call
        // toasts it again, which makes four in all, and no activity is started.
        bridge.openMapTrajectory("[[37.5665,126.978],[36.35,127.38],[35.1796,129.0756]]");
        assertEquals(NEED_APP, ShadowToast.getTextOfLatestToast());
        bridge.openMapPlace(37.5665, 126.978, "시청");
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals(NEED_APP, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
