/*
 * Wraps a Mapbox MapView, inflated from a layout, in a RelativeLayout. It adds overlay buttons for
 * style choice, fitting to objects, GPS centring, compass autopan, north-up and zoom, plus a
 * footer with a scale label and the camera coordinates. The map and its style arrive
 * asynchronously in loadViews, and mapboxMap and mapStyle stay null until the style callback runs,
 * so the drawing and query methods do little or nothing before then. Callers pass features through
 * setObjectList or drawLines, draw lines into fixed source/layer id pairs, add a WMS raster
 * overlay, and receive events through OnMapViewListener. Location comes from the host, which is
 * cast to GPSActivity, IesThemeInfoElement and Activity, and from the Mapbox location component.
 * An area mode swaps the touch listener so that a long press followed by a drag draws a rectangle
 * and reports the line features under it.
 */
package it.ies.support.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.MotionEventCompat;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.OnLocationCameraTransitionListener;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.AttributionDialogManager;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.TileSet;
import com.mapbox.turf.TurfMeasurement;

import it.ies.support.R;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.common.IesThemeInfoElement;
import it.ies.support.gps.GPSActivity;
import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * The click, long-click and camera-move callbacks are registered on the map inside the style
 * callback of loadViews. onMapReady is implemented but left empty, because the map is captured
 * there through the getMapAsync lambda instead.
 */
public class IesMapView extends RelativeLayout implements MapboxMap.OnMapClickListener, MapboxMap.OnMapLongClickListener, MapboxMap.OnCameraMoveListener,OnMapReadyCallback {
    private MapView mapView;
    private MapboxMap mapboxMap;
    private LayoutInflater mInflater;
    private LocationEngine locationEngine;
    /**
     * Static, so it is shared by every instance. reStartPosition writes it, and each later initial
     * style load passes it to startMapPosition.
     */
    private static boolean defaultEngine=true;
    private LocationComponent locationComponent;
    private ImageView NordImage;
    /**
     * Set true by touches, zoom buttons and fitting to objects. Set false by the GPS-centre,
     * compass and north buttons. It is public so that the host can read or reset it.
     */
    public boolean Navigazione = false;

    private static final String WEB_MAP_SOURCE_ID = "web-map-source";
    private static final String WEB_MAP_LAYER_ID = "web-map-layer";

    /**
     * Holds the GeoJSON source filled by setObjectList. The count and point layer ids are exposed
     * through getters, and onMapClick queries the point layer whenever the style contains it.
     */
    private static final String OBIETTIVI_SOURCE_ID = "map-info";
    private static final String OBIETTIVI_COUNT_LAYER_ID = "count";
    private static final String OBIETTIVI_POINT_LAYER_ID = "points";

    /**
     * Each lineType of drawLines owns one of the three source/layer pairs below. drawALine reuses
     * this base pair, so drawALine and drawLines(TRONCHI_BASE) overwrite each other's line.
     */
    private static final String LINE_SOURCE_ID = "line-source";
    private static final String LINE_LAYER_ID = "line-layer";

    private static final String LINE_FILTERED_SOURCE_ID = "line-filtered-source";
    private static final String LINE_FILTERED_LAYER_ID = "line-filtered-layer";

    private static final String LINE_EDIT_SOURCE_ID = "line-edit-source";
    private static final String LINE_EDIT_LAYER_ID = "line-edit-layer";


    /**
     * Holds the rectangle drawn in area mode. enableMapMovement removes both the layer and the
     * source.
     */
    private static final String POLYGON_SOURCE_ID = "polygon-source";
    private static final String POLYGON_LAYER_ID = "polygon-layer";
    private Style mapStyle;
    private OnMapViewListener mListener;
    private RelativeLayout currentInfoButton;

    private TextView currentMapAccuracy;
    private TextView currentMapAccuracyIcon;

    private TextView currentMapZoom;
    private TextView currentMapZoomIcon;

    private TextView currentMapPosition;
    /**
     * True while compass tracking is on. The compass button toggles it, while the north button and
     * any drag on the map clear it.
     */
    private boolean Bearing;

    private boolean enablePosUpdate = true;
    /**
     * Feeds latestGettedLocation and the location component from a LocationEngine. It is
     * registered only through initLocationEngine.
     */
    private LocationChangeListeningActivityLocationCallback callback = new LocationChangeListeningActivityLocationCallback(this);
    /**
     * centerOnCurrentLocation and the compass button prefer this fix over
     * GPSActivity.getCurrentLocation().
     */
    public Location latestGettedLocation;
    /**
     * Geographic anchor corner of the area rectangle, set by a long press. It is cleared after the
     * ACTION_UP query, but only when the base line layer exists.
     */
    private Point startPolygonPoint = null;
    /**
     * Screen-pixel start corner of the selection rectangle. It stays NaN until the first touch
     * event that follows a long press.
     */
    private float startMotionPointX = Float.NaN;
    private float startMotionPointY = Float.NaN;

    /**
     * Marks that the next touch event is the first one after a long press, so its screen position
     * is taken as the start corner.
     */
    private boolean longClick = false;
    private boolean enableEditArea = false;
    private String currenMapsLayer;


    /**
     * The lineType values accepted by drawLines. Any other value leaves the source and layer ids
     * as empty strings.
     */
    private static final int TRONCHI_BASE = 1;
    private static final int TRONCHI_FILTRATI = 2;
    private static final int TRONCHI_DA_ESITARE = 3;

    /**
     * Location updates are requested every 1000 ms and may be batched for up to 5 × 1000 = 5000
     * ms.
     */
    private static final long DEFAULT_INTERVAL_IN_MILLISECONDS = 1000L;
    private static final long DEFAULT_MAX_WAIT_TIME = DEFAULT_INTERVAL_IN_MILLISECONDS * 5;

    private final Context ctx;
    /**
     * The last list given to setObjectList or drawLines. It is stored even before the map is
     * ready, and centerOnPoints fits the camera to it.
     */
    private List<Feature> featureList;

    /**
     * All three constructors only store the context and call loadViews. The context must be an
     * Activity that also implements GPSActivity and IesThemeInfoElement, because button handlers
     * cast it to each of these.
     */
    public IesMapView(Context context) {
        super(context);
        ctx = context;
        mInflater = LayoutInflater.from(ctx);
        loadViews();
    }

