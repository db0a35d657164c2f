/*
 * Follows cared-1's transmitter dev-101 from the dashboard's location card into MapActivity and
 * checks what the map shows. It covers the date window of the history request, the three labels,
 * markers, circles and polygons, marker selection, the four filters, and the locate-now button
 * with its polling. The GoogleMap taken from the SupportMapFragment exposes test hooks
 * (setMyLocation, clickMarker, clickMap), and each marker carries its GpsLocation as tag. Polling
 * time is advanced on the paused main looper with idleFor. server.reset and storeSession restore
 * the seed between phases, and deviceAnswers posts a locate call directly so that a newer fix
 * appears.
 */
package fr.quamedex.patv_mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.Models.TimeFormatter;
import stubs.server.ApiServer;

import static fr.quamedex.patv_mobile.AppTestSupport.byId;
import static fr.quamedex.patv_mobile.AppTestSupport.card;
import static fr.quamedex.patv_mobile.AppTestSupport.count;
import static fr.quamedex.patv_mobile.AppTestSupport.dashboardIntent;
import static fr.quamedex.patv_mobile.AppTestSupport.prefs;
import static fr.quamedex.patv_mobile.AppTestSupport.settle;
import static fr.quamedex.patv_mobile.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard's location card of cared-1's lunaMobile transmitter dev-101 → MapActivity. */
@RunWith(RobolectricTestRunner.class)
public class LocationMapTest {

    /**
     * The account whose session is stored again after each server.reset.
     */
    private static final String EMAIL = "anne.martin@example.com";

    private ApiServer server;
    private Context app;

