/*
 * Shows on a Google map the GPS history of the first localizable connected object in
 * CaredDashboardActivity.connectedObjects, drawn over that object's geofences. On each resume it
 * loads the positions from yesterday's midnight to tomorrow's midnight. The radio group filters
 * them, the newest kept point is reverse-geocoded in the background, and updateUI redraws labels,
 * shapes, markers and camera. The "locate now" button asks the server for a fresh fix, then
 * reloads every 10 s until the newest location's remote identifier changes. When the map is ready,
 * a permission and GPS-provider check runs first, and every path of it ends in initMap.
 */
package fr.quamedex.patv_mobile;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.Models.MapUtils;
import fr.quamedex.patv_mobile.Models.TimeFormatter;
import fr.quamedex.patv_mobile.Models.Utilitaires;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the map, the label views and the shared selection state read by the handlers below. A null
 * selectedLocation means the labels and camera follow the newest filtered point.
 */
public class MapActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMapLongClickListener, GoogleMap.OnMyLocationChangeListener, GoogleMap.OnMyLocationButtonClickListener {

    /**
     * Request code used both for the location permission request and for the location settings
     * screen; both results lead back to initMap.
     */
    public static final int GPS_REQ = 5555;
    /**
     * Null until onMapReady runs; updateUI draws nothing on the map while it is null and only
     * refreshes the labels.
     */
    private GoogleMap mMap;

    private TextView locationTitle;
    private TextView locationTime;
    private TextView locationInfo;

    private RadioGroup filterButtons;

    /**
     * The subset of the object's locations chosen by the radio group, rebuilt by filterLocations
     * and drawn in list order. The last entry gets the large marker and drives the camera.
     */
    private ArrayList<ConnectedObject.GpsLocation> filteredLocations;

    /**
     * The accuracy circle drawn last, kept so a marker tap can remove it before drawing the next
     * one; mMap.clear also wipes it from the map.
     */
    private Circle circle;

    private TextView locateNowButton;
    private ConnectedObject connectedObject;
    /**
     * Newest known location at the moment "locate now" was pressed. While it is non-null the
     * activity is waiting for a new fix, and getLocationHistory keeps rescheduling itself.
     */
    private ConnectedObject.GpsLocation lastGpsLocationBeforeRequest;
    /**
     * Used for the immediate reload on resume and after a locate request, and for the delayed 10 s
     * retries; onPause removes pending runs.
     */
    private Handler cyclicRefreshLocationsHandler;
    private Runnable refreshLocationsRunnable;

    /**
     * Written by GetLastLocation on its worker thread and read by updateLocationInfoLabels on the
     * UI thread.
     */
    private ConnectedObject.GpsLocation lastLocation;

    /**
     * Location of the tapped marker, set by the marker click listener and cleared by filter
     * changes and map taps.
     */
    private ConnectedObject.GpsLocation selectedLocation;
    private Address lastLocationAddress;
    private Address selectedLocationAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        getSupportActionBar();

        locationTitle = (TextView) findViewById(R.id.locationTitle);
        locationTime = (TextView) findViewById(R.id.locationTime);
        locationInfo = (TextView) findViewById(R.id.locationInfo);
        filteredLocations = new ArrayList<>();

        locationTitle.setText(getString(R.string.latestPosition));

