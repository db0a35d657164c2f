/*
 * Checks how ConnectedObject turns one device JSON object into derived states: the transmitter
 * type and its capabilities from the vid's first two hex digits, battery and technical status from
 * their codes, reception buckets from CSQ, and supervision from the age of seen_at. Every case
 * goes through the device helper, which builds the JSON with a fixed id, the type and vid, and any
 * extra key/value pairs, so each table row varies only the field under check. Expected pictos,
 * colours and texts are written as resource names and resolved through the Robolectric
 * application's resources. A "-" means no picto and a black colour.
 */
package fr.quamedex.patv_mobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.Models.ConnectedObject.BatteryState;
import fr.quamedex.patv_mobile.Models.ConnectedObject.CellularSignalQuality;
import fr.quamedex.patv_mobile.Models.ConnectedObject.SupervisionState;
import fr.quamedex.patv_mobile.Models.ConnectedObject.TechnicalStatus;
import fr.quamedex.patv_mobile.Models.ConnectedObject.TransmitterType;
import fr.quamedex.patv_mobile.Models.TimeFormatter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The device rules the dashboard rests on (Models/ConnectedObject.kt), from device JSON as request 15 gives it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedObjectTest {

    /**
     * One hour in milliseconds, used to place seen_at before or after now.
     */
    private static final long HOUR = 3600_000L;
    /**
     * Fixed timestamp for the CSQ date; its parsed value must come back from getUpdatedAt.
     */
    private static final String DATE = "2024-03-01T08:00:00.000Z";

    @Test
    public void transmitterTypeFromVidRangesAndWhatItAllows() throws Exception {
        // Pairs of vid prefix and expected type, probing each range at both ends: 10 and 13 give
        // luna4D while 14 already gives luna4D_4G, and the neighbours 04, 06, 18, 2A and BA fall
        // in no range. Lower-case a0 shows the prefix is read as hex in either case.
        String[] table = ("04 unknown 05 luna4 06 unknown 10 luna4D 13 luna4D 14 luna4D_4G 17 luna4D_4G 18 unknown 20 lunaMobile"
                + " 29 lunaMobile 2A unknown 30 lunaRTC 40 lunaIP 49 lunaIP 70 luna3G 80 luna3GSL 90 luna4US a0 luna3GUS"
                + " B9 luna3GSLUS BA unknown").split(" ");
        // Steps by two over the flat table; the constant suffix 01AB must not change the type the
        // first two characters select.
        for (int i = 0; i < table.length; i += 2) {
            assertEquals("vid " + table[i], TransmitterType.valueOf(table[i + 1]), device("TW", table[i] + "01AB").getTransmitterType());
        }
        // Prefix 24 lies in the lunaMobile range 20..29, which can call and be located but takes
        // neither audio messages nor photos.
        ConnectedObject mobile = device("TW", "2401AB");
        assertTrue(mobile.isCallable() && mobile.isLocalizable());
        assertFalse(mobile.isAudioMessagesCapable() || mobile.isPhotosCapable());
        // One prefix from each of the luna4, luna4US, lunaIP, luna3G and luna3GUS ranges, all
        // expected to take audio messages, while luna4D (prefix 10) must not.
        for (String vid : new String[]{"05", "90", "40", "70", "A0"}) {
            assertTrue(vid, device("TW", vid + "0000").isAudioMessagesCapable());
        }
        assertFalse(device("TW", "100000").isAudioMessagesCapable());
        // Photo capability here comes from the device type CTV, whatever its vid.
        assertTrue(device("CTV", "C7D8E9").isPhotosCapable());
        assertEquals("only a transmitter reads its vid", TransmitterType.unknown, device("CMO", "2401AB").getTransmitterType());
        // a transmitter whose vid does not start with two hex digits cannot be built
        for (String vid : new String[]{"Z1", "5"}) {
            // Z1 is not hexadecimal and 5 has only one character, so the constructor must throw.
            // fail throws AssertionError, an Error rather than a RuntimeException, so the catch
            // below cannot swallow it.
            try {
                device("TW", vid);
                fail(vid);
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void batteryAndTechnicalStatusCodes() throws Exception {
        // code, state, picto, colour
        String[] battery = ("CHD charged battery_fully_charged primary_green FUL full battery_full primary_green"
                + " SEC pluggedIn plugged primary_green MID middle battery_mid primary_green LOW low battery_low primary_orange"
                + " CRI critic battery_empty primary_red OFF off battery_empty primary_red mid unknown - -").split(" ");
        // Rows of four: code, state, picto and colour. The last row, lower-case mid, shows that
        // codes are matched exactly and that an unmatched code gives unknown, with no picto and
        // black.
        for (int i = 0; i < battery.length; i += 4) {
            BatteryState state = device("CMO", "A1B2C3", "battery", battery[i]).getBatteryState();
            assertEquals(battery[i], BatteryState.valueOf(battery[i + 1]), state);
            // false asks for the horizontal icon set; the vertical set is checked just below.
            assertPicto(battery[i], battery[i + 2], state.getPicto(false));
            assertEquals(battery[i], color(battery[i + 3]), state.getColor());
        }
        // With true the picto switches to its vertical drawable, except pluggedIn, which keeps the
        // same plugged icon.
        assertPicto("vertical", "vertical_battery_mid", BatteryState.middle.getPicto(true));
        assertPicto("vertical plugged", "plugged", BatteryState.pluggedIn.getPicto(true));

        // code, state, picto, colour, text
        String[] status = ("UP up technical_status_up primary_green operating DOW down emergency_call_notification primary_orange unavailable"
                + " RES rescue emergency_call_notification primary_orange problemDetected OFF off on_off primary_orange off"
                + " up unknown - - unknown").split(" ");
        // Rows of five: code, state, picto, colour and string resource. Lower-case up again falls
        // to unknown, with no picto, black and the unknown text.
        for (int i = 0; i < status.length; i += 5) {
            TechnicalStatus state = device("TW", "0512CD", "technical_status", status[i]).getTechnicalStatus();
            assertEquals(status[i], TechnicalStatus.valueOf(status[i + 1]), state);
            assertPicto(status[i], status[i + 2], state.getPicto());
            assertEquals(status[i], color(status[i + 3]), state.getColor());
            // DOW and RES share picto and colour, so only the text tells them apart.
            assertEquals(string(status[i + 4]), state.getTextRepresentation());
        }
    }

    @Test
    public void receptionBucketsFromCsq() throws Exception {
        // CSQ, text, picto, colour
        String[] buckets = ("0 badReception signal_1 primary_red 9 badReception signal_1 primary_red"
                + " 10 mediumReception signal_2 primary_orange 14 mediumReception signal_2 primary_orange"
                + " 15 goodReception signal_3 primary_green 19 goodReception signal_3 primary_green"
                + " 20 excellentReception signal_4 primary_green 31 excellentReception signal_4 primary_green").split(" ");
        // Each bucket is probed at both bounds: 0..9 bad, 10..14 medium, 15..19 good, 20..31
        // excellent. Moving a threshold by one breaks a row.
        for (int i = 0; i < buckets.length; i += 4) {
            CellularSignalQuality csq = csq(Integer.parseInt(buckets[i]), DATE);
            assertEquals("CSQ " + buckets[i], string(buckets[i + 1]), csq.getTextRepresentation());
            assertPicto("CSQ " + buckets[i], buckets[i + 2], csq.getPicto());
            assertEquals("CSQ " + buckets[i], color(buckets[i + 3]), csq.getColor());
        }
        // The expected date is parsed with the same TimeFormatter.getDate, so this checks the
        // value and not its format.
        assertEquals(TimeFormatter.getDate(DATE), csq(12, DATE).getUpdatedAt());
        // out of 0..31, or without a date: no signal shown
        assertNull(csq(32, DATE));
        assertNull(csq(-1, DATE));
        // putOpt skips a null value, so this csq object holds CSQ alone with no DATE key.
        assertNull(csq(12, null));
    }

    @Test
    public void supervisionIsKoFrom24HoursWithoutNews() throws Exception {
        // Taken once, so every offset below is measured from the same instant.
        long now = new Date().getTime();
        assertEquals(SupervisionState.ok, seenAgo(now, 0).getSupervisionState());
        // A minute under 24 hours stays ok and a second over turns ko. The margins absorb the time
        // the test itself takes between taking now and checking.
        assertEquals(SupervisionState.ok, seenAgo(now, 24 * HOUR - 60_000).getSupervisionState());
        assertEquals(SupervisionState.ko, seenAgo(now, 24 * HOUR + 1_000).getSupervisionState());
        // A negative offset puts seen_at an hour ahead of now, which still counts as ok.
        assertEquals("seen in the future", SupervisionState.ok, seenAgo(now, -HOUR).getSupervisionState());
        // No seen_at at all, or one that does not parse as a date, gives none rather than ko.
        assertEquals(SupervisionState.none, device("TW", "2401AB").getSupervisionState());
        assertEquals(SupervisionState.none, device("TW", "2401AB", "seen_at", "yesterday").getSupervisionState());
        assertEquals(color("primary_orange"), SupervisionState.ko.getColor());
    }

    // ------------------------------------------------------------------ helpers

    private static ConnectedObject seenAgo(long now, long millis) throws Exception {
        // seen_at is now minus millis, written with TimeFormatter.getTimeRepresentation so that
        // ConnectedObject can parse it back.
        return device("TW", "2401AB", "seen_at", TimeFormatter.getTimeRepresentation(new Date(now - millis)));
    }

    private static CellularSignalQuality csq(int value, String date) throws Exception {
        // A lunaMobile transmitter whose csq field is a nested object with CSQ and, when date is
        // non-null, DATE.
        return device("TW", "2401AB", "csq", new JSONObject().put("CSQ", value).putOpt("DATE", date)).getCellularSignalQuality();
    }

    /** A device as request 15 lists it: id, type, vid, and optional key/value pairs. */
    private static ConnectedObject device(String type, String vid, Object... keyValues) throws Exception {
        // Every device gets the same id. keyValues are read in pairs of String key and JSON value,
        // so an odd count throws ArrayIndexOutOfBoundsException.
        JSONObject json = new JSONObject().put("id", "dev-1").put("type", type).put("vid", vid);
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        return new ConnectedObject(json);
    }

    private static int id(String name, String kind) {
        Context app = RuntimeEnvironment.getApplication();
        // Looks a resource up by name in the package of R; getIdentifier returns 0 for an unknown
        // name.
        return app.getResources().getIdentifier(name, kind, R.class.getPackage().getName());
    }

    private static int color(String name) {
        // "-" maps to Color.BLACK, the colour expected for unknown states; other names are
        // resolved through ContextCompat.
        return name.equals("-") ? Color.BLACK : ContextCompat.getColor(RuntimeEnvironment.getApplication(), id(name, "color"));
    }

    private static String string(String name) {
        return RuntimeEnvironment.getApplication().getString(id(name, "string"));
    }

    private static void assertPicto(String what, String drawable, Drawable picto) {
        if (drawable.equals("-")) {
            // A "-" drawable means the state has no picto, so getPicto must return null.
            assertNull(what, picto);
        } else {
            // Robolectric's drawable shadow records the resource id it was created from, so the
            // picto is checked by resource rather than by pixels.
            assertEquals(what, id(drawable, "drawable"), shadowOf(picto).getCreatedFromResId());
        }
    }
}