    @Before
    public void setUp() {
        server = AppTestSupport.server();
        AppTestSupport.storeSession(server, EMAIL);
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted up front, so the map can use the device position without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void mapShowsHistoryGeofencesAndSelection() throws Exception {
        Activity dashboard = openDashboard();
        card(dashboard, R.string.location).performClick();
        // The card only starts MapActivity; the test builds it from that intent so it can step
        // through the lifecycle itself.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, started).create().start();
        // Taken after start() but before resume, so the camera is checked before any history is
        // loaded.
        GoogleMap map = googleMap(controller.get());
        // S13: with no point loaded yet, the device's own position moves the camera there.
        Location device = new Location("gps");
        device.setLatitude(45.75);
        device.setLongitude(4.85);
        map.setMyLocation(device);
        // With no point loaded, the camera centres on the device position at zoom 17.
        assertEquals(new LatLng(45.75, 4.85), map.getCameraPosition().target);
        assertEquals(17f, map.getCameraPosition().zoom, 0f);
        MapActivity activity = controller.postCreate(null).resume().visible().get();
        TextView title = activity.findViewById(R.id.locationTitle);
        TextView time = activity.findViewById(R.id.locationTime);
        TextView info = activity.findViewById(R.id.locationInfo);
        // A non-empty time label means the history answer has been shown.
        waitUntil(() -> time.length() > 0);

        JSONObject sent = server.last(22).body;
        // Expected window: today at 00:00 moved back one day gives the start, yesterday at 00:00.
        // Moving forward two days from there gives the end, tomorrow at 00:00.
        Calendar midnight = Calendar.getInstance();
        midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DATE, -1);
        String start = TimeFormatter.getTimeRepresentation(midnight.getTime());
        midnight.add(Calendar.DATE, 2);
        // The comparison keeps the first 20 characters of each date, which hold date and time down
        // to the second, plus the id, in a single string.
        String end = TimeFormatter.getTimeRepresentation(midnight.getTime());
        // The app leaves the current milliseconds in both dates (Calendar.set keeps them): compare to the second.
        assertEquals("dev-101 " + start.substring(0, 20) + " " + end.substring(0, 20), sent.getString("id") + " "
                + sent.getString("start_date").substring(0, 20) + " " + sent.getString("end_date").substring(0, 20));

        JSONObject newest = newestPoint();
        // The time label shows the newest point's TIME formatted for display; the info label stays
        // empty.
        String newestTime = TimeFormatter.getRepresentation(TimeFormatter.getDate(newest.getString("TIME")));
        // Each title ends with the note that the fix came over the cellular network.
        String cellular = " - " + app.getString(R.string.dataRetrievedByCellularNetwork);
        assertEquals(Arrays.asList(app.getString(R.string.latestPosition) + cellular, newestTime, ""),
                Arrays.asList(title.getText().toString(), time.getText().toString(), info.getText().toString()));

        // Default filter "last": one marker, the newest point; its accuracy circle plus the three geofences.
        assertEquals(Arrays.asList("loc-101-8"), ids(map));
        // The marker title is the same formatted time as the label.
        assertEquals(newestTime, map.getMarkers().get(0).getTitle());
        List<String> circles = new ArrayList<>();
        for (Circle c : map.getCircles()) {
            circles.add(c.getCenter().latitude + "," + c.getCenter().longitude + " r" + c.getRadius());
        }
        // Two circles in drawing order, one of 250 m and one of 10 m. With the two polygons they
        // make up the accuracy circle and the three geofences.
        assertEquals(Arrays.asList("45.764,4.8357 r250.0", "45.7642,4.8358 r10.0"), circles);
        List<List<LatLng>> polygons = new ArrayList<>();
        for (Polygon p : map.getPolygons()) {
            polygons.add(p.getPoints());
        }
        // Vertices are compared in drawing order, so the same shape listed from another corner
        // would not match.
        assertEquals(Arrays.asList(
                Arrays.asList(new LatLng(45.769, 4.832), new LatLng(45.769, 4.839), new LatLng(45.7655, 4.839), new LatLng(45.7655, 4.832)),
                Arrays.asList(new LatLng(45.76, 4.83), new LatLng(45.761, 4.838), new LatLng(45.7575, 4.84), new LatLng(45.756, 4.833))),
                polygons);

        Marker marker = map.getMarkers().get(0);
        // Clicking the only marker selects it: the title turns to selectedPosition and its info
        // window opens.
        map.clickMarker(marker);
        waitUntil(() -> title.getText().toString().startsWith(app.getString(R.string.selectedPosition)));
        assertEquals(Arrays.asList(app.getString(R.string.selectedPosition) + cellular, newestTime, "", true),
                Arrays.asList(title.getText().toString(), time.getText().toString(), info.getText().toString(), marker.isInfoWindowShown()));

        // A tap away from any marker drops the selection and brings back the latestPosition title,
        // while the set of markers stays the same.
        map.clickMap(new LatLng(45.70, 4.80));
        assertEquals(app.getString(R.string.latestPosition) + cellular, title.getText().toString());
        assertEquals(Arrays.asList("loc-101-8"), ids(map));
    }

