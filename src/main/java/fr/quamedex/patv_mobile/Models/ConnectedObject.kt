/*
 * Turns the JSON object received for one connected device into a typed model and maps its states
 * to display resources. The constructor reads the required id, type and vid. It then parses each
 * optional section (data set, battery, technical status, last location, timestamps, signal
 * quality) inside its own try, so a bad or missing section becomes null or an unknown value
 * instead of failing the whole object. The nested classes DataSet, Fencing, Geofence, GpsLocation
 * and CellularSignalQuality follow the same pattern for their own sub-objects. Enums translate
 * short platform codes into states, and their getters, like label, imageUrl and the capability
 * flags, resolve strings, colors and drawables through App.getInstance() on every access, so that
 * instance must exist before they are read.
 */
package fr.quamedex.patv_mobile.Models

import android.graphics.Color
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.model.LatLng

import fr.quamedex.patv_mobile.App
import fr.quamedex.patv_mobile.R
import fr.quamedex.patv_mobile.http_requests.WebConstants

import java.util.Date

import org.json.JSONObject

/**
 * Construction throws when id, type or vid is missing, or when a transmitter's vid cannot be read
 * as a model code; every other section tolerates absent or malformed data.
 */
class ConnectedObject(val jsonRepresentation: JSONObject) {

    /**
     * Not read from the JSON: supervisionState derives it from seenAt on each access.
     */
    enum class SupervisionState {
        ko,
        ok,
        none;

        /**
         * none falls into the else branch, so an object that was never seen shows the same icon as
         * ok; only ko gets its own drawable.
         */
        val picto: Drawable?
            get() {
                return when (this) {
                    ko -> ContextCompat.getDrawable(App.getInstance(), R.drawable.supervision_ko)
                    else -> ContextCompat.getDrawable(App.getInstance(), R.drawable.supervision_ok)
                }
            }

        /**
         * Uses the same grouping as picto: ko is orange, while ok and none are both green.
         */
        val color: Int
            get() {
                return when (this) {
                    ko -> ContextCompat.getColor(App.getInstance(), R.color.primary_orange)
                    else -> ContextCompat.getColor(App.getInstance(), R.color.primary_green)
                }
            }
    }

    enum class BatteryState {
        unknown,
        charged,
        pluggedIn,
        full,
        middle,
        low,
        critic,
        off;

        companion object {
            /**
             * Matches the three-letter code exactly and case-sensitively; any unlisted code gives
             * unknown rather than an error.
             */
            fun from(platformRepresentation: String): BatteryState {
                return when (platformRepresentation) {
                    "CHD" -> charged
                    "CRI" -> critic
                    "FUL" -> full
                    "LOW" -> low
                    "MID" -> middle
                    "OFF" -> off
                    "SEC" -> pluggedIn
                    else -> unknown
                }
            }
        }

        /**
         * The vertical flag picks one of two orientations for each level icon. pluggedIn has a
         * single icon whatever the flag, critic and off share the empty icon, and unknown returns
         * null, so callers must handle a missing drawable.
         */
        fun getPicto(vertical: Boolean): Drawable? {
            return when (this) {
                charged -> ContextCompat.getDrawable(App.getInstance(), if (vertical) R.drawable.vertical_battery_fully_charged else R.drawable.battery_fully_charged)
                full -> ContextCompat.getDrawable(App.getInstance(), if (vertical) R.drawable.vertical_battery_full else R.drawable.battery_full)
                critic, off -> ContextCompat.getDrawable(App.getInstance(), if (vertical) R.drawable.vertical_battery_empty else R.drawable.battery_empty)
                middle -> ContextCompat.getDrawable(App.getInstance(), if (vertical) R.drawable.vertical_battery_mid else R.drawable.battery_mid)
                pluggedIn -> ContextCompat.getDrawable(App.getInstance(), R.drawable.plugged)
                low -> ContextCompat.getDrawable(App.getInstance(), if (vertical) R.drawable.vertical_battery_low else R.drawable.battery_low)
                else -> null
            }
        }

