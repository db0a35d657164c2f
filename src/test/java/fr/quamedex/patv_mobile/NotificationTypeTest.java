/*
 * Checks under Robolectric how NotificationType values map to their platform codes and back, what
 * the notification category keys are, and which drawable each type shows and whether that drawable
 * gets a colour filter. The first test walks every enum value, so a new value whose code is
 * already taken, or that Companion.from does not map back to the same value, fails here. The
 * second test reads each icon's resource entry name back through the application's resources.
 */
package fr.quamedex.patv_mobile;

import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import fr.quamedex.patv_mobile.Models.NotificationType;
import fr.quamedex.patv_mobile.Models.NotificationType.NotificationCategory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The notification codes of Models/NotificationType.kt: code to type and back, categories and icons. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTypeTest {

    @Test
    public void codesMapBothWays() {
        // Set.add returns false on a repeat, so each code must be unique across all values, and
        // from must return the very same constant for it.
        Set<String> codes = new HashSet<>();
        for (NotificationType type : NotificationType.values()) {
            assertTrue("code used twice: " + type, codes.add(type.getPlatformRepresentation()));
            assertSame(type, NotificationType.Companion.from(type.getPlatformRepresentation()));
        }
        // Pairs of a code, then the name of its enum value; the loop steps by two, so the array
        // must keep an even length. For example, known[0] "CAVA" must map to valueOf("good").
        String[] known = {"CAVA", "good", "RELA", "backHome", "CBO", "followUpBook", "AUT", "other",
                "URG", "emergencyCall", "ALERT", "lunaMobileAlert", "ALERTGFC", "alertGeofencing",
                "SUPERVISION_LOST", "supervisionLost", "BAT", "battery", "IN", "incomingCall"};
        for (int i = 0; i < known.length; i += 2) {
            assertEquals(known[i], NotificationType.valueOf(known[i + 1]), NotificationType.Companion.from(known[i]));
        }
        // Matching is exact and case-sensitive: the empty string, the lower-case and mixed-case
        // forms of real codes, and a made-up code all give unknown.
        for (String unknown : new String[]{"", "cava", "Rela", "NOPE"}) {
            assertSame(unknown, NotificationType.unknown, NotificationType.Companion.from(unknown));
        }
        assertEquals("all_notifications", NotificationCategory.all.getStringValue());
        assertEquals("sensors_notifications", NotificationCategory.devices.getStringValue());
        assertEquals("for_caregivers_notifications", NotificationCategory.followUp.getStringValue());
        assertEquals("locations_notifications", NotificationCategory.location.getStringValue());
    }

    @Test
    public void iconsAreTintedExceptTheRedEmergencyOne() {
        // Pairs of an enum name, then a drawable entry name, split on single spaces; unknown and
        // other both use "autre".
        String[] icons = ("good smiley1 bad smiley2 badAppetite appetit backHome rela followUpBook follow_up_book"
                + " alertGeofencing location_pin supervisionLost supervision_ko battery battery_fully_charged"
                + " outgoingCall phone_call other autre unknown autre").split(" ");
        for (int i = 0; i < icons.length; i += 2) {
            Drawable icon = NotificationType.valueOf(icons[i]).getDisplayIcon();
            assertEquals(icons[i], icons[i + 1],
                    RuntimeEnvironment.getApplication().getResources().getResourceEntryName(shadowOf(icon).getCreatedFromResId()));
            assertNotNull(icons[i] + " tinted", icon.getColorFilter());
        }
        // These three types share the emergency drawable and must come back without a colour
        // filter, unlike every type in the list above.
        for (NotificationType red : new NotificationType[]{NotificationType.emergencyCall, NotificationType.conciergeryCall,
                NotificationType.lunaMobileAlert}) {
            Drawable icon = red.getDisplayIcon();
            assertEquals(red.toString(), R.drawable.emergency_call_notification, shadowOf(icon).getCreatedFromResId());
            assertNull(red + " keeps its colours", icon.getColorFilter());
        }
    }
}
