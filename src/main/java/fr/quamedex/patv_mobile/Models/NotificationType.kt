/*
 * Converts notification codes received from the platform into enum constants and gives each
 * constant an icon. The companion's lookup table is built once from all constants and turns a code
 * into a constant, falling back to unknown. displayIcon then picks a drawable resource for that
 * constant, loads it through the App instance and tints it with the primary color, except for the
 * emergency icon. A nested enum pairs notification categories with string keys.
 */
package fr.quamedex.patv_mobile.Models

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import fr.quamedex.patv_mobile.App
import fr.quamedex.patv_mobile.R

/**
 * platformRepresentation is the code matched by from, so each code should be unique; a repeated
 * code would resolve to only one constant.
 */
enum class NotificationType(val platformRepresentation: String) {
    unknown(""),
    good("CAVA"),
    serviceRequired("CART"),
    badSociability("SOCBAD"),
    goodSociability("SOCBON"),
    goodSleep("SOMBON"),
    badSleep("SOMBAD"),
    coordination("CONSANI"),
    bad("CAVAPAS"),
    goodAppetite("APPBON"),
    badAppetite("APPBAD"),
    notHere("PASLA"),
    backHome("RELA"),
    badMood("MORBAD"),
    goodMood("MORBON"),
    other("AUT"),
    photoAdded("ADDPHOTO"),
    noMovement1("NOMOVE1"),
    emergencyCall("URG"),
    laPosteServiceRequest("LPSRVREQ"),
    announcement("INTERMED"),
    prevention("PREV"),
    followUpBook("CBO"),
    conciergeryCall("CAR"),
    lunaMobileAlert("ALERT"),
    alertGeofencing("ALERTGFC"),
    locationRequest("REQUEST_LOCATION"),
    supervisionLost("SUPERVISION_LOST"),
    supervisionOk("SUPERVISION_OK"),
    battery("BAT"),
    deviceOff("OFF_DEVICE"),
    deviceOn("STARTED_DEVICE"),
    incomingCall("IN"),
    outgoingCall("OUT");
    /**
     * stringValue is private, so callers read the key only through getStringValue.
     */
    enum class NotificationCategory(private val stringValue: String) {
        all("all_notifications"), devices("sensors_notifications"), followUp("for_caregivers_notifications"), location("locations_notifications");

        fun getStringValue(): String {
            return stringValue
        }
    }

    /**
     * Computed on every read, so each access loads and tints a fresh drawable rather than caching
     * one.
     */
    val displayIcon: Drawable?
        get() {
            // Several good/bad pairs share one icon, so the icon alone does not tell them apart;
            // unknown, other and any unlisted constant fall to the else branch.
            val iconRes = when (this) {
                good -> R.drawable.smiley1
                bad -> R.drawable.smiley2
                coordination -> R.drawable.recommandation
                serviceRequired -> R.drawable.notification_service_needed
                goodAppetite -> R.drawable.appetit
                badAppetite -> R.drawable.appetit
                goodSleep -> R.drawable.sommeil
                badSleep -> R.drawable.sommeil
                goodSociability -> R.drawable.notification_social
                badSociability -> R.drawable.notification_social
                goodMood -> R.drawable.moral
                badMood -> R.drawable.moral
                notHere -> R.drawable.pasla
                backHome -> R.drawable.rela
                photoAdded -> R.drawable.photo_upload
                noMovement1 -> R.drawable.no_movement_notification
                emergencyCall -> R.drawable.emergency_call_notification
                conciergeryCall -> R.drawable.emergency_call_notification
                lunaMobileAlert -> R.drawable.emergency_call_notification
                laPosteServiceRequest -> R.drawable.logo_app
                announcement -> R.drawable.annonce
                prevention -> R.drawable.prevention
                followUpBook -> R.drawable.follow_up_book
                locationRequest -> R.drawable.location_pin
                alertGeofencing -> R.drawable.location_pin
                supervisionLost -> R.drawable.supervision_ko
                supervisionOk -> R.drawable.supervision_ok
                battery -> R.drawable.battery_fully_charged
                deviceOff -> R.drawable.on_off
                deviceOn -> R.drawable.on_off
                incomingCall -> R.drawable.phone_call
                outgoingCall -> R.drawable.phone_call
                else -> R.drawable.autre
            }
            // getDrawable can return null, which is why the property is nullable.
            val drawable = ContextCompat.getDrawable(App.getInstance(), iconRes)
            // Do not apply filter on red button
            if (iconRes == R.drawable.emergency_call_notification) {
                return drawable
            }
            return drawable?.apply {
                // mutate keeps the tint from spreading to other drawables loaded from the same
                // resource, which share state until mutated.
                mutate()
                // SRC_ATOP keeps the icon's shape and transparency while painting its visible
                // pixels in the primary color.
                setColorFilter(
                    ContextCompat.getColor(
                        App.getInstance(),
                        R.color.primary
                    ), PorterDuff.Mode.SRC_ATOP
                )
            }
        }

    companion object {
        fun from(platformRepresentation: String): NotificationType {
            // For example, "CAVA" gives good, while an unrecognised code such as "XYZ" gives
            // unknown instead of failing.
            return this.map[platformRepresentation] ?: unknown
        }

        /**
         * associateBy keys each constant by its code; if two constants shared a code, the later
         * one would win.
         */
        private val map = NotificationType.values().associateBy { it.platformRepresentation }
    }
}
