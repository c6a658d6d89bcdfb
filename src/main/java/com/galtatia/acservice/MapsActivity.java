/*
 * Shows a map for one office address with a draggable marker and returns the marker's final
 * coordinates to the caller. On a fresh start it reads the office, address and coordinates from
 * the launch intent and asks the server for the address it holds for the user's API key. updateUI
 * places the marker once the map is ready and either that reply or restored state is present,
 * whichever comes last. If the request fails or its reply does not parse, no marker is placed and
 * the button only finishes. Drag ends, the button and saved state share mLatitude, mLongitude and
 * myPosition.
 */
package com.galtatia.acservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends FragmentActivity
        implements OnMapReadyCallback, GoogleMap.OnMarkerDragListener {
    private static final String TAG = "MapsActivity";
    /**
     * Raw reply text of the address request, written on the background thread.
     */
    private String mGetAddress;
    /**
     * Copied from httpParse.isRequestUrl after the request; onPostExecute parses the reply only
     * when it is true.
     */
    private boolean mConnection;
    private UserPreferences mUserPreferences;
    private String mApiKey;
    private double mLatitude;
    private double mLongitude;
    private String mOffice;
    /**
     * True when state was restored; updateUI then keeps mLatitude and mLongitude instead of taking
     * the geocoded point.
     */
    private boolean hasSaved;
    private String mCompleteAddress;
    /**
     * Starts empty so onMapReady can tell whether the server's address has arrived; after a
     * successful parse it holds five comma-joined fields.
     */
    private String mOriginAddress = "";
    private Button mUpdate;

    private Geocoder geoCoder;
    private GoogleMap mMap;
    /**
     * Current marker position; null until updateUI places the marker or a drag ends, which the
     * update button treats as nothing to return.
     */
    private LatLng myPosition;

    /**
     * Result extra keys the caller reads from the Intent passed to setResult.
     */
    public static final String ARG_LATITUDE = "latitude_arg";
    public static final String ARG_LONGITUDE = "longitude_arg";

    /**
     * Base URL and endpoint path; the request path is the endpoint followed by the API key.
     */
    private final String mUrlAddress = "https://service.example:4599/";
    private final String checkAddress = "CheckAddress.php?api_key=";
    HttpParse httpParse = new HttpParse();

    /**
     * Launch extra keys written by newIntent; the keys from OFFICE onward are used only in the
     * saved-state Bundle.
     */
    private static final String EXTRA_OFFICE =
            "office";
    private static final String EXTRA_ADDRESS =
            "address";
    private static final String EXTRA_LATITUDE =
            "latitude";
    private static final String EXTRA_LONGITUDE =
            "longitude";
    private static final String OFFICE =
            "officeArg";
    private static final String ADDRESS =
            "addressArg";
    private static final String LATITUDE =
            "latitudeArg";
    private static final String LONGITUDE =
            "longitudeArg";

    private static final String ORIGIN_ADDRESS =
            "originAddressArg";

    /**
     * Builds the launch intent; onCreate reads the coordinates back with out-of-range defaults
     * when they are absent.
     */
    public static Intent newIntent(Context packageContext,
                                   String office,
                                   String address,
                                   double latitude,
                                   double longitude) {
        Intent intent = new Intent(packageContext,
                MapsActivity.class);
        intent.putExtra(EXTRA_OFFICE, office);
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_LATITUDE, latitude);
        intent.putExtra(EXTRA_LONGITUDE, longitude);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        mUserPreferences = new UserPreferences(MapsActivity.this);
        // The API key of the logged-in user is needed by the address request started below.
        mApiKey = mUserPreferences.getLoggedInUser().getApikey();

        if (savedInstanceState != null) {
            mOffice = savedInstanceState.getString(OFFICE);
            mCompleteAddress = savedInstanceState.getString(ADDRESS);
            mLatitude = savedInstanceState.getDouble(LATITUDE);
            mLongitude = savedInstanceState.getDouble(LONGITUDE);
            mOriginAddress = savedInstanceState.getString(ORIGIN_ADDRESS);

            // Set so updateUI, run from onMapReady after recreation, keeps the restored
            // coordinates, which may be a dragged position, rather than geocoding again.
            hasSaved = true;
        } else {
            // Started before the map fragment is asked for its map, so the reply may arrive before
            // or after onMapReady; both orders are handled.
            CheckAddressFunction();
            mOffice = getIntent().getStringExtra(EXTRA_OFFICE);
            mCompleteAddress = getIntent().getStringExtra(EXTRA_ADDRESS);
            // Defaults of 100 and 200 lie outside the valid ranges (latitude at most 90, longitude
            // at most 180), so a missing extra fails the range checks in updateUI and in the
            // update button.
            mLatitude =
                    getIntent().getDoubleExtra(EXTRA_LATITUDE, 100);
            mLongitude =
                    getIntent().getDoubleExtra(EXTRA_LONGITUDE, 200);
            hasSaved = false;
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called back later, on the main thread, with the map.
        mapFragment.getMapAsync(this);

        geoCoder = new Geocoder(this);

        //Button
        mUpdate = findViewById(R.id.updateLocationButton);
        //Listener
        mUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejects no marker (none placed or dragged) and the out-of-range defaults; the
                // activity still finishes, with no result set, so the caller sees a cancel.
                if (myPosition == null ||
                        myPosition.latitude > 90 ||
                        myPosition.longitude > 180) {
                    Toast.makeText(MapsActivity.this,
                            R.string.no_update_location,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent data = new Intent();
                    data.putExtra(ARG_LATITUDE, myPosition.latitude);
                    data.putExtra(ARG_LONGITUDE, myPosition.longitude);
                    setResult(Activity.RESULT_OK, data);
                }
                finish();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After a drag these hold the dropped position, so recreation restores that point rather
        // than the launch coordinates.
        outState.putString(OFFICE, mOffice);
        outState.putString(ADDRESS, mCompleteAddress);
        outState.putDouble(LATITUDE, mLatitude);
        outState.putDouble(LONGITUDE, mLongitude);
        outState.putString(ORIGIN_ADDRESS, mOriginAddress);
    }

    /**
     * Called when the map is ready to be used.
     * Sets the normal map type and listens for marker drag events. Places the marker when restored,
     * or when the address reply came in before the map was ready.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setOnMarkerDragListener(this);
        if (hasSaved || !mOriginAddress.isEmpty()) {
            updateUI();
        }
    }

    /**
     * Marker drag events
     */
    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    /**
     * Records the dropped position both in myPosition, read by the update button, and in mLatitude
     * and mLongitude, which are saved across recreation.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        myPosition = marker.getPosition();
        Log.i(TAG, "onMarkerDragEnd " + myPosition);
        mLatitude = myPosition.latitude;
        mLongitude = myPosition.longitude;
    }

    private void updateUI() {
        try {
            // At most one match is requested; an empty list places no marker and leaves myPosition
            // as it was.
            List<Address> addressList =
                    geoCoder.getFromLocationName(mCompleteAddress, 1);
            if (addressList.size() > 0) {
                Address address = addressList.get(0);
                // Example: launched with 13.7, 100.5 and an address equal to the server's joined
                // address, the marker goes to 13.7, 100.5. Launched with the defaults 100, 200,
                // the range check fails, so the geocoded point is used and copied into mLatitude
                // and mLongitude.
                if (hasSaved ||
                        (mLatitude <= 90
                                && mLongitude <= 180 &&
                                mCompleteAddress.equals(mOriginAddress))) {
                    myPosition = new LatLng(mLatitude, mLongitude);
                } else {
                    myPosition = new LatLng(address.getLatitude(),
                            address.getLongitude());
                    mLatitude = myPosition.latitude;
                    mLongitude = myPosition.longitude;
                }
                MarkerOptions endMarkerOptions = new MarkerOptions()
                        .position(myPosition)
                        .title(mOffice).snippet(mCompleteAddress)
                        .draggable(true);
                // Uses mMap, which is set in onMapReady; the address reply calls this only once the
                // map is ready, and otherwise onMapReady does.
                mMap.addMarker(endMarkerOptions);
                // Zoom level 16 centres the camera closely on the marker.
                CameraUpdate cameraUpdate =
                        CameraUpdateFactory.newLatLngZoom(myPosition, 16.0f);
                mMap.animateCamera(cameraUpdate);
            }
        } catch (IOException ex) {
            // A geocoder I/O failure is only printed, so no marker is placed.
            ex.printStackTrace();
        }
    }

    //Check Address
    private void CheckAddressFunction() {
        // The request runs off the main thread in doInBackground; onPostExecute runs on the main
        // thread, where touching mMap and calling updateUI is allowed.
        class CheckAddressClass extends AsyncTask<Void, Void, String> {
            @Override
            protected String doInBackground(Void... params) {
                mGetAddress = httpParse.updateRequest(
                        checkAddress + mApiKey, mUrlAddress, "GET");
                mConnection = httpParse.isRequestUrl;
                return mGetAddress;
            }

            @Override
            protected void onPostExecute(String data) {
                super.onPostExecute(data);
                // When the request did not connect, the reply is not parsed and mOriginAddress
                // stays empty.
                if (mConnection) {
                    try {
                        JSONObject object = new JSONObject(data);
                        // Example: fields "A", "B", "C", "D", "E" give "A, B, C, D, E", which
                        // updateUI compares with the launch address. A missing field throws
                        // JSONException, caught below, and mOriginAddress is left unchanged.
                        mOriginAddress =
                                object.getString("address") +
                                        ", " +
                                        object.getString("subdistrict") +
                                        ", " +
                                        object.getString("district") +
                                        ", " +
                                        object.getString("province") +
                                        ", " +
                                        object.getString("country");
                        // On a fresh start updateUI is reached here, after a parse succeeds, once
                        // the map is ready; before that, and after recreation, onMapReady runs it.
                        if (mMap != null) {
                            updateUI();
                        }
                    } catch (JSONException ex) {
                        Log.e(TAG, "Failed to parse JSONObject", ex);
                    }

                }
            }
        }
        CheckAddressClass checkAddressClass = new CheckAddressClass();
        checkAddressClass.execute();
    }
}
