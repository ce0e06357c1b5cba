/*
 * Lets the user choose a location on a map and returns it as the activity result, either as plain
 * coordinates from the share button or as a named nearby place from the list. Half a second after
 * onCreate, location permissions are requested through PermissionUtils. Only a full grant builds
 * the map fragment, while a partial grant, a denial or a cancelled settings prompt finish the
 * activity. Once the map is ready, a single location fix, a map tap or a marker drag sets latLng.
 * updateMapInfo then shows the coordinate and runs a ReverseGeocodeTask that queries the Places
 * nearby-search web service to fill the list.
 */
package com.lanterio.im;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanterio.UIUtility;
import com.lanterio.permission.PermissionResultCallback;
import com.lanterio.permission.PermissionUtils;
import com.lanterio.service.rest.RestService;

import hk.belremex.dialer.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own map-ready callback and permission-result receiver, so the permission flow and
 * map setup are both driven from callbacks on this activity.
 */
public class LocationActivity extends AppCompatActivity implements OnMapReadyCallback,ActivityCompat.OnRequestPermissionsResultCallback, PermissionResultCallback {
    /**
     * Assigned only after permissions are granted. Until then it is null, which is why every
     * removeUpdates call is wrapped in a try block.
     */
    private LocationManager locationManager;
    private View progress, share;
    private ListView list;
    private TextView coordinate;
    /**
     * At most one lookup is kept running; updateMapInfo cancels the previous task before starting
     * a new one.
     */
    private ReverseGeocodeTask reverseGeocodeTask;
    /**
     * The currently selected point, or null until the first fix or tap. The location listener uses
     * null to move the map only once.
     */
    private LatLng latLng;
    private GoogleMap googleMap;