        /**
         * charged, full, pluggedIn and middle are green, low is orange, critic and off are red,
         * and unknown falls back to plain black.
         */
        val color: Int
            get() {
                return when (this) {
                    charged, full, pluggedIn, middle -> ContextCompat.getColor(App.getInstance(), R.color.primary_green)
                    low -> ContextCompat.getColor(App.getInstance(), R.color.primary_orange)
                    critic, off -> ContextCompat.getColor(App.getInstance(), R.color.primary_red)
                    else -> Color.BLACK
                }
            }
    }

    enum class TechnicalStatus {
        unknown,
        up,
        rescue,
        down,
        off;

        companion object {
            /**
             * Unlisted codes become unknown; the constructor also maps a missing technical_status
             * key to unknown.
             */
            fun from(platformRepresentation: String): TechnicalStatus {
                return when (platformRepresentation) {
                    "UP" -> up
                    "DOW" -> down
                    "RES" -> rescue
                    "OFF" -> off
                    else -> unknown
                }
            }
        }

        /**
         * unknown has no icon and returns null; rescue and down share the emergency icon.
         */
        val picto: Drawable?
            get() {
                return when (this) {
                    rescue, down -> ContextCompat.getDrawable(App.getInstance(), R.drawable.emergency_call_notification)
                    off -> ContextCompat.getDrawable(App.getInstance(), R.drawable.on_off)
                    up -> ContextCompat.getDrawable(App.getInstance(), R.drawable.technical_status_up)
                    else -> return null
                }
            }

        /**
         * off is orange like the fault states; only up is green.
         */
        val color: Int
            get() {
                return when (this) {
                    off, rescue, down -> ContextCompat.getColor(App.getInstance(), R.color.primary_orange)
                    up -> ContextCompat.getColor(App.getInstance(), R.color.primary_green)
                    else -> Color.BLACK
                }
            }

        /**
         * This when lists every constant and has no else, so a new TechnicalStatus value will not
         * compile until a string is chosen for it here.
         */
        val textRepresentation: String
            get() {
                return when (this) {
                    unknown -> App.getInstance().getString(R.string.unknown)
                    up -> App.getInstance().getString(R.string.operating)
                    rescue -> App.getInstance().getString(R.string.problemDetected)
                    down -> App.getInstance().getString(R.string.unavailable)
                    off -> App.getInstance().getString(R.string.off)
                }
            }
    }

    enum class TransmitterType {
        unknown,
        luna4,
        luna4D,
        luna4D_4G,
        lunaMobile,
        lunaRTC,
        lunaIP,
        luna3G,
        luna3GSL,
        luna4US,
        luna3GUS,
        luna3GSLUS;

        companion object {
            // The first two hex digits of the vid identify the transmitter model
            fun from(vid: String): TransmitterType {
                // substring throws for a vid shorter than two characters and parseInt throws for
                // non-hex digits; neither is caught, so such a vid makes a transmitter's
                // construction fail.
                val type = vid.substring(0, 2)
                val modelCode = Integer.parseInt(type, 16)
                // The ranges are checked on the parsed number. For example "12…" gives 18 and
                // luna4D, "14…" gives 20 and luna4D_4G, and "2A…" gives 42, one past 32..41, so it
                // falls to unknown.
                return when (modelCode) {
                    5 -> luna4
                    in 16..19 -> luna4D
                    in 20..23 -> luna4D_4G
                    in 64..73 -> lunaIP
                    in 32..41 -> lunaMobile
                    in 48..57 -> lunaRTC
                    in 112..121 -> luna3G
                    in 128..137 -> luna3GSL
                    in 144..153 -> luna4US
                    in 160..169 -> luna3GUS
                    in 176..185 -> luna3GSLUS
                    else -> unknown
                }
            }
        }
    }