    @Test
    public void locateNowPollsUntilANewPoint() throws Exception {
        MapActivity activity = openMap();
        TextView button = activity.findViewById(R.id.locateNowButton);
        // The button greys out and shows localizationInProgress at once, before any answer.
        button.performClick();
        assertEquals(Arrays.asList(false, app.getString(R.string.localizationInProgress)),
                Arrays.asList(button.isEnabled(), button.getText().toString()));

        // The 23 goes out; its answer (and the reload it starts) waits on the main looper, not run here.
        ApiServer.Received locate = null;
        // Polls in real time for up to 1500 × 10 ms, about 15 s. If the request never arrives,
        // locate stays null and the next line throws NullPointerException.
        for (int i = 0; i < 1500 && (locate = server.last(23)) == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("dev-101", locate.body.getString("id"));
        // The stand-in places the new fix at once; a real device answers later: back to the seed
        // (new session), so the reload still ends at loc-101-8.
        server.reset();
        // The session is stored again after reset, before the queued reload reaches the server.
        AppTestSupport.storeSession(server, EMAIL);
        waitUntil(() -> server.last(22) != null);
        settle();
        // Nine seconds of looper time is short of the 10 s poll interval, so there is still one
        // request 22 and the button stays disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        settle();
        assertEquals(1, count(server, 22));
        assertFalse(button.isEnabled());

        // 10 s after that reload: polled again, still the same point, still waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> count(server, 22) == 2);
        settle();
        assertFalse(button.isEnabled());

        // A locate call made by the test itself adds a newer point to the server's data before the
        // next poll.
        deviceAnswers();
        String fix = newestPoint().getString("id");
        // Ten more seconds bring the third poll, which finds the newer point, stops polling and
        // re-enables the button with its normal text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitUntil(button::isEnabled);
        assertEquals(Arrays.asList(3, app.getString(R.string.locateNow)), Arrays.asList(count(server, 22), button.getText().toString()));
        // With the default last filter, only the new fix is drawn.
        assertEquals(Arrays.asList(fix), ids(googleMap(activity)));
    }

    @Test
    public void locateNowRecoversFromFailedRequests() throws Exception {
        MapActivity activity = openMap();
        TextView button = activity.findViewById(R.id.locateNowButton);
        // The locate request fails (the server no longer knows the device): the user can try again.
        dropDevice();
        button.performClick();
        // After the refused locate, the button is enabled again with its normal text.
        waitUntil(button::isEnabled);
        assertEquals(app.getString(R.string.locateNow), button.getText().toString());

        // The locate request goes through, but the reload that follows fails: polling goes on.
        server.reset();
        // Seed and session are restored, so this locate request succeeds.
        AppTestSupport.storeSession(server, EMAIL);
        button.performClick();
        for (int i = 0; i < 1500 && server.last(23) == null; i++) {
            Thread.sleep(10);
        }
        // The device is dropped as soon as request 23 is seen, so the reload that follows finds no
        // data.
        dropDevice();
        waitUntil(() -> server.last(22) != null);
        settle();
        server.reset();
        AppTestSupport.storeSession(server, EMAIL);
        // Restored again and given a newer fix, so the poll 10 s later succeeds and ends polling.
        deviceAnswers();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitUntil(button::isEnabled);
        // The map then shows only that new fix.
        assertEquals(Arrays.asList(newestPoint().getString("id")), ids(googleMap(activity)));
    }

    @Test
    @Config(shadows = NoAddressGeocoder.class)
    public void labelsShowWhenTheGeocoderFindsNothing() {
        // Geocoding runs at once, so that a failure shows in the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MapActivity activity = openMap();
        TextView title = activity.findViewById(R.id.locationTitle);
        GoogleMap map = googleMap(activity);
        map.clickMarker(map.getMarkers().get(0));
        waitUntil(() -> title.getText().toString().startsWith(app.getString(R.string.selectedPosition)));
        // A null address list leaves the info label empty while the selection still shows.
        assertEquals("", ((TextView) activity.findViewById(R.id.locationInfo)).getText().toString());
    }

    @Test
    public void filtersChooseTheMarkers() throws Exception {
        MapActivity activity = openMap();
        GoogleMap map = googleMap(activity);
        TextView time = activity.findViewById(R.id.locationTime);
        assertEquals(Arrays.asList("loc-101-8"), ids(map));

        ((RadioButton) activity.findViewById(R.id.allButton)).performClick();
        // The all filter draws every point of the history, loc-101-1 through loc-101-8.
        assertEquals(Arrays.asList("loc-101-1", "loc-101-2", "loc-101-3", "loc-101-4", "loc-101-5", "loc-101-6",
                "loc-101-7", "loc-101-8"), ids(map));

        ((RadioButton) activity.findViewById(R.id.alertsButton)).performClick();
        // Alerts keep only points 3 and 6, and the points filter keeps the other six, so the two
        // split the history between them.
        assertEquals(Arrays.asList("loc-101-3", "loc-101-6"), ids(map));
        // The labels follow the newest point of the filter: the alarm loc-101-6.
        String alarmTime = TimeFormatter.getRepresentation(((ConnectedObject.GpsLocation) map.getMarkers().get(1).getTag()).getDate());
        // The expected label comes from the tag of marker 1, which the list just checked shows is
        // loc-101-6.
        waitUntil(() -> time.getText().toString().equals(alarmTime));

        ((RadioButton) activity.findViewById(R.id.pointsButton)).performClick();
        assertEquals(Arrays.asList("loc-101-1", "loc-101-2", "loc-101-4", "loc-101-5", "loc-101-7", "loc-101-8"), ids(map));

        ((RadioButton) activity.findViewById(R.id.lastButton)).performClick();
        assertEquals(Arrays.asList("loc-101-8"), ids(map));
        // The geofences stay drawn whatever the filter.
        assertEquals(2, map.getPolygons().size());
    }

    // ---- helpers ----

    /** cared-1's dashboard, as the cared persons list opens it, once its location card is shown. */
    private Activity openDashboard() {
        Activity dashboard = Robolectric.buildActivity(CaredDashboardActivity.class, dashboardIntent(server, "cared-1")).setup().get();
        // Polls until card finds the location card in the list.
        waitUntil(() -> card(dashboard, R.string.location) != null);
        return dashboard;
    }

    private MapActivity openMap() {
        Activity dashboard = openDashboard();
        card(dashboard, R.string.location).performClick();
        // Unlike the first test, MapActivity is run through its full lifecycle and returned once
        // its time label is filled.
        MapActivity activity = AppTestSupport.next(dashboard, MapActivity.class);
        TextView time = activity.findViewById(R.id.locationTime);
        waitUntil(() -> time.length() > 0);
        return activity;
    }

    private static GoogleMap googleMap(MapActivity activity) {
        // The map comes from the fragment with id map.
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getGoogleMap();
    }

    /** The points the markers stand for, in drawing order. */
    private static List<String> ids(GoogleMap map) {
        List<String> ids = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Each marker's tag is cast to GpsLocation, so a marker carrying another tag would
            // throw ClassCastException.
            ids.add(((ConnectedObject.GpsLocation) marker.getTag()).getRemoteIdentifier());
        }
        return ids;
    }