        filterButtons = (RadioGroup) findViewById(R.id.radioGroup);
        // A filter change drops the selection, so the labels and camera go back to the newest
        // point of the new filter.
        filterButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectedLocation = null;
                filterLocations();
                updateUI();
            }
        });

        locateNowButton = (TextView) findViewById(R.id.locateNowButton);
        locateNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembers the newest point so the reload can tell when a different one arrives;
                // with an empty or missing history the field keeps its current value.
                if (connectedObject != null && connectedObject.getGpsLocations() != null && !connectedObject.getGpsLocations().isEmpty()) {
                    lastGpsLocationBeforeRequest = connectedObject.getGpsLocations().get(connectedObject.getGpsLocations().size() - 1);
                }
                // The button stays disabled until a reload shows a new newest location, or until
                // the locate request fails.
                locateNowButton.setEnabled(false);
                locateNowButton.setText(getString(R.string.localizationInProgress));
                requestGpsLocation();

            }
        });

        // Created in onCreate, so it posts to the main thread's looper and the runnable touches
        // views safely.
        cyclicRefreshLocationsHandler = new Handler();
        refreshLocationsRunnable = new Runnable() {
            @Override
            public void run() {
                getLocationHistory();
            }
        };

        // Reuses the map fragment found under R.id.map, or else creates one and puts it into that
        // container; getMapAsync then calls onMapReady once the map exists.
        SupportMapFragment mapFragment = (SupportMapFragment) mThisActivity.getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.map, mapFragment);
            transaction.commit();
        }

        mapFragment.getMapAsync(this);
        // Takes the first object that reports itself localizable; the loop stops at the first
        // match.
        for(ConnectedObject connectedObject : CaredDashboardActivity.connectedObjects){
            if(connectedObject.isLocalizable()){
                this.connectedObject = connectedObject;
                break;
            }
        }

        // With no localizable object the activity closes; onResume still checks for null because
        // finish does not stop the lifecycle calls already under way.
        if(connectedObject == null){
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws with the data already held, then posts an immediate reload of the history.
        updateUI();
        if(connectedObject != null) {
            cyclicRefreshLocationsHandler.post(refreshLocationsRunnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only queued reloads are dropped here; a request already in the queue still calls its
        // listener.
        cyclicRefreshLocationsHandler.removeCallbacks(refreshLocationsRunnable);
    }

    /**
     * Sends the history request and, in the listener, rebuilds the object's location list, decides
     * whether to poll again, then filters and redraws.
     */
    private void getLocationHistory(){
        WebRequest request = WebConstants.createWebRequest(this, 22, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                ArrayList<ConnectedObject.GpsLocation> locations = new ArrayList<>();
                JSONArray jsonLocations = response.optJSONArray("locations");
                // A response without a "locations" array sets the list to null; polling and the
                // button state are then left untouched, and filterLocations yields an empty list.
                if(jsonLocations == null){
                    connectedObject.setGpsLocations(null);
                } else {
                    for(int i = 0; i < jsonLocations.length(); i++){
                        JSONObject jsonLocation = jsonLocations.optJSONObject(i);
                        if(jsonLocation != null){
                            // An entry whose constructor throws is skipped, so one bad record does
                            // not drop the others.
                            try {
                                locations.add(new ConnectedObject.GpsLocation(jsonLocation));
                            } catch (Exception e){

                            }
                        }
                    }

                    // When the window holds no points, the object's own last location is used, so
                    // the map still shows at least that point if it exists.
                    if(locations.isEmpty() && connectedObject.getLastLocation() != null){
                        locations.add(connectedObject.getLastLocation());
                    }
                    connectedObject.setGpsLocations(locations);

                    // Polling rule. For example, if the remembered newest id is "A" and the
                    // reload's newest id is still "A", the reload runs again in 10000 ms. If it is
                    // "B", the wait ends and the button is re-enabled.
                    if(lastGpsLocationBeforeRequest != null){
                        if(connectedObject.getGpsLocations() != null && !connectedObject.getGpsLocations().isEmpty()){
                            ConnectedObject.GpsLocation newestLocation = connectedObject.getGpsLocations().get(connectedObject.getGpsLocations().size() - 1);
                            if(lastGpsLocationBeforeRequest.getRemoteIdentifier().equals(newestLocation.getRemoteIdentifier())){
                                cyclicRefreshLocationsHandler.postDelayed(refreshLocationsRunnable, 10000L);
                            } else {
                                lastGpsLocationBeforeRequest = null;
                                locateNowButton.setEnabled(true);
                                locateNowButton.setText(getString(R.string.locateNow));
                            }
                        } else {
                            // An empty list while waiting counts as no new fix yet, so it is
                            // retried too.
                            cyclicRefreshLocationsHandler.postDelayed(refreshLocationsRunnable, 10000L);
                        }
                    } else {
                        // When not waiting, the button is re-enabled once data exists; with no
                        // data it keeps whatever state it had.
                        if(connectedObject.getGpsLocations() != null && !connectedObject.getGpsLocations().isEmpty()){
                            locateNowButton.setEnabled(true);
                            locateNowButton.setText(getString(R.string.locateNow));
                        }
                    }
                }

                // Runs on every successful response, including the one with no array, so the map
                // always matches the object's current list.
                filterLocations();
                updateUI();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                // While waiting for a new fix, a failed reload is retried at the same 10 s interval.
                if(lastGpsLocationBeforeRequest != null){
                    cyclicRefreshLocationsHandler.postDelayed(refreshLocationsRunnable, 10000L);
                }
            }
        });
        // Ajoute le jeton aux headers
        SharedPreferences settings = getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
        String token = settings.getString("fr.quamedex.patv_mobile.token", "");
        HashMap<String, String> headers = new HashMap<>();
        // The stored token is sent as the whole Authorization value, without any prefix.
        headers.put("Authorization", token);
        request.addHeaders(headers);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", connectedObject.getRemoteIdentifier());

            // Window: at 14:30 on day D, the date is set to D 00:00:00 and then moved back to D-1
            // 00:00:00 for start_date. Adding 2 days gives D+1 00:00:00 for end_date, which covers
            // yesterday and today. Calendar.set leaves the milliseconds field as it was in "now".
            Calendar calendarNow = Calendar.getInstance();
            Calendar calendarMidnight = Calendar.getInstance();
            calendarMidnight.set(calendarNow.get(Calendar.YEAR), calendarNow.get(Calendar.MONTH), calendarNow.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            calendarMidnight.add(Calendar.DATE, -1);

            jsonObject.put("start_date", TimeFormatter.getTimeRepresentation(calendarMidnight.getTime()));
            calendarMidnight.add(Calendar.DATE, 2);
            jsonObject.put("end_date", TimeFormatter.getTimeRepresentation(calendarMidnight.getTime()));

        } catch (JSONException e) {

        }
        // If putting a field failed, the request is still sent with whatever fields were already
        // in the object.
        request.addParams(jsonObject);
        App.getInstance().addToRequestQueue(request);
    }

    /**
     * Asks the server for a new fix on the object. Success only triggers an immediate reload; the
     * id comparison in getLocationHistory then decides whether to keep polling.
     */
    private void requestGpsLocation(){
        WebRequest request = WebConstants.createWebRequest(this, 23, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                cyclicRefreshLocationsHandler.post(refreshLocationsRunnable);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                // The request failed, so no new fix will come: the user can try again.
                lastGpsLocationBeforeRequest = null;
                locateNowButton.setEnabled(true);
                locateNowButton.setText(getString(R.string.locateNow));
            }
        });
        // Ajoute le jeton aux headers
        SharedPreferences settings = getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
        String token = settings.getString("fr.quamedex.patv_mobile.token", "");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", token);
        request.addHeaders(headers);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", connectedObject.getRemoteIdentifier());
        } catch (JSONException e) {

        }
        request.addParams(jsonObject);
        App.getInstance().addToRequestQueue(request);
    }

    /**
     * Rebuilds filteredLocations from the object's list: the last button keeps only the newest
     * point, while all, alerts and points keep everything, alarm points or non-alarm points. If no
     * known button is checked, the list stays empty.
     */
    private void filterLocations(){
        filteredLocations.clear();

        if(connectedObject != null && connectedObject.getGpsLocations() != null && !connectedObject.getGpsLocations().isEmpty()){
            if(filterButtons.getCheckedRadioButtonId() == R.id.lastButton){
                filteredLocations.add(connectedObject.getGpsLocations().get(connectedObject.getGpsLocations().size() - 1));
            } else {
                for(int i = 0; i < connectedObject.getGpsLocations().size(); i++){
                    if(filterButtons.getCheckedRadioButtonId() == R.id.allButton ||
                            (filterButtons.getCheckedRadioButtonId() == R.id.alertsButton && connectedObject.getGpsLocations().get(i).isAlarm())||
                            (filterButtons.getCheckedRadioButtonId() == R.id.pointsButton && !connectedObject.getGpsLocations().get(i).isAlarm())
                            ){
                        filteredLocations.add(connectedObject.getGpsLocations().get(i));
                    }
                }
            }
        }

        // Geocodes only the newest kept point. When the list is empty, lastLocation and its
        // address keep their previous values.
        if(!filteredLocations.isEmpty()){
            new GetLastLocation().execute(filteredLocations.get(filteredLocations.size() - 1));

        }

    }

    /**
     * Sets lastLocation and looks up its address off the UI thread; onPostExecute then refreshes
     * the labels on the UI thread. Each filterLocations call starts a new task.
     */
    private class GetLastLocation extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            ConnectedObject.GpsLocation location = (ConnectedObject.GpsLocation) params[0];
            lastLocation = location;
            // Cleared before the lookup, so a failed or empty lookup leaves no address from an
            // earlier point.
            lastLocationAddress = null;

            List<Address> results = new ArrayList<Address>();
            Geocoder geocoder = new Geocoder(mThisActivity);
            try {
                // Asks for at most one result. On IOException the stack trace is printed and the
                // empty list stays, so no address is set.
                results = geocoder.getFromLocation(location.getCoordinates().latitude, location.getCoordinates().longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (results != null && !results.isEmpty()) {
                for(Address result : results){
                    // getMaxAddressLineIndex returns -1 when the address has no lines, so only an
                    // address with a first line is accepted.
                    if(result.getMaxAddressLineIndex() >= 0) {
                        // The address takes the point's own coordinates and, under "time", its
                        // date in epoch milliseconds.
                        result.setLatitude(location.getCoordinates().latitude);
                        result.setLongitude(location.getCoordinates().longitude);

                        Bundle extras = new Bundle();
                        extras.putLong("time", location.getDate().getTime());
                        result.setExtras(extras);

                        lastLocationAddress = result;
                        break;
                    }

                }

            }


            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            updateLocationInfoLabels();
        }
    }

    /**
     * Same reverse lookup as GetLastLocation, but it writes only selectedLocationAddress; the
     * click listener has already set selectedLocation and cleared the old address.
     */
    private class GetSelectedLocation extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            ConnectedObject.GpsLocation location = (ConnectedObject.GpsLocation) params[0];

            List<Address> results = new ArrayList<Address>();
            Geocoder geocoder = new Geocoder(mThisActivity);
            try {
                results = geocoder.getFromLocation(location.getCoordinates().latitude, location.getCoordinates().longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (results != null && !results.isEmpty()) {
                for(Address result : results){
                    if(result.getMaxAddressLineIndex() >= 0) {
                        result.setLatitude(location.getCoordinates().latitude);
                        result.setLongitude(location.getCoordinates().longitude);


                        Bundle extras = new Bundle();
                        extras.putLong("time", location.getDate().getTime());
                        result.setExtras(extras);

                        selectedLocationAddress = result;
                        break;
                    }

                }

            }


            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            updateLocationInfoLabels();
        }
    }

    /**
     * Refreshes the labels first, since they need no map. When the map is ready it redraws
     * everything from scratch: geofences, then markers, then the camera.
     */
    protected void updateUI(){
        updateLocationInfoLabels();

        if(mMap != null) {
            // Removes every shape and marker, including the accuracy circle; the circle field
            // still refers to the removed circle.
            mMap.clear();

            if(connectedObject != null && connectedObject.getDataSet() != null && connectedObject.getDataSet().getFencing() != null){
                for(ConnectedObject.Geofence geofence : connectedObject.getDataSet().getFencing().getGeofences()){
                    switch (geofence.getShape()){
                        case circle:
                            if(geofence.getCenter() != null && geofence.getRadius() != null){
                                mMap.addCircle(new CircleOptions()
                                        .strokeWidth(4)
                                        .strokeColor(geofence.getColor())
                                        .fillColor(geofence.getColor() & 0x66ffffff)
                                        .center(geofence.getCenter())
                                        .radius(geofence.getRadius())
                                );
                            }
                            break;
                        case rectangle:
                            // A rectangle is drawn only when it has exactly four corner points,
                            // and a polygon only with three or more; other geofences are skipped.
                            if(geofence.getBounds().size() == 4){

                                PolygonOptions rectOptions = new PolygonOptions()
                                        .strokeWidth(4)
                                        .strokeColor(geofence.getColor())
                                        .fillColor(geofence.getColor() & 0x66ffffff);

                                for(LatLng point : geofence.getBounds()){
                                    rectOptions.add(point);
                                }

                                mMap.addPolygon(rectOptions);
                            }
                            break;
                        case polygon:
                            if(geofence.getPath().size() >= 3){
                                PolygonOptions polygonOptions = new PolygonOptions()
                                        .strokeWidth(4)
                                        .strokeColor(geofence.getColor())
                                        .fillColor(geofence.getColor() & 0x66ffffff);

                                for(LatLng point : geofence.getPath()){
                                    polygonOptions.add(point);
                                }

                                mMap.addPolygon(polygonOptions);
                            }
                            break;
                    }
                }
            }

            // Each point gets a red (alarm) or blue marker, titled with its formatted date. The
            // last one uses the custom drawable and the others a small dot. The zIndex i/size puts
            // later points on top: with 4 points it is 0, 0.25, 0.5, 0.75.
            for (int i = 0; i < filteredLocations.size(); i++) {
                LatLng coordinates = filteredLocations.get(i).getCoordinates();

                Marker marker = mMap.addMarker(new MarkerOptions().position(coordinates).icon((i == filteredLocations.size() - 1 )?MapUtils.getMarkerIconFromDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.custom_map_marker), (filteredLocations.get(i).isAlarm())?Color.RED:Color.BLUE):MapUtils.getMarkerPoint((filteredLocations.get(i).isAlarm())?Color.RED:Color.BLUE)).title(TimeFormatter.getRepresentation(filteredLocations.get(i).getDate())).zIndex((float)i / (float)filteredLocations.size()));
                // The tag carries the GpsLocation so the marker click listener can get it back.
                marker.setTag(filteredLocations.get(i));
                // The camera follows the newest point only when nothing is selected. A null or
                // zero accuracy zooms to level 17 on it. Otherwise it draws a translucent accuracy
                // circle (alpha 0x30, about 19%) and fits the camera around that circle.
                if (i == filteredLocations.size() - 1 && selectedLocation == null) {
                    ConnectedObject.GpsLocation finalLocation = filteredLocations.get(i);
                    if (finalLocation.getAccuracy() == null || finalLocation.getAccuracy() == 0) {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 17));
                    } else {
                        int color = (finalLocation.isAlarm()) ? Color.RED : Color.BLUE;
                        int fillColor = color & 0x30ffffff;

                        circle = mMap.addCircle(new CircleOptions()
                                .center(finalLocation.getCoordinates())
                                .radius(finalLocation.getAccuracy())
                                .fillColor(fillColor)
                                .strokeColor(color)
                                .strokeWidth(4));

                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(getLatLngBoundsFromCircle(circle), 0));

                    }

                }
            }
        }
    }

    /**
     * The selected point wins over the latest one. A positive accuracy adds the cellular-network
     * suffix to the title, the address shows its first line or nothing, and a zero timestamp
     * leaves the time blank.
     */
    private void updateLocationInfoLabels(){
        if(selectedLocation != null){
            locationTitle.setText(getString(R.string.selectedPosition));
            if(selectedLocation.getAccuracy() != null && selectedLocation.getAccuracy() > 0){
                locationTitle.setText(locationTitle.getText() + " - " + getString(R.string.dataRetrievedByCellularNetwork));
            }
            if(selectedLocationAddress != null){
                locationInfo.setText(selectedLocationAddress.getAddressLine(0));
            } else {
                locationInfo.setText("");
            }
            long timeStamp = selectedLocation.getDate().getTime();
            if(timeStamp != 0){
                locationTime.setText(TimeFormatter.getRepresentation(timeStamp));
            } else {
                locationTime.setText("");
            }
        } else {
            if(lastLocation != null) {
                locationTitle.setText(getString(R.string.latestPosition));
                if(lastLocation.getAccuracy() != null && lastLocation.getAccuracy() > 0){
                    locationTitle.setText(locationTitle.getText() + " - " + getString(R.string.dataRetrievedByCellularNetwork));
                }
                if(lastLocationAddress != null){
                    locationInfo.setText(lastLocationAddress.getAddressLine(0));
                } else {
                    locationInfo.setText("");
                }
                long timeStamp = lastLocation.getDate().getTime();
                if(timeStamp != 0){
                    locationTime.setText(TimeFormatter.getRepresentation(timeStamp));
                } else {
                    locationTime.setText("");
                }
            } else {
                // With neither a selected nor a latest point, the labels show the "no position"
                // message.
                locationTitle.setText(getString(R.string.latestPosition));
                locationTime.setText("");
                locationInfo.setText(getString(R.string.noPositionAvailable));
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        // The 36 dp top padding is turned into pixels for the device density before being given to
        // the map.
        mMap.setPadding(0, (int) Utilitaires.convertDpToPixel(36, mThisActivity), 0, 0);

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                try {
                    // A marker with no tag gives null here; a tag that is not a GpsLocation
                    // throws, and the catch below ignores it.
                    final ConnectedObject.GpsLocation location = (ConnectedObject.GpsLocation) marker.getTag();
                    // Removes the previous accuracy circle before a new one may be drawn for the
                    // tapped point.
                    if (circle != null) {
                        circle.remove();
                    }
                    // Posted 100 ms later on the main looper, so this camera move comes after the
                    // default centering kept by returning false.
                    Handler handler = new Handler(getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (location == null || location.getAccuracy() == null || location.getAccuracy() == 0) {
                                mMap.animateCamera(CameraUpdateFactory.newLatLng(location.getCoordinates()));
                            } else {
                                int color = (location.isAlarm()) ? Color.RED : Color.BLUE;
                                int fillColor = color & 0x30ffffff;

                                circle = mMap.addCircle(new CircleOptions()
                                        .center(location.getCoordinates())
                                        .radius(location.getAccuracy())
                                        .fillColor(fillColor)
                                        .strokeColor(color)
                                        .strokeWidth(4));

                                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(getLatLngBoundsFromCircle(circle), 0));

                            }
                        }
                    }, 100);
                    if (location != null) {
                        // The point becomes the selected location here, and the labels update when
                        // geocoding finishes.
                        selectedLocation = location;
                        selectedLocationAddress = null;
                        new GetSelectedLocation().execute(location);
                    }
                } catch (Exception e) {

                }
                // Runs even when the tag cast failed, so every tapped marker shows its date title.
                marker.showInfoWindow();
                // Retoune false pour avoir le comportement standard (Centrage sur le marqueur notamment)
                return false;
            }
        });

        // A tap on empty map clears the selection; updateUI then brings the labels and camera back
        // to the newest point.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                selectedLocation = null;
                updateUI();
            }
        });

        // Flow: with permission granted and GPS off, a dialog offers the location settings. "Yes"
        // opens them and returns through onActivityResult, and "no" goes straight to initMap.
        // Without permission, the rationale is shown first when Android asks for it, otherwise the
        // permission is requested at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (App.getInstance().locationManager != null && !App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder alertBox = new AlertDialog.Builder(mThisActivity);
                alertBox.setMessage(getResources().getString(R.string.locationRequest));
                alertBox.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        initMap();
                    }
                });
                alertBox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mThisActivity.startActivityForResult(i, GPS_REQ);
                    }
                });

                AlertDialog dialog = alertBox.show();
                // The dialog cannot be dismissed, so the user must pick one of the two buttons,
                // and both reach initMap.
                dialog.setCancelable(false);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
            } else {
                initMap();
            }
        } else {

            // shouldShowRequestPermissionRationale exists on the Activity only from API 23, hence
            // the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(mThisActivity)
                        .setMessage(R.string.geolocationPermissionInfo)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GPS_REQ);
                            }
                        })
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GPS_REQ);
            }
        }
    }

    /**
     * Repeats the GPS-provider check once the permission is granted. A denial still calls initMap,
     * which then leaves the my-location layer off.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == GPS_REQ) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                if (App.getInstance().locationManager != null && !App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    AlertDialog.Builder alertBox = new AlertDialog.Builder(mThisActivity);
                    alertBox.setMessage(getResources().getString(R.string.locationRequest));
                    alertBox.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            initMap();
                        }
                    });
                    alertBox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            mThisActivity.startActivityForResult(i, GPS_REQ);
                        }
                    });

                    AlertDialog dialog = alertBox.show();
                    dialog.setCancelable(false);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                } else {
                    initMap();
                }
            } else {
                initMap();
            }
        }
    }

    /**
     * Any return from the location settings screen runs initMap, whatever the result code, since
     * the user may or may not have turned GPS on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GPS_REQ) {
            initMap();
        }
    }

    /**
     * Uses mMap without a null check; the calls to it come from flows started inside onMapReady.
     */
    private void initMap() {

        mMap.setOnMyLocationChangeListener(this);
        mMap.setOnMyLocationButtonClickListener(this);
        // setMyLocationEnabled throws a SecurityException without the location permission, so the
        // layer is turned on only when it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        mMap.setOnMapLongClickListener(this);
    }

    @Override
    public void onMapLongClick(LatLng latLng) {

    }

    /**
     * Called on each device position update. It centers the camera at zoom 17 on the device only
     * while the object has no latest point and nothing is selected.
     */
    @Override
    public void onMyLocationChange(Location location) {
        if (lastLocation == null && selectedLocation == null) {
            if (mMap != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 17));
            }
        }
    }

    /**
     * Returning false keeps the map's default reaction to the my-location button.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    /**
     * Offsets the center by 1.5 × r × √2 toward 45° (north-east) and 225° (south-west), which are
     * opposite corners of a square of half-side 1.5 × r. For r = 100 m the offset is about 212 m,
     * so the bounds reach about 150 m past the center each way. A null circle gives null.
     */
    public static LatLngBounds getLatLngBoundsFromCircle(Circle circle){
        if(circle != null) {
            return new LatLngBounds.Builder()
                    .include(SphericalUtil.computeOffset(circle.getCenter(), 1.5 * circle.getRadius() * Math.sqrt(2.0), 45))
                    .include(SphericalUtil.computeOffset(circle.getCenter(), 1.5 * circle.getRadius() * Math.sqrt(2.0), 225)).build();
        }
        return null;
    }


    /**
     * Renders each cluster item with the icon, title and anchor taken from the MarkerOptions the
     * item wraps, before the default rendering runs.
     */
    public class MyClusterRenderer extends DefaultClusterRenderer<MyItem> {
        public MyClusterRenderer(Context context, GoogleMap map, ClusterManager<MyItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
            MarkerOptions tmp = item.getMarker();
            markerOptions.icon(tmp.getIcon());
            markerOptions.title(tmp.getTitle());
            markerOptions.anchor(tmp.getAnchorU(),tmp.getAnchorV());
            markerOptions.zIndex(markerOptions.getZIndex());

            super.onBeforeClusterItemRendered(item, markerOptions);
        }
    }

    /**
     * Cluster item that wraps a prepared MarkerOptions; its position comes from those options, and
     * the renderer copies the remaining marker settings.
     */
    public class MyItem  implements ClusterItem {
        private final MarkerOptions mMarkerOptions;

        public MyItem(final MarkerOptions markerOptions) {
            mMarkerOptions = markerOptions;
        }

        @Override
        public LatLng getPosition() {
            return mMarkerOptions.getPosition();
        }

        @Override
        public String getTitle() {
            // The clustering library gets no title or snippet from the item; the title reaches the
            // marker through MyClusterRenderer instead.
            return null;
        }

        @Override
        public String getSnippet() {
            return null;
        }

        public MarkerOptions getMarker() {
            return mMarkerOptions;
        }
    }

}