    /**
     * Each constant carries the exact code the platform sends in "type"; unknown carries its own
     * name, so a literal "unknown" code also resolves to it.
     */
    enum class ObjectType(val platformType: String) {
        unknown("unknown"),
        transmitter("TW"),
        lunaMedia("CTV"),
        motionDetector("CMO"),
        smokeDetector("CFU"),
        pillbox("PIL"),
        badge("BAD"),
        lunaAudio("ADP"),
        locket("MED"),
        lunaNight("PLU"),
        cordAlertSystem("TIR"),
        universalSensor("UNI"),
        universalSensorOther("UNO"),
        lunaWatch("WAT"),
        fallDetector("CHU"),
        CODetector("CCO"),
        lunaLED("LIG"),
        lunaComfort("CLI"),
        lunaChip("CHI"),
        lunaHomeBLE("PRE"),
        lunaHomeRF("PRF"),
        lunaDoorBLE("DOR"),
        lunaDoorRF("DRF");

        companion object {
            /**
             * Built once from values(), so from finds a new constant with no further change as
             * long as its code is unique; with duplicate codes associateBy keeps the last
             * constant.
             */
            private val map = ObjectType.values().associateBy(ObjectType::platformType)
            fun from(platformType: String): ObjectType = map[platformType] ?: unknown
        }
    }

    /**
     * Stays unknown for every non-transmitter, which makes isAudioMessagesCapable, isCallable and
     * isLocalizable false for those objects.
     */
    var transmitterType: TransmitterType = TransmitterType.unknown
    var gpsLocations: List<GpsLocation>? = null
    /**
     * Taken from the required "id" key.
     */
    val remoteIdentifier: String
    val type: ObjectType
    val vid: String
    /**
     * This field and the other nullable fields below are null when their key is missing or their
     * content fails to parse.
     */
    var lastLocation: GpsLocation?
    var seenAt: Date?
    var dataSet: DataSet?
    var batteryState: BatteryState
    var batteryLastUpdatedAt: Date?
    var technicalStatus: TechnicalStatus
    /**
     * Null when csq is absent, when it lacks CSQ or DATE, or when its CSQ is outside 0 to 31.
     */
    var cellularSignalQuality: CellularSignalQuality?

