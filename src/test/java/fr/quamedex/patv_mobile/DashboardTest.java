/*
 * Drives CaredDashboardActivity and DevicesActivity under Robolectric against an ApiServer
 * prepared by AppTestSupport. It checks the cards built from the transmitter's device record, the
 * dialogs behind its icons, the supervision SMS request, the inventory list with its pictures, and
 * the dial intent. Each test first stores a session, then opens the dashboard for a cared id. The
 * screens fill in asynchronously, so tests poll with waitUntil and drain the main looper with
 * settle before reading views. The app's traffic is checked through server.last and count with the
 * request numbers 15, 22 and 25, and through the server's data.
 */
package fr.quamedex.patv_mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fr.quamedex.patv_mobile.Models.TimeFormatter;
import stubs.server.ApiServer;

import static fr.quamedex.patv_mobile.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard, its supervision SMS, the device inventory and the call to the mobile transmitter. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * A fresh server for each test, read again later to compare screens with the records it holds.
     */
    private ApiServer server;

    @Before
    public void setUp() {
        server = server();
        // Runs before each test, so every activity built below finds this session already stored.
        storeSession(server, "anne.martin@example.com");
    }

    @Test
    public void dashboardShowsTransmitterStateAndCardsOfLunaMobile() throws Exception {
        // No SIM: the call card is shown but must do nothing, which is checked at the end.
        simState(TelephonyManager.SIM_STATE_ABSENT);
        // Only create() runs here, so the adapter can be read before the remaining lifecycle steps
        // and before any server answer.
        ActivityController<CaredDashboardActivity> controller =
                Robolectric.buildActivity(CaredDashboardActivity.class, dashboardIntent(server, "cared-1")).create();
        RecyclerView recycler = controller.get().findViewById(R.id.recyclerView);
        assertEquals("before the answer: the transmitter card only", 1, recycler.getAdapter().getItemCount());
        CaredDashboardActivity dashboard = controller.start().postCreate(null).resume().visible().get();
        // Waits for both the full list and a request 22, since the card's icons are checked only
        // after both.
        waitUntil(() -> recycler.getAdapter().getItemCount() == 4 && server.last(22) != null);
        settle();

        // Request 15 must carry the cared id given in the intent.
        assertEquals("cared-1", server.last(15).body.getString("cared_id"));
        assertEquals("Jeanne Martin", dashboard.getSupportActionBar().getTitle());
        View card = rows(recycler).get(0);
        // Expected texts of the list in display order; strings resolves the R.string ids.
        assertEquals(strings("Orange 4G", R.string.inventory, R.string.call, R.string.location, R.string.notifications),
                texts(recycler));
        // The icons follow the dev-101 record by the rules ConnectedObject applies: a lunaMobile
        // type, a mid battery, a CSQ in the good bucket and a recent seen_at. An UP technical
        // status hides its icon.
        assertIcon(card, R.id.transmitterImageView, R.drawable.luna_mobile);
        assertIcon(card, R.id.batteryImageView, R.drawable.battery_mid);
        assertIcon(card, R.id.csqImageView, R.drawable.signal_3);
        assertIcon(card, R.id.supervisionImageView, R.drawable.supervision_ok);
        assertEquals("technical status UP: no icon", View.GONE, card.findViewById(R.id.technicalStatusImageView).getVisibility());

        // The record is read back from the server, so the expected dates follow whatever it holds.
        JSONObject device = device("cared-1", "dev-101");
        // Each icon opens a dialog whose title and message are compared. The message is the
        // last-updated line built from that record's own timestamp.
        assertEquals(strings(R.string.batteryLevel, lastUpdated(device.getString("battery_last_updated_at"))),
                dialogTexts(card, R.id.batteryImageView));
        assertEquals(strings(R.string.goodReception, lastUpdated(device.getJSONObject("csq").getString("DATE"))),
                dialogTexts(card, R.id.csqImageView));
        assertEquals(strings(R.string.supervision, lastUpdated(device.getString("seen_at"))),
                dialogTexts(card, R.id.supervisionImageView));

        // without a ready SIM the call card is greyed and does nothing
        card(dashboard, R.string.call).performClick();
        // No started activity means the tap produced no dial intent.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void supervisionKoUpdateSendsSmsRequest() throws Exception {
        // setup() runs the whole lifecycle at once; cared-2's transmitter is expected to be a
        // luna4 whose supervision is ko.
        CaredDashboardActivity dashboard = Robolectric.buildActivity(CaredDashboardActivity.class, dashboardIntent(server, "cared-2")).setup().get();
        RecyclerView recycler = dashboard.findViewById(R.id.recyclerView);
        waitUntil(() -> recycler.getAdapter().getItemCount() == 5);
        View card = rows(recycler).get(0);
        assertEquals("luna4: media cards, no call or location", strings("SFR 3G", R.string.inventory, R.string.audioMessages,
                R.string.photos, R.string.sendATextMessage, R.string.notifications), texts(recycler));
        // The transmitter card shows the ko supervision icon for this device.
        assertIcon(card, R.id.supervisionImageView, R.drawable.supervision_ko);

        // Tapping the ko icon opens a dialog showing the seen_at date; in this test its negative
        // button leads to request 25.
        card.findViewById(R.id.supervisionImageView).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog).contains(lastUpdated(device("cared-2", "dev-201").getString("seen_at"))));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The body is read only once the request has reached the server and the confirmation with
        // requestSent is on screen.
        waitUntil(() -> server.last(25) != null
                && texts(ShadowDialog.getLatestDialog()).contains(dashboard.getString(R.string.requestSent)));

        JSONObject sms = server.last(25).body;
        assertEquals("dev-201", sms.getString("webObjectId"));
        assertEquals("supervisionSms", sms.getString("smsType"));
        // One SMS entry is left in the server's data after the single tap.
        assertEquals(1, server.data().getJSONArray("sms").length());
    }

    @Test
    public void inventoryListsTheOtherDevices() throws Exception {
        CaredDashboardActivity dashboard = openCared1();
        // The inventory button sits on the transmitter card, row 0.
        rows(dashboard.findViewById(R.id.recyclerView)).get(0).findViewById(R.id.inventoryButtonWrapper).performClick();
        DevicesActivity devices = next(dashboard, DevicesActivity.class);
        ViewGroup list = devices.findViewById(R.id.listView);
        // The dashboard sent the first request 15; the second comes from the inventory, so its
        // data has been loaded.
        waitUntil(() -> count(server, 15) == 2);
        settle();

        List<View> rows = rows(list);
        // The transmitter itself is not listed, only the other two devices with their battery
        // pictos.
        assertEquals(strings(R.string.motionDetector, R.string.badge), texts(list));
        assertIcon(rows.get(0), R.id.pictoImageView, R.drawable.battery_full);
        assertIcon(rows.get(1), R.id.pictoImageView, R.drawable.battery_low);
        // Each poll advances the paused main looper by 100 ms, so queued picture loads can run
        // before the rows are checked.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // ImageLoader's batch delay
            return pictureShown(list, 0) && pictureShown(list, 1);
        });
        // Both default pictures must have been fetched from the server's /images/default path.
        for (String image : new String[]{"capteur-mouvement-reel.png", "badge-reel.png"}) {
            assertTrue(image, server.received().stream().anyMatch(r -> r.path.equals("/images/default/" + image)));
        }
    }

    @Test
    public void refreshedInventoryRowDropsThePreviousDevicePicture() throws Exception {
        openCared1();
        // Built without an intent: the inventory works from the state the opened dashboard left,
        // which the test further below clears.
        ActivityController<DevicesActivity> controller = Robolectric.buildActivity(DevicesActivity.class).setup();
        ViewGroup list = controller.get().findViewById(R.id.listView);
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // ImageLoader's batch delay
            return pictureShown(list, 0);
        });

        // The motion detector becomes a smoke detector, whose picture is not loaded yet.
        server.edit(data -> {
            try {
                // dev-102 is edited in place among the first cared person's devices, changing its
                // type to CFU.
                byId(data.optJSONArray("cared").optJSONObject(0).optJSONArray("devices"), "dev-102").put("type", "CFU");
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        // Pause then resume makes the list reload, which shows as the third request 15.
        controller.pause().resume();
        waitUntil(() -> count(server, 15) == 3);
        settle();

        List<View> rows = rows(list);
        assertEquals(strings(R.string.smokeDetector, R.string.badge), texts(list));
        // The reused row must not keep the motion detector's picture while the new one has not
        // loaded.
        assertNull(((ImageView) rows.get(0).findViewById(R.id.imageView)).getDrawable());
    }

    @Test
    public void inventoryOpensWithoutTheDashboardRecord() {
        // Both static fields are cleared, so the inventory has no cared person to load.
        CaredDashboardActivity.mAide = null; // as when the app comes back from a killed process
        DevicesActivity.idAide = null;

        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();

        // It shows the no-internet dialog and leaves the list empty.
        waitUntil(() -> dialogShows(devices.getString(R.string.errorInternetNotAvailable)));
        assertEquals(0, ((ViewGroup) devices.findViewById(R.id.listView)).getChildCount());
    }

    @Test
    public void callCardDialsTheTransmitter() throws Exception {
        // With a ready SIM the call card is active.
        simState(TelephonyManager.SIM_STATE_READY);
        CaredDashboardActivity dashboard = openCared1();

        card(dashboard, R.string.call).performClick();
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        Intent dial = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("+33612345678", dial.getData().getSchemeSpecificPart());
    }

    // ------------------------------------------------------------------ helpers

    private CaredDashboardActivity openCared1() throws Exception {
        // Same opening and waits as the first test, but setup() runs the full lifecycle at once.
        CaredDashboardActivity dashboard = Robolectric.buildActivity(CaredDashboardActivity.class, dashboardIntent(server, "cared-1")).setup().get();
        RecyclerView recycler = dashboard.findViewById(R.id.recyclerView);
        waitUntil(() -> recycler.getAdapter().getItemCount() == 4 && server.last(22) != null);
        settle();
        return dashboard;
    }

    private JSONObject device(String caredId, String deviceId) throws Exception {
        // Reads the device from the server's current data, not from a copy taken at startup.
        return byId(cared(server, caredId).getJSONArray("devices"), deviceId);
    }

    private static String lastUpdated(String serverDate) throws Exception {
        // Expected last-updated line: parse the server date, format it for display and insert it
        // into lastUpdatedOnX.
        return RuntimeEnvironment.getApplication().getString(R.string.lastUpdatedOnX,
                TimeFormatter.getRepresentation(TimeFormatter.getDate(serverDate)));
    }

    /** Texts given as they are or as string resource ids. */
    private static List<String> strings(Object... texts) {
        List<String> list = new ArrayList<>();
        for (Object text : texts) {
            // Integers are taken as string resource ids; anything else is cast to String, so other
            // types throw ClassCastException.
            list.add(text instanceof Integer ? RuntimeEnvironment.getApplication().getString((Integer) text) : (String) text);
        }
        return list;
    }

    private static void simState(int state) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the SIM state on the shadow TelephonyManager that the app reads.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(state);
    }

    /** Lays the list out tall enough for every row and returns the rows. */
    private static List<View> rows(ViewGroup list) {
        // tall comes first, so a RecyclerView lays out every row instead of only those that fit
        // the default window.
        tall(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Whether the row at that position, as the window last laid the list out, shows a picture. */
    private static boolean pictureShown(ViewGroup list, int position) {
        View row = list.getChildAt(position);
        // A null row means that position is not laid out; a null drawable means its picture has
        // not arrived yet.
        return row != null && ((ImageView) row.findViewById(R.id.imageView)).getDrawable() != null;
    }

    private static void assertIcon(View row, int viewId, int drawableId) {
        ImageView icon = row.findViewById(viewId);
        // The icon must be visible and its drawable made from the expected resource; entry names
        // are compared so a mismatch reads as names.
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(row.getResources().getResourceEntryName(drawableId),
                row.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
    }

    /** Taps the icon and returns the title and message of the dialog it opens, then closes it. */
    private static List<String> dialogTexts(View row, int iconId) {
        row.findViewById(iconId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = texts(dialog);
        dialog.dismiss();
        // Only the title and message are kept; any further texts are dropped.
        return texts.subList(0, 2);
    }
}