    private Handler mHandler = new Handler();
    private PermissionUtils permissionUtils;
    /**
     * Filled in the delayed runnable, then reused when permissions are checked again after
     * returning from settings.
     */
    private ArrayList<String> permissions = new ArrayList<>();
    private final String[] PERMISSIONS_REQUEST = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // A fix is applied only if the user has not already chosen a point, so a late fix
            // never moves a marker the user placed.
            if(latLng == null){
                setLatLng(new LatLng(location.getLatitude(), location.getLongitude()));

                // Clearing the map first leaves exactly one marker on it.
                googleMap.clear();
                googleMap.addMarker(new MarkerOptions().position(latLng).title(getString(R.string.string_history_chat_share_location_marker_text)).draggable(true));
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,12));
                updateMapInfo(latLng);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.im_activity_location);

        progress = findViewById(R.id.map_progress);
        findViewById(R.id.location_btt).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        list = findViewById(R.id.map_list);
        // The empty view shows while no adapter is set or the result list is empty.
        list.setEmptyView(findViewById(R.id.map_empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row tag is set in IMLocationAdapter.getView, so the clicked row carries its
                // place name and coordinates.
                IMLocation location = (IMLocation) view.getTag();
                Intent result = new Intent();
                result.putExtra("latitude", location.lat);
                result.putExtra("longitude", location.lng);
                result.putExtra("name", location.name);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // Waits 500 milliseconds before creating PermissionUtils and checking both location
        // permissions with request code 100. The outcome arrives through the four callback methods
        // below.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                permissionUtils = new PermissionUtils(LocationActivity.this);

                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);


                permissionUtils.check_permission(permissions, getString(R.string.permissions_location), 100);
            }
        },500);

        UIUtility.handleInsets(findViewById(R.id.location_root), new UIUtility.InsetConfiguration(UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN));

        if (Build.VERSION.SDK_INT >= 29)
            getWindow().setNavigationBarContrastEnforced(true);
    }

    /**
     * The coordinate view, the share button and the map are set up only here, so none of them is
     * active before permissions are granted.
     */
    private void onRequestPermissionsGranted()
    {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        coordinate = findViewById(R.id.map_coordinate);
        share = findViewById(R.id.map_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                // Share returns only latitude and longitude, with no name extra, unlike a pick
                // from the list.
                result.putExtra("latitude", latLng.latitude);
                result.putExtra("longitude", latLng.longitude);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // The map fragment is added in code, and getMapAsync calls onMapReady once the map can be
        // used.
        SupportMapFragment mapFragment = new SupportMapFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.map_content, mapFragment).commit();
        mapFragment.getMapAsync(this);
    }

    private void onRequestPermissionsRejected()
    {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Hands the system result to PermissionUtils, which decides which of the four callbacks
        // below to call.
        permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void PermissionGranted(int request_code) {
        Log.e("PERMISSION","GRANTED");
        onRequestPermissionsGranted();
    }

    @Override
    public void PartialPermissionGranted(int request_code, ArrayList<String> granted_permissions) {
        Log.e("PERMISSION","PARTIALLY GRANTED");
        onRequestPermissionsRejected();
    }

    @Override
    public void PermissionDenied(int request_code) {
        Log.e("PERMISSION","DENIED");
        onRequestPermissionsRejected();
    }

    @Override
    public void NeverAskAgain(int request_code) {
        Log.e("PERMISSION","NEVER ASK AGAIN");
        // With the permission blocked, OK opens this app's settings page and cancel finishes the
        // activity.
        new AlertDialog.Builder(this)
                .setMessage(R.string.scan_warning_never_ask_again)
                .setCancelable(false)
                .setPositiveButton(R.string.string_button_ok,   new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        //Open permission settings
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(intent, 99); //request code 99 for settings
                    }
                })
                .setNegativeButton(R.string.string_button_cancel,   new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        onRequestPermissionsRejected();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the user returns from settings, the same permissions are checked again with request
        // code 98, so the usual callbacks decide whether the map is built.
        if(requestCode == 99)
        {
            permissionUtils.check_permission(permissions, getString(R.string.permissions), 98);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        try {
            // This also runs when permissions were never granted and locationManager is still
            // null, which the empty catch absorbs.
            locationManager.removeUpdates(locationListener);
        }catch (Exception e){}

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The action-bar up button cancels without returning a location.
        if (i == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        // The my-location layer needs the location permission, which has been granted by the time
        // the map exists.
        googleMap.setMyLocationEnabled(true);

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                // A tap replaces the marker and refreshes the info but does not move the camera.
                setLatLng(point);

                googleMap.clear();
                googleMap.addMarker(new MarkerOptions().position(point).title(getString(R.string.string_history_chat_share_location_marker_text)).draggable(true));
                updateMapInfo(point);
            }
        });

        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

            @Override
            public void onMarkerDragStart(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {

            }

            @Override
            public void onMarkerDrag(Marker marker) {
                // Runs on every drag step, so each step restarts the reverse lookup and cancels
                // the one still running.
                setLatLng(marker.getPosition());
                updateMapInfo(latLng);
            }
        });

        // GPS is preferred with fine accuracy, then the network provider with coarse accuracy. The
        // null looper delivers the single fix on the calling main thread.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            locationManager.requestSingleUpdate(criteria, locationListener, null);
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            locationManager.requestSingleUpdate(criteria, locationListener, null);
        } else {
            // With no provider enabled no fix arrives, but the user can still tap the map to
            // choose a point.
            Toast.makeText(this, "All location service disabled", Toast.LENGTH_SHORT).show();
        }

    }

    private void updateMapInfo(LatLng latLng) {
        try {
            // Once a point is chosen, any pending single fix is dropped.
            locationManager.removeUpdates(locationListener);
        }catch (Exception e){}

        setLatLng(latLng);

        coordinate.setText(this.latLng.toString());
        share.setEnabled(true);
        // Cancelling with interruption means the old task's onPostExecute never runs, so stale
        // places cannot replace the list for the new point.
        if (reverseGeocodeTask != null) reverseGeocodeTask.cancel(true);
        reverseGeocodeTask = new ReverseGeocodeTask();
        reverseGeocodeTask.execute(this.latLng.latitude, this.latLng.longitude);
    }

    private class ReverseGeocodeTask extends AsyncTask<Double, Void, List<IMLocation>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<IMLocation> doInBackground(Double... params) {
            try {
                // Searches around the given latitude and longitude with radius 1000, in the
                // coordinate order the task was executed with.
                String url = String.format("https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=%s,%s&radius=1000&key=YOUR_API_KEY", params[0], params[1]);
                HttpURLConnection connection = RestService.createConnection(LocationActivity.this, url, 30000);
                connection.connect();
                String response = RestService.processRequest(connection, "places");
                // Each result is parsed on its own, and an entry missing geometry, location or
                // name is skipped by the inner catch while the rest are kept.
                JSONArray results = new JSONObject(response).getJSONArray("results");
                List<IMLocation> res = new ArrayList<>(results.length());
                for (int i = 0; i < results.length(); i++) {
                    try {
                        JSONObject place = results.getJSONObject(i);
                        JSONObject geometry = place.getJSONObject("geometry");
                        JSONObject position = geometry.getJSONObject("location");
                        IMLocation local = new IMLocation();
                        local.name = place.getString("name");
                        local.lat = position.getDouble("lat");
                        local.lng = position.getDouble("lng");
                        res.add(local);
                    }catch (Exception e){}
                }

                return res;

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on any request or parse failure. onPostExecute then leaves the previous list
            // in place and only hides the progress view.
            return null;
        }

        @Override
        protected void onPostExecute(List<IMLocation> result) {
            if (result != null) {
                list.setAdapter(new IMLocationAdapter(LocationActivity.this, result));
            }
            progress.setVisibility(View.GONE);
            super.onPostExecute(result);
        }
    }

    /**
     * One place from the nearby search, holding the name shown in the list and the coordinates
     * returned on selection.
     */
    private class IMLocation {
        public String name;
        public double lng, lat;
    }

    class IMLocationAdapter extends ArrayAdapter<IMLocation> {

        public IMLocationAdapter(Context context, List<IMLocation> resource) {
            super(context, android.R.layout.simple_list_item_1, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Reuses the recycled row when one is given and inflates the platform one-line layout
            // only when needed.
            if (row == null) {
                row = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            IMLocation location = getItem(position);
            TextView name = row.findViewById(android.R.id.text1);
            name.setText(location.name);
            // The tag holds the IMLocation that the list's item click listener reads back.
            row.setTag(location);
            return row;
        }
    }
}