    init {
        // getString throws JSONException when the key is absent, so a missing id, type or vid
        // aborts construction here before any field is set.
        require(jsonRepresentation.getString("id") != null)
        require(jsonRepresentation.getString("type") != null)
        require(jsonRepresentation.getString("vid") != null)
        remoteIdentifier = jsonRepresentation.getString("id")
        type = ObjectType.from(jsonRepresentation.getString("type"))
        vid = jsonRepresentation.getString("vid")
        // The vid is decoded only for transmitters, so other object types never reach the parsing
        // errors of TransmitterType.from.
        if (this.type == ObjectType.transmitter) {
            transmitterType = TransmitterType.from(vid)
        }
        // Every optional section has the same shape: it is read inside a try, and any exception
        // falls back to null or an unknown enum, so one bad section does not discard the others.
        // DataSet throws when its own id is missing, which also lands here as null.
        this.dataSet = try {
            val dataset = jsonRepresentation.getJSONObject("data_set")
            DataSet(dataset)
        } catch (e: Exception) {
            null
        }
        this.batteryState = try {
            BatteryState.from(jsonRepresentation.getString("battery"))
        } catch (e: Exception) {
            BatteryState.unknown
        }
        this.technicalStatus = try {
            TechnicalStatus.from(jsonRepresentation.getString("technical_status"))
        } catch (e: Exception) {
            TechnicalStatus.unknown
        }
        this.lastLocation = try {
            GpsLocation(jsonRepresentation.getJSONObject("last_location"))
        } catch (e: Exception) {
            null
        }
        // Both a missing key and any exception from TimeFormatter.getDate leave seenAt null, which
        // supervisionState reports as none.
        this.seenAt = try {
            TimeFormatter.getDate(jsonRepresentation.getString("seen_at"))
        } catch (e: Exception) {
            null
        }
        this.batteryLastUpdatedAt = try {
            TimeFormatter.getDate(jsonRepresentation.getString("battery_last_updated_at"))
        } catch (e: Exception) {
            null
        }
        this.cellularSignalQuality = try {
            CellularSignalQuality(jsonRepresentation.getJSONObject("csq"))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Transmitters are labelled by model, and each US variant shares the string of its base model.
     * A transmitter of unknown model gets the generic transmitter string, and an unknown object
     * type gets the generic gear string.
     */
    val label: String
        get() {
            return when (this.type) {
                ObjectType.transmitter -> {
                    return when (this.transmitterType) {
                        TransmitterType.luna4D -> App.getInstance().getString(R.string.luna4D)
                        TransmitterType.luna4D_4G -> App.getInstance().getString(R.string.luna4D_4G)
                        TransmitterType.lunaRTC -> App.getInstance().getString(R.string.lunaRTC)
                        TransmitterType.luna4, TransmitterType.luna4US -> App.getInstance().getString(R.string.luna4)
                        TransmitterType.luna3G, TransmitterType.luna3GUS -> App.getInstance().getString(R.string.luna3G)
                        TransmitterType.luna3GSL, TransmitterType.luna3GSLUS -> App.getInstance().getString(R.string.luna3GSL)
                        TransmitterType.lunaIP -> App.getInstance().getString(R.string.lunaIP)
                        TransmitterType.lunaMobile -> App.getInstance().getString(R.string.lunaMobile)
                        else -> App.getInstance().getString(R.string.transmitter)
                    }
                }
                ObjectType.lunaMedia -> App.getInstance().getString(R.string.lunaMedia)
                ObjectType.motionDetector -> App.getInstance().getString(R.string.motionDetector)
                ObjectType.smokeDetector -> App.getInstance().getString(R.string.smokeDetector)
                ObjectType.pillbox -> App.getInstance().getString(R.string.pillbox)
                ObjectType.badge -> App.getInstance().getString(R.string.badge)
                ObjectType.lunaAudio -> App.getInstance().getString(R.string.lunaAudio)
                ObjectType.locket -> App.getInstance().getString(R.string.locket)
                ObjectType.lunaNight -> App.getInstance().getString(R.string.lunaNight)
                ObjectType.cordAlertSystem -> App.getInstance().getString(R.string.cordAlertSystem)
                ObjectType.universalSensor -> App.getInstance().getString(R.string.universalSensor)
                // The only label built from two strings: the universal sensor string, then " - ",
                // then the other string.
                ObjectType.universalSensorOther -> String.format("%s - %s", App.getInstance().getString(R.string.universalSensor), App.getInstance().getString(R.string.other))
                ObjectType.lunaWatch -> App.getInstance().getString(R.string.lunaWatch)
                ObjectType.fallDetector -> App.getInstance().getString(R.string.fallDetector)
                ObjectType.CODetector -> App.getInstance().getString(R.string.CODetector)
                ObjectType.lunaLED -> App.getInstance().getString(R.string.lunaLED)
                ObjectType.lunaComfort -> App.getInstance().getString(R.string.lunaComfort)
                ObjectType.lunaChip -> App.getInstance().getString(R.string.lunaChip)
                ObjectType.lunaHomeBLE -> App.getInstance().getString(R.string.lunaHomeBLE)
                ObjectType.lunaHomeRF -> App.getInstance().getString(R.string.lunaHomeRF)
                ObjectType.lunaDoorBLE -> App.getInstance().getString(R.string.lunaDoorBLE)
                ObjectType.lunaDoorRF -> App.getInstance().getString(R.string.lunaDoorRF)
                else -> App.getInstance().getString(R.string.gear)
            }
        }

    /**
     * Always an absolute URL on the current web domain; a smoke detector, for example, gives the
     * domain followed by "/images/default/capteur-fumee-reel.png". Every transmitter other than
     * lunaMobile, and any unknown type, falls back to st4.png.
     */
    val imageUrl: String
        get() {
            var relativeUrl = "/images/default/"
            relativeUrl += when (this.type) {
                ObjectType.transmitter -> when (this.transmitterType) {
                    TransmitterType.lunaMobile -> "luna-mobile.png"
                    else -> "st4.png"
                }
                ObjectType.lunaMedia -> "luna-media-reel.png"
                ObjectType.motionDetector -> "capteur-mouvement-reel.png"
                ObjectType.smokeDetector -> "capteur-fumee-reel.png"
                ObjectType.pillbox -> "pilulier-carousel-reel.png"
                ObjectType.badge -> "badge-reel.png"
                ObjectType.lunaAudio -> "audio-deporte.png"
                ObjectType.locket -> "medaillon-reel.png"
                ObjectType.lunaNight -> "prise-reel.png"
                ObjectType.cordAlertSystem -> "tirette-reel.png"
                ObjectType.universalSensor, ObjectType.universalSensorOther -> "capteur-universel-reel.png"
                ObjectType.lunaWatch -> "luna-mobile-reel.png"
                ObjectType.fallDetector -> "detecteur-chute-reel.png"
                ObjectType.CODetector -> "capteur-co-reel.png"
                ObjectType.lunaLED -> "ampoule-reel.png"
                ObjectType.lunaComfort -> "capteur-temperature-humidite-reel.png"
                ObjectType.lunaChip -> "luna-chip-reel.png"
                ObjectType.lunaHomeBLE -> "luna-presence-reel.png"
                ObjectType.lunaHomeRF -> "luna-presence-rf-reel.png"
                ObjectType.lunaDoorBLE -> "luna-door-reel.png"
                ObjectType.lunaDoorRF -> "luna-door-rf-reel.png"
                else -> "st4.png"
            }
            // The domain is read on every access, so the URL follows whatever
            // WebConstants.getDomain() returns at that moment.
            return WebConstants.getDomain() + relativeUrl
        }

    /**
     * Returns a bundled drawable only for lunaMobile transmitters; every other object yields null.
     */
    val image: Drawable?
        get() {
            return when (this.type) {
                ObjectType.transmitter -> return when (this.transmitterType) {
                    TransmitterType.lunaMobile -> ContextCompat.getDrawable(App.getInstance(), R.drawable.luna_mobile)
                    else -> null
                }
                else -> null
            }
        }

    /**
     * Recomputed against the current clock on each read. Integer division truncates, so an object
     * seen 23 h 59 min ago gives 86340 s, which is 23 h, and stays ok, while 24 h or more gives
     * ko. A seenAt in the future gives a negative value and also counts as ok.
     */
    val supervisionState: SupervisionState
        get() {
            this.seenAt?.let {
                val currentTimeAsMillis = Date().time
                val durationBetweenSeenAtAndNowAsSeconds = (currentTimeAsMillis - it.time) / 1000
                val differenceAsHours = (durationBetweenSeenAtAndNowAsSeconds / 3600)
                return if (differenceAsHours >= 24) SupervisionState.ko else SupervisionState.ok
            }
            // Reached only when seenAt is null.
            return SupervisionState.none
        }

    /**
     * Depends on transmitterType alone, so it is false for every non-transmitter; the US variants
     * of luna4 and luna3G qualify, but neither luna3GSL variant does.
     */
    val isAudioMessagesCapable: Boolean
        get() {
            return when (transmitterType) {
                TransmitterType.luna4, TransmitterType.luna4US, TransmitterType.lunaIP, TransmitterType.luna3G, TransmitterType.luna3GUS -> true
                else -> false
            }
        }

    /**
     * Unlike the transmitter-based flags, this one is decided by the object type.
     */
    val isPhotosCapable: Boolean
        get() {
            return when (type) {
                ObjectType.lunaMedia -> true
                else -> false
            }
        }

    /**
     * Uses the same test as isLocalizable: true only for a lunaMobile transmitter.
     */
    val isCallable: Boolean get() {
        return transmitterType == TransmitterType.lunaMobile
    }

    val isLocalizable: Boolean get() {
        return transmitterType == TransmitterType.lunaMobile
    }

    /**
     * As a data class whose only constructor property is jsonRepresentation, equals and hashCode
     * compare only that JSONObject, not the parsed fields below.
     */
    data class Fencing(val jsonRepresentation: JSONObject) {
        var enabled: Boolean
        var geofences: ArrayList<Geofence> = ArrayList()

        init {
            // Both keys must be present or require throws IllegalArgumentException, which DataSet
            // catches and turns into a null fencing.
            require(jsonRepresentation.has("enable"))
            require(jsonRepresentation.has("geofences"))
            enabled = jsonRepresentation.getBoolean("enable")
            // optJSONArray returns null when geofences is not an array, which leaves the list
            // empty instead of failing.
            val tempArray = jsonRepresentation.optJSONArray("geofences")
            tempArray?.let {
                val numberOfElements = tempArray.length()
                for (index in 0 until numberOfElements) {
                    // An element that is not an object or that lacks "area" makes Geofence throw
                    // out of this loop, so the whole Fencing is lost, not only that entry.
                    val geofenceGeoJSON = tempArray.optJSONObject(index)
                    val geofence = Geofence(geofenceGeoJSON)
                    geofences.add(geofence)
                }
            }
        }
    }

    /**
     * Reads a location object whose coordinate keys are upper case; id, LATITUDE and LONGITUDE are
     * required, and the other fields get defaults.
     */
    data class GpsLocation(val jsonRepresentation: JSONObject) {
        val remoteIdentifier: String
        val index: Int?
        val accuracy: Int?
        val coordinates: LatLng
        val alarm: Boolean
        val date: Date

        /**
         * Returns alarm, which is false when ALARME is absent or not a boolean.
         */
        fun isAlarm(): Boolean {
            return alarm
        }

        init {
            // getString makes these three keys mandatory, and ConnectedObject turns the resulting
            // exception into a null lastLocation.
            require(jsonRepresentation.getString("id") != null)
            require(jsonRepresentation.getString("LATITUDE") != null)
            require(jsonRepresentation.getString("LONGITUDE") != null)
            remoteIdentifier = jsonRepresentation.getString("id")
            index = try {
                jsonRepresentation.getInt("INDEX")
            } catch (e: Exception) {
                null
            }
            accuracy = try {
                jsonRepresentation.getInt("ACCURACY")
            } catch (e: Exception) {
                null
            }
            // getDouble also accepts numeric strings; a non-numeric value throws and fails the
            // whole location.
            coordinates = LatLng(jsonRepresentation.getDouble("LATITUDE"), jsonRepresentation.getDouble("LONGITUDE"))
            alarm = try {
                jsonRepresentation.getBoolean("ALARME")
            } catch (e: Exception) {
                false
            }
            // A missing or unparsable TIME gives Date(0), the epoch, instead of null, so date is
            // never null.
            date = try {
                TimeFormatter.getDate(jsonRepresentation.getString("TIME"))
            } catch (e: Exception) {
                Date(0)
            }
        }
    }

    data class Geofence(val jsonRepresentation: JSONObject) {
        enum class GeoFenceColor(val hexValue: String) {
            unknown(""),
            black("#000000"),
            brown("#A52A2A"),
            green("#008000"),
            purple("#800080"),
            yellow("#FFFF00"),
            blue("#0000FF"),
            gray("#808080"),
            orange("#FFA500"),
            red("#FF0000"),
            white("#FFFFFF");

            companion object {
                /**
                 * Matches the text against constant names, not hex values, and case-sensitively:
                 * "red" gives red, while "#FF0000" or "Red" gives unknown. The unknown constant's
                 * empty hexValue makes Color.parseColor throw, and the Geofence init catches that,
                 * so the default primary color is kept.
                 */
                fun from(stringValue: String): GeoFenceColor {
                    if (stringValue.isEmpty()) {
                        return unknown
                    }
                    for (color in values()) {
                        if (stringValue == color.toString()) {
                            return color
                        }
                    }
                    return unknown
                }
            }
        }

        enum class GeofenceShape {
            unknown,
            circle,
            rectangle,
            polygon;

            companion object {
                /**
                 * Shape names must match exactly; anything else, including a missing shape read as
                 * optString's default, gives unknown.
                 */
                fun from(platformRepresentation: String): GeofenceShape {
                    return when (platformRepresentation) {
                        "circle" -> circle
                        "rectangle" -> rectangle
                        "polygon" -> polygon
                        else -> unknown
                    }
                }
            }
        }

        /**
         * These defaults remain whenever the area or one of its parts is missing: shape unknown,
         * radius and center null, primary color, and empty bounds and path.
         */
        var shape: GeofenceShape = GeofenceShape.unknown
        var radius: Double? = null
        var center: LatLng? = null
        var color: Int = ContextCompat.getColor(App.getInstance(), R.color.primary)
        var bounds: ArrayList<LatLng> = ArrayList()
        var path: ArrayList<LatLng> = ArrayList()

        init {
            require(jsonRepresentation.has("area"))
            // require has already checked that "area" exists, but optJSONObject still yields null
            // when it is not an object, and then every default stays.
            val geofenceArea = jsonRepresentation.optJSONObject("area")
            geofenceArea?.let {
                val rawShape = geofenceArea.optString("shape")
                this.shape = GeofenceShape.from(rawShape)
                // optDouble returns NaN, not null, when radius is missing or non-numeric, so
                // radius is non-null whenever area is an object.
                this.radius = geofenceArea.optDouble("radius")
                try {
                    val rawColor = geofenceArea.getString("color")
                    this.color = Color.parseColor(GeoFenceColor.from(rawColor).hexValue)
                } catch (e: Exception) {
                }
                val centerGeoJSON = geofenceArea.optJSONObject("center")
                centerGeoJSON?.let {
                    try {
                        // Center keys are lower-case latitude and longitude, unlike the lat and
                        // lng keys used by the path points below.
                        this.center = LatLng(it.getDouble("latitude"), it.getDouble("longitude"))
                    } catch (e: Exception) {
                    }
                }
                try {
                    val boundsJSON = geofenceArea.optJSONObject("bounds")
                    // All four edges are read before any point is added, so bounds ends up either
                    // empty or with exactly four corners. A missing bounds object makes the first
                    // getDouble throw, and the catch swallows it.
                    val southLatitude = boundsJSON.getDouble("south")
                    val westLongitude = boundsJSON.getDouble("west")
                    val northLatitude = boundsJSON.getDouble("north")
                    val eastLongitude = boundsJSON.getDouble("east")
                    // Corners are added clockwise from the north-west: south 48.8, west 2.2, north
                    // 48.9 and east 2.4 give (48.9, 2.2), (48.9, 2.4), (48.8, 2.4), (48.8, 2.2).
                    bounds.add(LatLng(northLatitude, westLongitude))
                    bounds.add(LatLng(northLatitude, eastLongitude))
                    bounds.add(LatLng(southLatitude, eastLongitude))
                    bounds.add(LatLng(southLatitude, westLongitude))
                } catch (e: Exception) {
                }
                try {
                    // Points are appended one by one, so an element missing lat or lng stops the
                    // loop but keeps the points already read before it.
                    val pathArray = geofenceArea.getJSONArray("path")
                    val numberOfElements = pathArray.length()
                    for (index in 0 until numberOfElements) {
                        val tempPoint = pathArray.getJSONObject(index)
                        val latitude = tempPoint.getDouble("lat")
                        val longitude = tempPoint.getDouble("lng")
                        val coordinateLatLngObj = LatLng(latitude, longitude)
                        path.add(coordinateLatLngObj)
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    data class CellularSignalQuality(val jsonRepresentation: JSONObject) {
        /**
         * Only these four labels are recognised, exactly as written; other values, or a missing
         * TYPE, give unknown.
         */
        enum class CarrierType(val stringValue: String) {
            unknown(""),
            type4G("4G"),
            type3G("3G"),
            typeEdge("EDGE"),
            type2G("2G");

            companion object {
                fun from(platformRepresentation: String): CarrierType {
                    return when (platformRepresentation) {
                        "2G" -> type2G
                        "3G" -> type3G
                        "4G" -> type4G
                        "EDGE" -> typeEdge
                        else -> unknown
                    }
                }
            }
        }

        var value: Int
        var provider: String? = null
        var carrierType: CarrierType = CarrierType.unknown
        var updatedAt: Date? = null

        init {
            // CSQ and DATE must both be present, and a CSQ outside 0 to 31 also fails require; in
            // either case ConnectedObject stores null for cellularSignalQuality.
            require(jsonRepresentation.has("CSQ"))
            require(jsonRepresentation.has("DATE"))
            // optInt returns 0 when CSQ is not a number, so such a value passes the range check as
            // 0 and reads as bad reception.
            val signal = jsonRepresentation.optInt("CSQ")
            require(signal >= 0 && signal <= 31)
            value = jsonRepresentation.optInt("CSQ")
            try {
                provider = jsonRepresentation.getString("PROVIDER")
            } catch (e: Exception) {
            }
            carrierType = try {
                CarrierType.from(jsonRepresentation.getString("TYPE"))
            } catch (e: Exception) {
                CarrierType.unknown
            }
            // DATE must exist, but it can still fail to parse, which leaves updatedAt null.
            updatedAt = try {
                TimeFormatter.getDate(jsonRepresentation.getString("DATE"))
            } catch (e: Exception) {
                null
            }
        }

        /**
         * The init keeps value within 0 to 31, so else covers 20 to 31. For example, 12 gives the
         * medium reception text, the signal_2 icon and orange.
         */
        val textRepresentation: String
            get() {
                return when (this.value) {
                    in 0..9 -> App.getInstance().getString(R.string.badReception)
                    in 10..14 -> App.getInstance().getString(R.string.mediumReception)
                    in 15..19 -> App.getInstance().getString(R.string.goodReception)
                    else -> App.getInstance().getString(R.string.excellentReception)
                }
            }

        val picto: Drawable?
            get() {
                return when (this.value) {
                    in 0..9 -> ContextCompat.getDrawable(App.getInstance(), R.drawable.signal_1)
                    in 10..14 -> ContextCompat.getDrawable(App.getInstance(), R.drawable.signal_2)
                    in 15..19 -> ContextCompat.getDrawable(App.getInstance(), R.drawable.signal_3)
                    else -> ContextCompat.getDrawable(App.getInstance(), R.drawable.signal_4)
                }
            }

        /**
         * Uses three bands where the text uses four: 15 and above is green, so good and excellent
         * share a color.
         */
        val color: Int
            get() {
                return when (this.value) {
                    in 0..9 -> ContextCompat.getColor(App.getInstance(), R.color.primary_red)
                    in 10..14 -> ContextCompat.getColor(App.getInstance(), R.color.primary_orange)
                    else -> ContextCompat.getColor(App.getInstance(), R.color.primary_green)
                }
            }
    }

    data class DataSet(val jsonRepresentation: JSONObject) {
        val remoteIdentifier: String
        var phoneNumber: String? = null
        var fencing: Fencing? = null

        init {
            // id is read with getString and is required: when it is missing the exception reaches
            // ConnectedObject, which sets dataSet to null.
            this.remoteIdentifier = jsonRepresentation.getString("id")
            this.phoneNumber = try {
                jsonRepresentation.getString("phone_number")
            } catch (e: Exception) {
                null
            }
            // fencing is null when the key is missing or when Fencing rejects its content,
            // including a single bad geofence.
            this.fencing = try {
                val fencingObject = jsonRepresentation.getJSONObject("fencing")
                Fencing(fencingObject)
            } catch (e: Exception) {
                null
            }
        }
    }
}