    public IesMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        mInflater = LayoutInflater.from(ctx);
        loadViews();
    }

    public IesMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ctx = context;
        mInflater = LayoutInflater.from(ctx);
        loadViews();
    }

    /**
     * Effective only after the style has loaded. A listener passed earlier is dropped rather than
     * kept for later.
     */
    public void setOnMarkerClickListener(MapboxMap.OnMarkerClickListener listener) {
        if (mapboxMap != null) {

            this.mapboxMap.setOnMarkerClickListener(listener);

        }
    }

    /**
     * Returns 0.0 until the map is ready, so a caller cannot tell "not loaded" from a real zoom
     * value of 0.
     */
    public double getZoom() {
        if (mapboxMap != null) {
            return mapboxMap.getCameraPosition().zoom;
        }
        return 0.0;
    }

    /**
     * The unit comparison is exact and case-sensitive. Anything other than "kilometers", including
     * null, is measured with "metres".
     */
    public static double getDistance_Unit(Point point1, Point point2, String unit) {
        if ("kilometers".equals(unit)) {
            return TurfMeasurement.distance(point1, point2, "kilometers");
        } else {
            return TurfMeasurement.distance(point1, point2, "metres");
        }
    }

    /**
     * Uses Turf's distance between the two points, always in kilometres.
     */
    public static double getDistance(Point point1, Point point2) {
        return TurfMeasurement.distance(point1, point2, "kilometers");
    }

    /**
     * Collects one LatLng per feature: the first vertex of a LineString, or the position of a
     * Point. Polygons and other geometry types are skipped. The camera is then eased to the bounds
     * of these positions, and the zoom is capped afterwards.
     */
    private void centerOnPoints() {
        if(this.featureList==null){
            Toast.makeText(this.getContext(),"Non sono presenti punti validi da centrare", Toast.LENGTH_SHORT).show();

            return;
        }

        Navigazione = true;
        IesToast.ShowIesToast(this.getContext(), "Centra su oggetti", Toast.LENGTH_SHORT).show();
        LatLng temPoint=null;
        List<LatLng> coordList=new ArrayList<>();
        for(Feature feature:this.featureList){
            if (feature.geometry() instanceof LineString) {
                // first vertex of the line, stored as [lng, lat]
                List<Double> coord = (((Point) ((List<Point>) ((LineString)feature.geometry()).coordinates()).get(0)).coordinates());
                temPoint = new LatLng(coord.get(1), coord.get(0));
                coordList.add(temPoint);
            }
            if(feature.geometry() instanceof Point) {
                List<Double> coord = (((Point)feature.geometry()).coordinates());
                temPoint = new LatLng(coord.get(1), coord.get(0));
                coordList.add(temPoint);
            }

        }


        if(coordList.size()>0) {
            // Bounds need at least two positions, so a single one is duplicated. For example, one
            // Point at lat 45.0, lng 9.0 gives [p, p]: the bounds collapse to that point and the
            // easing zooms far in, which checkMinZomm then pulls back to 17.
            if(coordList.size()<2){
                coordList.add(coordList.get(0));
            }
            final LatLngBounds latLngBounds = new LatLngBounds.Builder()
                    .includes(coordList)
                    .build();
            // Uses 50 px padding and a 200 ms animation. The 250 ms delay exceeds the animation,
            // so checkMinZomm reads the camera after the easing has finished.
            mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 50),200);
        setTimeout(()->{checkMinZomm();},250);
        }else{
            Toast.makeText(this.getContext(),"Non sono presenti punti validi da centrare", Toast.LENGTH_SHORT).show();

        }
    }
    /**
     * Starts a new thread for each call, sleeps for delay ms, then runs the runnable on that
     * background thread. The runnable must post any UI or map work itself, as checkMinZomm does.
     * Interruptions and exceptions thrown by the runnable are only printed to stderr.
     */
    public static void setTimeout(Runnable runnable, int delay){
        new Thread(()->{
            try {
                Thread.sleep(delay);
                runnable.run();
            }
            catch (Exception e){
                System.err.println(e);
            }
        }).start();
    }

    /**
     * Hops to the UI thread through the host Activity, then waits for the map. A zoom above 17 is
     * set to exactly 17, while 17 or below is left unchanged.
     */
    private void checkMinZomm(){
        ((Activity)getContext()).runOnUiThread(()->{
            mapView.getMapAsync(mapBoxMap->{

            CameraPosition cameraPosition=mapBoxMap.getCameraPosition();

            if(cameraPosition.zoom>17){

                setMapZoom(17D);
            }
        });
        });

    }

    /**
     * A null location is ignored and the listener is not notified. Otherwise the camera is centred
     * and onMapUpdated(null) follows.
     */
    public void updateMapView(Location location) {


        if (location == null) return;
            setMapCenter(location);

        if (this.mListener != null) {
            mListener.onMapUpdated(null);
        }

    }


    /**
     * The position is built at once but applied only when getMapAsync delivers the map, so calls
     * made before loading are queued rather than lost.
     */
    public void setMapCenter(Location location) {
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(location))
                .build();
        mapView.getMapAsync(mapBoxMap->{
            mapBoxMap.setCameraPosition(position);
        });



    }

    /**
     * The builder sets only the zoom, so this asks for a zoom change alone and leaves the target
     * to the map.
     */
    public void setMapZoom(double zoomLvl) {
        CameraPosition position = new CameraPosition.Builder()
                .zoom(zoomLvl)
                .build();
        mapView.getMapAsync(mapBoxMap->{
        mapBoxMap.setCameraPosition(position);});

    }

    /**
     * Converts an osmdroid GeoPoint into a Mapbox LatLng, with latitude first.
     */
    public void setMapCenter(GeoPoint geoPoint) {
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()))  // Sets the new camera position
                .build();
        mapView.getMapAsync(mapBoxMap->{
        mapBoxMap.setCameraPosition(position);});
    }

    public void setMapCenter(LatLng latLng) {
        CameraPosition position = new CameraPosition.Builder()
                .target(latLng)  // Sets the new camera position
                .build();
        mapView.getMapAsync(mapBoxMap->{
        mapBoxMap.setCameraPosition(position);});
    }
    /**
     * A pending centre that replaces GPS centring on the initial style load. The style callback in
     * loadViews reads it once and then clears it.
     */
    private LatLng centerOnFeatures=null;
    public void setFeatureCenter(LatLng latLng){
        centerOnFeatures=latLng;
    }
    /**
     * Mapbox.getInstance must be called with the access token before the layout that contains the
     * MapView is inflated. The method then looks up the footer views, hiding the zoom and accuracy
     * views until enableFooter is called. It starts the asynchronous map and style load, then
     * wires the overlay buttons and the map's touch listener.
     */
    private void loadViews() {
        Mapbox.getInstance(this.getContext(), this.getResources().getString(R.string.mapbox_access_token));

        this.mInflater.inflate(R.layout.ies_map_view, this, true);

        this.currentMapZoom = this.findViewById(R.id.currentMapZoom);
        this.currentMapZoom.setText("");

        this.currentMapZoomIcon = this.findViewById(R.id.currentMapZoomIcon);

        this.currentMapZoom.setVisibility(GONE);
        this.currentMapZoomIcon.setVisibility(GONE);

        this.currentMapAccuracy = this.findViewById(R.id.currentMapAccuracy);
        this.currentMapAccuracy.setText("");
        this.currentMapAccuracyIcon = this.findViewById(R.id.currentMapAccuracyIcon);

        this.currentMapAccuracy.setVisibility(GONE);
        this.currentMapAccuracyIcon.setVisibility(GONE);

        this.currentInfoButton = this.findViewById(R.id.infoMappa);
        this.currentMapPosition = this.findViewById(R.id.currentMapPosition);


        this.currentMapPosition.setText("");

        this.mapView = this.findViewById(R.id.osmMap);
        // The initial style URI. selectMapLayer replaces it, and switchLayer reapplies it.
        currenMapsLayer="mapbox://styles/mapbox/streets-v11";
        // Inside the callback, mapStyle and mapboxMap are assigned before startMapPosition, which
        // returns early on a null map and needs the style for activation. The map listeners are
        // registered after onMapLoaded. The footer is then filled once, and the view centres on
        // the pending point or on GPS.
        this.mapView.getMapAsync( map -> {
            map.setStyle(currenMapsLayer, style -> {
                mapStyle = style;
                mapboxMap = map;
                startMapPosition(defaultEngine);
                if (mListener != null) {
                    mListener.onMapLoaded();
                }

                mapboxMap.addOnMapClickListener(this);
                mapboxMap.addOnCameraMoveListener(this);
                mapboxMap.addOnMapLongClickListener(this);
                // The replacement attribution manager only logs on click, so tapping the
                // attribution button opens no dialog.
                myAttributionDialogManager attributionDialogManager=new myAttributionDialogManager(this.getContext(),mapboxMap);
                mapboxMap.getUiSettings().setAttributionDialogManager(attributionDialogManager);
                updateCurrentCameraPosition();
                if(centerOnFeatures!=null){
                    setMapCenter(centerOnFeatures);
                    centerOnFeatures=null;
                }else {
                    centerOnCurrentLocation();
                }
            });
        });

        ImageView layerImage = this.findViewById(R.id.layerImage);

        layerImage.setOnClickListener((v) -> {

            selectMapLayer();

        });

        ImageView boundingBoxImage = this.findViewById(R.id.bounding_box);

        boundingBoxImage.setOnClickListener(v -> {
            centerOnPoints();
        });
        // Each button background must be a GradientDrawable in the layout, or this cast throws
        // ClassCastException.
        GradientDrawable backgroundBounding=(GradientDrawable)boundingBoxImage.getBackground();
        backgroundBounding.setColor(Color.WHITE);

        ImageView centerImage = this.findViewById(R.id.centerImage);
        centerImage.setOnClickListener(v -> {

            Navigazione = false;
            centerOnCurrentLocation();
        });
        GradientDrawable backgroundImage=(GradientDrawable)centerImage.getBackground();
        backgroundImage.setColor(Color.WHITE);


        /*Bottone della Bussola: alterna l'autopan con orientamento*/
        ImageView ic_icon_orientamento_bussola = this.findViewById(R.id.BearingImage);
        GradientDrawable background_BearingImage=(GradientDrawable)ic_icon_orientamento_bussola.getBackground();
        ic_icon_orientamento_bussola.setOnClickListener(v -> {
            // With no fix from either source, a toast is shown and the mode does not change. In
            // `Bearing^=true`, the flag is flipped and its new value is tested: false→true turns
            // on compass tracking, and true→false sets CameraMode.NONE.
            if (latestGettedLocation == null && ((GPSActivity) this.getContext()).getCurrentLocation() == null) {
                IesToast.ShowIesToast(this.getContext(), ctx.getString(R.string.OperazioneNonDisponibile_NoGPS), Toast.LENGTH_SHORT).show();
                return;
            }else if(Bearing^=true){
                    setCameraTrackingMode(CameraMode.TRACKING_COMPASS);
            }else{
                setCameraTrackingMode(CameraMode.NONE);
            }
            if (!Bearing) {
                // LightingColorFilter multiplies by its first colour and adds its second.
                // Multiplying by black and adding black paints the icon black, while adding white
                // paints it white on the dark gray background used for the "on" state.
                LightingColorFilter lightingColorFilter = new LightingColorFilter(Color.BLACK, Color.BLACK);
                ic_icon_orientamento_bussola.setColorFilter(lightingColorFilter);
                background_BearingImage.setColor(Color.WHITE);
                IesToast.ShowIesToast(this.getContext(), "Autopan disabilitato", Toast.LENGTH_SHORT).show();

            } else {
                LightingColorFilter lightingColorFilter = new LightingColorFilter(Color.BLACK, Color.WHITE);
                ic_icon_orientamento_bussola.setColorFilter(lightingColorFilter);
                background_BearingImage.setColor(getResources().getColor(R.color.IesDarkGray));
                IesToast.ShowIesToast(this.getContext(), "Autopan abilitato", Toast.LENGTH_SHORT).show();
            }

            Navigazione = false;

        });
        // The initial look matches Bearing == false: a black icon on a white background.
        LightingColorFilter lightingColorFilter = new LightingColorFilter(Color.BLACK, Color.BLACK);
        ic_icon_orientamento_bussola.setColorFilter(lightingColorFilter);
        background_BearingImage.setColor(Color.WHITE);

        /*Settata l'immagine del Nord per orientare la bussola in direzione Nord*/
        NordImage = this.findViewById(R.id.NordImage);             /*Metodo OnclickListener per l'orientamento in base al Nord*/
        // Turns autopan off, follows GPS with north up and resets bearing to 0. Reads the location
        // from the GPSActivity and stops there when there is no fix or no map yet.
        NordImage.setOnClickListener(v -> {

            LightingColorFilter lightingColorFilter1 = new LightingColorFilter(Color.BLACK, Color.BLACK);
            ic_icon_orientamento_bussola.setColorFilter(lightingColorFilter1);
            background_BearingImage.setColor(Color.WHITE);
            Bearing = false;
            Navigazione = false;
            // The tracking mode is set before the location check, so north-up tracking starts even
            // when there is no fix to jump to.
            setCameraTrackingMode(CameraMode.TRACKING_GPS_NORTH);

            Location currentLocation = ((GPSActivity) getContext()).getCurrentLocation();
            if (currentLocation == null || mapboxMap == null) return;
            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))  // Sets the new camera position
                    .bearing(0D)
                    .build(); // Creates a CameraPosition from the builder

            mapboxMap.setCameraPosition(position);
        });
        GradientDrawable backgroundNord=(GradientDrawable)NordImage.getBackground();
        backgroundNord.setColor(Color.WHITE);

        ImageView zoomPlusImage = this.findViewById(R.id.zoomPlusImage);
        zoomPlusImage.setOnClickListener(v -> {


            // Does nothing before the map is ready. Otherwise it zooms one level from the current
            // zoom, e.g. 14.3 → 15.3, and then notifies the listener.
            if (mapboxMap == null) return;

            Navigazione = true;

            setMapZoom(mapboxMap.getCameraPosition().zoom + 1);


            if (mListener != null) {
                mListener.onMapUpdated(null);
            }
        });
        GradientDrawable backgroundZoomPlus=(GradientDrawable)zoomPlusImage.getBackground();
        backgroundZoomPlus.setColor(Color.WHITE);
        //Bottone ZoomMinus
        ImageView zoomMinusImage = this.findViewById(R.id.zoomMinusImage);
        zoomMinusImage.setOnClickListener(v -> {

            // Mirrors the plus button, one level out, e.g. 14.3 → 13.3.
            if (mapboxMap == null) return;

            Navigazione = true;

            setMapZoom(mapboxMap.getCameraPosition().zoom - 1);


            if (mListener != null) {
                mListener.onMapUpdated(null);
            }
        });



        GradientDrawable backgroundZoomMinus=(GradientDrawable)zoomMinusImage.getBackground();
        backgroundZoomMinus.setColor(Color.WHITE);
        mapView.setVisibility(VISIBLE);
        // This is the default touch listener. enableMapMovement and enableMapDrawing replace it,
        // and nothing restores it, so drag handling for the compass button and onMapTouched stop
        // after either call.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent event) {

                    if (mListener != null) {
                        mListener.onMapUpdated(event);

                    }

                    return true;
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Every touch event, including a plain tap, marks the map as navigated by the
                // user.
                Navigazione = true;
                    switch (MotionEventCompat.getActionMasked(event)) {

                        // A drag cancels compass tracking and resets the compass button to its
                        // "off" look, so that the user's pan is not overridden by tracking.
                        case MotionEvent.ACTION_MOVE:
                            LightingColorFilter lightingColorFilter1 = new LightingColorFilter(Color.BLACK, Color.BLACK);
                            ic_icon_orientamento_bussola.setColorFilter(lightingColorFilter1);
                            background_BearingImage.setColor(Color.WHITE);

                            Bearing = false;
                            Navigazione = true;
                            setCameraTrackingMode(CameraMode.NONE);
                            break;

                    }

                    // gestureDetector is assigned where it is declared, so this branch is taken
                    // for every event. onMapTouched(null) fires and the detector's result is
                    // returned. Only a double tap makes that result true, and that event is then
                    // withheld from the map's own handling.
                    if (gestureDetector != null) {
                        if (mListener != null) {

                            mListener.onMapTouched(null);
                        }

                        return gestureDetector.onTouchEvent(event);

                    }

                    if (mListener != null) {
                        mListener.onMapUpdated(null);

                    }

                    return false;
                }
            });

    }

    /**
     * Sets the ambient tile cache limit to 50,000,000 bytes. Both callbacks are empty, so success
     * and failure are not reported.
     */
    private void loadCacheInfo() {
        OfflineManager.getInstance(ctx).setMaximumAmbientCacheSize(50000000L, new OfflineManager.FileSourceCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * Prefers the fix from the location engine callback and falls back to GPSActivity. On success,
     * updateMapView already notifies the listener, and the call below notifies it a second time.
     */
    private void centerOnCurrentLocation() {

        if (latestGettedLocation == null && ((GPSActivity) this.getContext()).getCurrentLocation() == null) {
            IesToast.ShowIesToast(this.getContext(), ctx.getString(R.string.OperazioneNonDisponibile_NoGPS), Toast.LENGTH_SHORT).show();
        } else {
            if (latestGettedLocation != null)
                updateMapView(latestGettedLocation);
            else
                updateMapView(((GPSActivity)this.getContext()).getCurrentLocation());

            IesToast.ShowIesToast(this.getContext(), "Centra su posizione GPS", Toast.LENGTH_SHORT).show();

            if (mListener != null) {
                mListener.onMapUpdated(null);
            }
        }
    }

    /**
     * The dialog uses the host's IesThemeInfo theme and divider. Each label maps to a Mapbox style
     * URI, and choosing one reloads the style through switchLayer.
     */
    private void selectMapLayer() {
        IesThemeInfo themeInfo = ((IesThemeInfoElement)this.getContext()).getIesThemeInfo();

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext(), themeInfo.getDialogTheme());
        builder.setTitle("Seleziona Layer");
        List<String> charList = new ArrayList<>();

        charList.add("Stradale");
        charList.add("Scura");
        charList.add("Light");
        charList.add("Outdoor");
        charList.add("Satellitare");
        charList.add("Satellitare Stradale");
        charList.add("Traffico");
        charList.add("Traffico Scura");


        // `which` indexes charList, so the case labels below must match the list strings exactly.
        // A label without a case keeps the current style and still reloads it.
        builder.setItems(charList.toArray(new String[0]), (dialog, which) -> {
            String selected = charList.get(which);

            switch (selected) {
                case "Stradale":
                    currenMapsLayer="mapbox://styles/mapbox/streets-v11";
                    break;
                case "Light":
                    currenMapsLayer="mapbox://styles/mapbox/light-v10";
                    break;
                case "Scura":
                    currenMapsLayer="mapbox://styles/mapbox/dark-v10";
                    break;

                case "Satellitare":
                    currenMapsLayer="mapbox://styles/mapbox/satellite-v9";
                    break;
                case "Satellitare Stradale":
                    currenMapsLayer="mapbox://styles/mapbox/satellite-streets-v11";
                    break;
                case "Outdoor":
                    currenMapsLayer="mapbox://styles/mapbox/outdoors-v11";
                    break;
                case "Traffico":
                    currenMapsLayer="mapbox://styles/mapbox/traffic-day-v2";
                    break;
                case "Traffico Scura":
                    currenMapsLayer="mapbox://styles/mapbox/traffic-night-v2";
                    break;
                default:
                    break;
            }
            switchLayer();
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        themeInfo.getDialogDivider(dialog, this.getContext());

    }
    /**
     * Reapplies the current style URI. Loading a style discards the runtime sources and layers, so
     * callers must redraw them in onStyleChanged.
     */
    public void reloadLayer(){
        switchLayer();
    }
    /**
     * The callback replaces mapStyle with the new Style object. The lines, objects, WMS overlay
     * and rectangle added to the old style are gone, and the listener is told so that it can
     * redraw.
     */
    private void switchLayer() {

        if(mapboxMap==null) return;
        mapboxMap.setStyle(currenMapsLayer,style -> {
            mapStyle = style;
            if (mListener != null) {
                mListener.onStyleChanged();
            }
        });



    }

    /**
     * Activates the location component against the current style. When defaultEngine is false, the
     * component gets no engine of its own and moves only through forceLocationUpdate, via
     * updateLocation or the engine callback. The tracking mode follows Bearing, and
     * RenderMode.COMPASS draws the position marker with its heading.
     */
    private void startMapPosition(boolean defaultEngine) {

        if (mapboxMap == null) return;
        Log.d("IESMAPVIEW","START LOCATION COMPONENT");
        locationComponent = mapboxMap.getLocationComponent();
        LocationComponentActivationOptions locationComponentActivationOptions = LocationComponentActivationOptions.builder(getContext(), mapStyle)
                .useDefaultLocationEngine(defaultEngine)
                .build();
        locationComponent.activateLocationComponent(locationComponentActivationOptions);
        locationComponent.setLocationComponentEnabled(true);
        if(Bearing){
            setCameraTrackingMode(CameraMode.TRACKING_COMPASS);
        }else{
            setCameraTrackingMode(CameraMode.NONE);
        }
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    /**
     * Writes the static flag, so later initial style loads and other instances use the same engine
     * choice. It reactivates at once, which does nothing if the map is not ready yet.
     */
    public void reStartPosition(boolean defaultEngine) {
        this.defaultEngine=defaultEngine;
        startMapPosition(this.defaultEngine);
    }

    /**
     * Does nothing until startMapPosition has created the component. When a transition into a
     * tracking mode finishes, it zooms to 15 over 750 ms and then tilts to 45°. Switching to NONE
     * eases the tilt back to 0. A cancelled transition does nothing.
     */
    private void setCameraTrackingMode(@CameraMode.Mode int trackingMode) {
        if (locationComponent == null) return;

        locationComponent.setCameraMode(trackingMode, new OnLocationCameraTransitionListener() {
            @Override
            public void onLocationCameraTransitionFinished(int cameraMode) {
                if (trackingMode != CameraMode.NONE) {
                    locationComponent.zoomWhileTracking(15D, 750, new MapboxMap.CancelableCallback() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onFinish() {
                            locationComponent.tiltWhileTracking(45.0D);
                        }
                    });
                }else{
                    mapboxMap.easeCamera(CameraUpdateFactory.tiltTo(0D));
                }
            }

            @Override
            public void onLocationCameraTransitionCanceled(int cameraMode) {

            }
        });
    }

    /**
     * Picks the best engine for the device and requests high-accuracy updates every 1000 ms,
     * waiting at most 5000 ms, delivered on the main looper. getLastLocation sends any cached fix
     * to the same callback straight away.
     */
    private void initLocationEngine() {
        locationEngine = LocationEngineProvider.getBestLocationEngine(getContext());

        LocationEngineRequest request = new LocationEngineRequest.Builder(DEFAULT_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setMaxWaitTime(DEFAULT_MAX_WAIT_TIME).build();

        locationEngine.requestLocationUpdates(request, callback, Looper.getMainLooper());
        locationEngine.getLastLocation(callback);
    }

    /**
     * A static nested class that keeps an explicit reference to the view and writes its fields
     * directly.
     */
    private static class LocationChangeListeningActivityLocationCallback
            implements LocationEngineCallback<LocationEngineResult> {

        private final IesMapView currentView;



        public LocationChangeListeningActivityLocationCallback(IesMapView currentView) {
            this.currentView = currentView;
        }

        @Override
        public void onSuccess(LocationEngineResult result) {

            if (currentView == null) return;

            // Results without a location are ignored, so latestGettedLocation always holds the
            // last real fix.
            Location newLocation = result.getLastLocation();
            if (newLocation == null)
                return;
            currentView.latestGettedLocation = newLocation;

            // Forwards the fix to the location component, so the position marker moves even when
            // the component runs without its own engine.
            if (currentView.mapboxMap != null && result.getLastLocation() != null) {
                currentView.mapboxMap.getLocationComponent().forceLocationUpdate(result.getLastLocation());
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {

        }
    }

    public void setOnMapViewListener(OnMapViewListener listener) {
        mListener = listener;
    }

    /**
     * The list is stored before the readiness check, so the fit button works even when the map is
     * not ready. An existing source is removed first. If the removal returns false, no new source
     * is added and the old data stays on the map.
     */
    public void setObjectList(List<Feature> location) {
        this.featureList=location;
        if (mapboxMap != null) {

            boolean sourceDeleted = true;
            if (mapStyle.getSource(OBIETTIVI_SOURCE_ID) != null) {
                Log.d("MAPVIEW", "DELETE LINE SOUR");
                sourceDeleted = mapStyle.removeSource(OBIETTIVI_SOURCE_ID);

            }

            if (sourceDeleted) {

                mapStyle.addSource(new GeoJsonSource(OBIETTIVI_SOURCE_ID, FeatureCollection.fromFeatures(location)));


            }
        }

    }

    /**
     * layerUrl is the WMS tile URL (256 px tiles, bbox placeholder {bbox-epsg-3857}); layerId is
     * the id of the raster layer.
     */
    public void setWms(String layerUrl, String layerId) {
        // Raster layers that draw from the web-map source are removed before the source itself, so
        // no layer is left pointing at a missing source. At most one WMS overlay exists at a time.
        // The new layer goes below "tunnel-street-minor-low" when the style has it, which keeps
        // the streets above the imagery; otherwise it goes on top.
        if (mapboxMap != null) {

            if (mapStyle.getSource(WEB_MAP_SOURCE_ID) != null) {
                for (Layer layer : mapStyle.getLayers()) {
                    if (layer instanceof RasterLayer && WEB_MAP_SOURCE_ID.equals(((RasterLayer) layer).getSourceId())) {
                        mapStyle.removeLayer(layer);
                    }
                }
                mapStyle.removeSource(WEB_MAP_SOURCE_ID);
            }

            mapStyle.addSource(new RasterSource(

                    WEB_MAP_SOURCE_ID, // Source id

                    new TileSet(

                            "tileset", //tileset

                            layerUrl

                    ),

                    256 // tile size

            ));
            if( mapStyle.getLayer("tunnel-street-minor-low")!=null){
                mapStyle.addLayerBelow(
                    new RasterLayer(
                            layerId, // Layer id
                            WEB_MAP_SOURCE_ID // Source id
                    ), // Layer

                   "tunnel-street-minor-low"      // Layer to place below
                );
            }else{
                mapStyle.addLayer(
                        new RasterLayer(
                                layerId, // Layer id
                                WEB_MAP_SOURCE_ID // Source id
                        ) // Layer
                );
            }

        }

    }

    /**
     * Does nothing before the map is ready. Otherwise the layer goes to the top of the current
     * style, and a style switch discards it.
     */
    public void addLayer(final Layer layer) {
        if (mapboxMap != null) {
            mapStyle.addLayer(layer);
        }
    }

    /**
     * Removes every layer of the current style, including the base map's own layers, not only the
     * ones added here. Sources are kept.
     */
    public void clearLayers() {
        if (mapboxMap != null) {
            for(Layer layer : mapStyle.getLayers()) {
                mapStyle.removeLayer(layer);
            }
        }
    }

    /**
     * The raw coordinate reaches the listener first, even before the style is ready. Hits are
     * searched in a 40×40 px box: a tap at pixel (300, 500) queries (280, 480)–(320, 520). When
     * the base line layer exists it takes precedence and only its first hit is reported. Otherwise
     * all hits on the point layer are reported.
     */
    @Override
    public boolean onMapClick(@NonNull LatLng point) {
        if (mListener != null) {
            mListener.onMapClicked(point);
        }
        List<Feature> features = null;

        if(mapStyle==null) return false;

        final PointF pixel = mapboxMap.getProjection().toScreenLocation(point);
        RectF pointRect = new RectF(pixel.x - 20, pixel.y - 20, pixel.x + 20, pixel.y + 20);

        if (mapStyle.isFullyLoaded() && mapStyle.getLayer(LINE_LAYER_ID)!=null) {
            features = mapboxMap.queryRenderedFeatures(pointRect,LINE_LAYER_ID);
            List<Feature> selectedFeature = new ArrayList<>();

                if (features.size() > 0) {
                    selectedFeature.add(features.get(0));
                     }
                     features = selectedFeature;



        } else if (mapStyle.isFullyLoaded() && mapStyle.getLayer(OBIETTIVI_POINT_LAYER_ID)!=null) {
            features = mapboxMap.queryRenderedFeatures(pointRect, OBIETTIVI_POINT_LAYER_ID);
        }else{
            return false;
        }
            // Returning true consumes the click. Returning false lets other click listeners on the
            // map run.
            if (features != null && features.size() > 0) {
                if (mListener != null) {
                    mListener.featureClicked(features);
                }
                return true;
            }

        return false;
    }

    @Override
    public void onCameraMove() {
        updateCurrentCameraPosition();
    }

    /**
     * The scale label shows the ground length of one 24th of the view width, metersPerPixel ×
     * width / 24. Values over 1000 m are shown in km with one decimal: 40 m/px × 1080 px / 24 =
     * 1800 → "1.8 km". Lengths of 11–99 m are rounded down to tens (0.5 × 1080 / 24 = 22.5 → 20).
     * Lengths of 100 m and more are rounded down to hundreds (2.5 × 1080 / 24 = 112.5 → 100).
     * Lengths of 10 m or less are shown as they are.
     */
    private void updateCurrentCameraPosition() {
        if (mapboxMap != null) {
            if (currentMapZoom != null) {
                int meterScale = 0;
                double latitude = mapboxMap.getCameraPosition().target.getLatitude();
                double metersPerPixel = mapboxMap.getProjection().getMetersPerPixelAtLatitude(latitude);
                //Potrebbe risultare Corretto un calcolo in funzione del Display e Risoluzione Device
                double scaleDistance = metersPerPixel * mapView.getWidth() / 24;


                if (scaleDistance > 1000) {
                    // String.format uses the default locale, so the decimal separator may be a
                    // comma.
                    currentMapZoom.setText(String.format("%.1f km", scaleDistance / 1000));
                } else {
                    meterScale = (int) scaleDistance;
                    if (meterScale > 10 && meterScale < 100)
                        meterScale = (meterScale / 10) * 10;
                    else if (meterScale >= 100)
                        meterScale = (meterScale / 100) * 100;
                    currentMapZoom.setText(String.format("%d metri", meterScale));
                }
            }

            // The coordinate label is refreshed only while enablePosUpdate is true, so
            // disableUpdatePosition freezes the last text shown.
            if (enablePosUpdate && currentMapPosition != null) {
                CameraPosition currCameraPositionPoint = mapboxMap.getCameraPosition();
                currentMapPosition.setText(String.format("Lat %.6f Lng %.6f", currCameraPositionPoint.target.getLatitude(), currCameraPositionPoint.target.getLongitude()));
            }
        }
    }

    /**
     * Uses the Mapbox annotation API. Does nothing before the map is ready.
     */
    public void addMarker(MarkerOptions markerOption){

        if(mapboxMap!=null){
        mapboxMap.addMarker(markerOption);
        }
    }
    public void deleteMarkers(){

        if(mapboxMap!=null){
        for(Marker currMarker:mapboxMap.getMarkers()) {
            mapboxMap.removeMarker(currMarker);
        }}

    }
    /**
     * Replaces the base line pair with one LineString through every point of the list. The layer
     * is removed before its source. The dash array of 0.01 and 2 line widths, with round caps,
     * renders the path as dots.
     */
    public void drawALine(List<Point> list, int pathColor) {

        if(mapStyle==null) return;

        if (mapStyle.getLayer(LINE_LAYER_ID) != null) {
            Log.d("MAPVIEW", "DELETE LINE LAYER");
            mapStyle.removeLayer(LINE_LAYER_ID);
        }

        if (mapStyle.getSource(LINE_SOURCE_ID) != null) {

            Log.d("MAPVIEW", "DELETE LINE SOUR");
            mapStyle.removeSource(LINE_SOURCE_ID);
        }


        // A feature is added to the source data
        mapStyle.addSource(new GeoJsonSource(LINE_SOURCE_ID, FeatureCollection.fromFeatures(
                new Feature[]{Feature.fromGeometry(LineString.fromLngLats(list))})));

        // Line layer is added to display LineString
        mapStyle.addLayer(new LineLayer(LINE_LAYER_ID, LINE_SOURCE_ID).withProperties(
                PropertyFactory.lineWidth(5.0f),
                // Set the color of the LineLayer
                PropertyFactory.lineColor(pathColor),
                // Apply patterns to the line
                PropertyFactory.lineDasharray(new Float[] {0.01f, 2f}),
                // Set the style of the line end and line intersects
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)));

    }



    /**
     * The list is stored as featureList even when the style is missing. lineType selects the pair.
     * The first call creates the source and a styled layer: base lines are coloured from each
     * feature's "color" property, filtered lines are 14 px magenta at 30% opacity, and lines
     * awaiting an outcome are the same in yellow.
     */
    public void drawLines(List<Feature> list, int lineType) {

        this.featureList=list;

        if(mapStyle==null) return;

        String sourceId = "";
        String layerId = "";
        switch (lineType) {
            case TRONCHI_BASE:
                sourceId = LINE_SOURCE_ID;
                layerId = LINE_LAYER_ID;
                break;
            case TRONCHI_FILTRATI:
                sourceId = LINE_FILTERED_SOURCE_ID;
                layerId = LINE_FILTERED_LAYER_ID;
                break;
            case TRONCHI_DA_ESITARE:
                sourceId = LINE_EDIT_SOURCE_ID;
                layerId = LINE_EDIT_LAYER_ID;
                break;
        }



        // The check is on the layer only. After a style switch both the layer and the source are
        // gone, so the next call recreates both with their styling.
        if (mapStyle.getLayer(layerId) == null) {

            mapStyle.addSource(new GeoJsonSource(sourceId, FeatureCollection.fromFeatures(
                    list)));

            LineLayer layer = null;

            switch (lineType) {
                case TRONCHI_BASE:
                    layer = new LineLayer(layerId, sourceId).withProperties(
                            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                            PropertyFactory.lineWidth(5f),
                            PropertyFactory.lineColor(Expression.get("color"))
                    );
                    break;
                case TRONCHI_FILTRATI:
                    layer = new LineLayer(layerId, sourceId).withProperties(
                            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                            PropertyFactory.lineWidth(14f),
                            PropertyFactory.lineOpacity(0.3f),
                            PropertyFactory.lineColor(Utils.getHexColor(Color.MAGENTA))
                    );
                    break;
                case TRONCHI_DA_ESITARE:
                    layer = new LineLayer(layerId, sourceId).withProperties(
                            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                            PropertyFactory.lineWidth(14f),
                            PropertyFactory.lineOpacity(0.3f),
                            PropertyFactory.lineColor(Utils.getHexColor(Color.YELLOW))
                    );
                    break;
            }
            mapStyle.addLayer(layer);
        } else {
            // A later call only swaps the source data, so the styling chosen on the first call
            // stays.
            GeoJsonSource source = (GeoJsonSource) mapStyle.getSourceAs(sourceId);
            if (source != null) {
                source.setGeoJson(FeatureCollection.fromFeatures(list));
            }
        }

    }

    /**
     * Returns null until the initial style has loaded.
     */
    public MapboxMap getMapBox() {
        return mapboxMap;
    }


    /**
     * onMapLoaded fires once after the first style and location component are ready. onMapUpdated
     * follows centring, zooming and double taps, carrying the event only for a double tap.
     * featureClicked is called for tap hits and for area selections. onMapClicked receives every
     * tap. onMapTouched fires for each touch event while the default touch listener is installed.
     * onStyleChanged follows switchLayer.
     */
    public interface OnMapViewListener {
        void onMapLoaded();

        void onMapUpdated(MotionEvent event);

        void featureClicked(List<Feature> features);

        void onMapClicked(LatLng geoPoint);

        void onMapTouched(MotionEvent event);

        void onStyleChanged();
    }

    /**
     * Replaces the attribution dialog with a log line. It is installed in loadViews.
     */
    public class myAttributionDialogManager extends AttributionDialogManager {

        public myAttributionDialogManager(@NonNull Context context, @NonNull MapboxMap mapboxMap) {
            super(context, mapboxMap);
        }

        @Override
        public void onClick(View view) {
            Log.d("Attribution dialog", "NO");
        }
    }

    /**
     * Records the geographic anchor of the area rectangle and flags the next touch event to supply
     * its screen position. It returns false, so other long-click listeners still run. It also
     * fires outside area mode, where nothing uses the anchor.
     */
    @Override
    public boolean onMapLongClick(@NonNull LatLng point) {

                startPolygonPoint = Point.fromLngLat(point.getLongitude(), point.getLatitude());
                longClick = true;
        return false;
    }

    public void disableUpdatePosition() {
        enablePosUpdate = false;
    }
    public void enableUpdatePosition() {
        enablePosUpdate = true;
    }

    /**
     * Shows the scale and accuracy views that loadViews hides, along with the info button.
     */
    public void enableFooter(){
            this.currentMapZoom.setVisibility(VISIBLE);
            this.currentMapZoomIcon.setVisibility(VISIBLE);
            this.currentMapAccuracy.setVisibility(VISIBLE);
            this.currentMapAccuracyIcon.setVisibility(VISIBLE);
            this.currentInfoButton.setVisibility(VISIBLE);

    }

    /**
     * Replaces the touch listener with one that passes every event on, which also ends the default
     * listener's drag and double-tap handling. It turns map gestures back on and removes the area
     * rectangle.
     */
    public void enableMapMovement() {
        enableEditArea = false;

        mapView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        if(this.mapboxMap!=null) {
            mapboxMap.getUiSettings().setAllGesturesEnabled(true);
        }
        if (mapStyle == null) return;
        if (mapStyle.getLayer(POLYGON_LAYER_ID)!=null) {
            Log.d("MAPVIEW", "DELETE POLYGON LAYER");
            mapStyle.removeLayer(POLYGON_LAYER_ID);
        }
        if (mapStyle.getSource(POLYGON_SOURCE_ID)!=null) {
            Log.d("MAPVIEW", "DELETE POLIGON SOURCE");
            mapStyle.removeSource(POLYGON_SOURCE_ID);
        }
    }

    /**
     * customOnTouchListener is installed even before the map is ready. "area" turns off map
     * gestures so that a drag draws a rectangle instead of panning the map. Any other type keeps
     * gestures on and leaves area mode off.
     */
    public void enableMapDrawing(String type) {

        mapView.setOnTouchListener(customOnTouchListener);

        if(mapboxMap==null){
            return;
        }

        if(type.equals("area")) {
            enableEditArea = true;
            mapboxMap.getUiSettings().setAllGesturesEnabled(false);
            IesToast.ShowIesToast(this.getContext(), "Click prolungato in mappa e trascinamento per esitare gli oggetti", Toast.LENGTH_SHORT).show();
        } else {
            enableEditArea=false;
            mapboxMap.getUiSettings().setAllGesturesEnabled(true);
        }

    }

    private View.OnTouchListener customOnTouchListener = new View.OnTouchListener() {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Events are ignored until the style exists, area mode is on, and a long press has set
            // the anchor.
            if (mapStyle==null) return false;
            if (!enableEditArea) return false;
            if (startPolygonPoint == null) return false;

            if (longClick) {
                startMotionPointX = event.getX();
                startMotionPointY = event.getY();
                longClick = false;
            }

            // The current finger position is converted from screen pixels to a geographic point on
            // every event.
            final LatLng latLng = mapboxMap.getProjection().fromScreenLocation(new PointF(event.getX(), event.getY()));
            Point point = Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());

            // While the finger is still down, the rectangle between the anchor and the finger is
            // redrawn. For example, anchor (lng 9.0, lat 45.0) and finger (9.1, 44.9) give corners
            // (9.0, 45.0), (9.0, 44.9), (9.1, 44.9), (9.1, 45.0). Returning true keeps these
            // events from the map.
            if (event.getAction() != MotionEvent.ACTION_UP || startPolygonPoint == null) {

                List<Point> polygonPoints = new ArrayList<>();
                polygonPoints.add(startPolygonPoint);
                polygonPoints.add(Point.fromLngLat(startPolygonPoint.longitude(), latLng.getLatitude()));
                polygonPoints.add(point);
                polygonPoints.add(Point.fromLngLat(latLng.getLongitude(), startPolygonPoint.latitude()));

                FeatureCollection polygoFeatures = FeatureCollection.fromFeatures(
                        new Feature [] {Feature.fromGeometry(Polygon.fromLngLats(Collections.singletonList(polygonPoints)))});

                // The first draw creates the source and a fill layer coloured like the
                // secondActionIcon text at 50% opacity. Later moves only replace the data.
                if (mapStyle.getSource(POLYGON_SOURCE_ID)==null) {
                    mapStyle.addSource(new GeoJsonSource(POLYGON_SOURCE_ID, polygoFeatures));
                    // get the current color of icon text color

                    TextView centralActionIconTextView = findViewById(R.id.secondActionIcon);

                    ColorStateList colorsOfText = centralActionIconTextView.getTextColors();

                    mapStyle.addLayer(new FillLayer(POLYGON_LAYER_ID, POLYGON_SOURCE_ID)
                            .withProperties(
                                    PropertyFactory.fillOpacity(0.5f),
                                    PropertyFactory.fillColor(colorsOfText.getDefaultColor())
                            ));
                } else {
                    GeoJsonSource source  = (GeoJsonSource) mapStyle.getSourceAs(POLYGON_SOURCE_ID);
                    if (source != null) {
                        source.setGeoJson(polygoFeatures);
                    }
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP && startPolygonPoint != null) {

                // On lift, the query box runs from the recorded screen start corner to the lift
                // point. Base-line features inside it are sent to featureClicked. The drawn
                // rectangle stays on the map until enableMapMovement.
                RectF pointRect = new RectF(startMotionPointX, startMotionPointY, event.getX(), event.getY());

                if(mapStyle.getLayer(LINE_LAYER_ID)!=null){
                    List<Feature> features = mapboxMap.queryRenderedFeatures(pointRect, LINE_LAYER_ID);
                    startPolygonPoint = null;

                    if (features.size() > 0) {
                        if (mListener != null)
                            mListener.featureClicked(features);
                        return true;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Pushes an externally obtained fix to the location component, for the case where
     * startMapPosition ran without the default engine.
     */
    public void updateLocation(Location location) {
        if(mapboxMap!=null){
            mapboxMap.getLocationComponent().forceLocationUpdate(location);
        }
    }

    /**
     * Exposes the objects ids, so callers can build layers on the objects source.
     */
    public String getObiettiviCountLayerId() {
        return OBIETTIVI_COUNT_LAYER_ID;
    }

    public String getObiettiviPointLayerId() {
        return OBIETTIVI_POINT_LAYER_ID;
    }

    public String getObiettiviSourceId() {
        return OBIETTIVI_SOURCE_ID;
    }

    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {

    }
}