    private JSONObject newestPoint() throws Exception {
        // Points for dev-101 are stored in the server's data under locations, keyed by device id.
        JSONArray points = server.data().getJSONObject("locations").getJSONArray("dev-101");
        JSONObject newest = points.getJSONObject(0);
        for (int i = 1; i < points.length(); i++) {
            // TIME strings are compared as text, which orders them by time as long as they share
            // one fixed-width format.
            if (points.getJSONObject(i).getString("TIME").compareTo(newest.getString("TIME")) > 0) {
                newest = points.getJSONObject(i);
            }
        }
        return newest;
    }

    /** The server forgets cared-1's transmitter dev-101, so that its requests fail. */
    private void dropDevice() {
        // Removes index 0, so this relies on dev-101 being first among cared-1's devices.
        server.edit(d -> byId(d.optJSONArray("cared"), "cared-1").optJSONArray("devices").remove(0));
    }

    /** A geocoder with no service behind it: getFromLocation answers null. */
    @Implements(Geocoder.class)
    public static class NoAddressGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // This @Implementation replaces Geocoder.getFromLocation, so every reverse lookup
            // returns null rather than a list.
            return null;
        }
    }

    /** The transmitter's late fix: a locate request of its own makes the stand-in add the point now. */
    private void deviceAnswers() throws Exception {
        // Calls the server's locate endpoint directly, outside the app, with the token the app
        // stored under fr.quamedex.patv_mobile.token as Authorization.
        HttpURLConnection c = (HttpURLConnection) new URL(ApiServer.BASE_URL + "/api/devices/locate").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", prefs().getString("fr.quamedex.patv_mobile.token", ""));
        c.getOutputStream().write("{\"id\":\"dev-101\"}".getBytes(StandardCharsets.UTF_8));
        // A 200 answer means the point was added before the test advances the looper.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
