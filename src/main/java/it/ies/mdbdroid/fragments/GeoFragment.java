/*
 * Shows an osmdroid map around the device's GPS fix or a given start location, lets the user place
 * one georeferenced marker by double tap, and hands the marker position back through getGeoPoint.
 * The hosting activity must be a GPSActivity, because the refresh loop and the buttons cast
 * getActivity to it to read the current location. A Runnable started in onCreateView reposts
 * itself every second until onDestroyView removes it, rebuilding the overlays and recentring or
 * rotating the map. Three flags steer that loop: isNavigationOn stops recentring once the user
 * pans, zooms or recentres, Bearing makes the map follow the heading, and isRotated keeps a user
 * rotation. startPosition and position are static, so every instance shares them.
 */
package it.ies.mdbdroid.fragments;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.Fragment;

import it.ies.mdbdroid.R;
import it.ies.support.components.IesToast;
import it.ies.support.gps.GPSActivity;
import it.ies.support.gps.GpsUtilities;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;

public class GeoFragment extends Fragment implements GeoFrag {

    /**
     * False means each tick of the loop recentres through updateMapView; touches, zoom buttons and
     * both centring helpers set it, while the bearing and north buttons clear it to resume
     * following.
     */
    boolean isNavigationOn = false;
    /**
     * Holds at most one marker, because AddPointer and undoModClick clear it before adding; the
     * loop re-adds these markers to the overlays every second.
     */
    ArrayList<Marker> pointList = new ArrayList<Marker>();
    private ImageView imageUndoMod;
    /**
     * Last location passed to AddPointer, updated even when modifications are disabled;
     * undoModClick compares it with startPosition to decide whether there is anything to undo.
     */
    static Location position;
    /**
     * Start location from newInstance: it seeds the first marker, is the target that undo
     * restores, and is the centre updateMapView uses unless forced.
     */
    static Location startPosition;
    /**
     * When true, the map is turned to the device heading on each tick, provided the user has not
     * rotated it.
     */
    private boolean Bearing;
    private MapView mapView;
    /**
     * Latest touch event seen by the touch listener; onDoubleTap reads its pixel coordinates and
     * then sets it to null.
     */
    private MotionEvent clickedPoint;
    /**
     * Set by a drag so the loop leaves the current orientation alone; the bearing and north
     * buttons reset it.
     */
    private boolean isRotated = false;
    /**
     * Toggled by the edit button; double taps add a marker, and AddPointer replaces the marker
     * list, only while it is true.
     */
    boolean areModificationEnabled = true;
    /**
     * Created with the fragment, so it uses the looper of the thread that built it; the refresh
     * loop is posted here.
     */
    private Handler handler = new Handler();
    ImageView imageNorth;

    private Runnable runnable = new Runnable() {
        public void run() {
            // Mostra l'indicatore del nord solo se la mappa e' ruotata
            Polygon oldPolygon;
            if (mapView.getMapOrientation() == 0.0 && imageNorth != null)
                imageNorth.setVisibility(View.INVISIBLE);
            else {
                if (imageNorth != null)
                    imageNorth.setVisibility(View.VISIBLE);
            }

            // reperisci posizione attuale
            GPSActivity gpsAct = (GPSActivity) getActivity();
            // Once detached there is no activity, and returning here also skips the repost at the
            // end, so the loop stops by itself.
            if (gpsAct == null)
                return;
            Location currloc = ((GPSActivity) getActivity()).getCurrentLocation();

            // Every overlay is rebuilt each tick, so anything added to the overlay list elsewhere
            // lasts at most one second unless it is in pointList.
            mapView.getOverlays().clear();

            ScaleBarOverlay mScaleBarOverlay = new ScaleBarOverlay(mapView);
            mScaleBarOverlay.setAlignBottom(true);
            mScaleBarOverlay.setMaxLength(1.8f);
            mapView.getOverlays().add(mScaleBarOverlay);

            // Fixes with an accuracy of 1000 m or worse count as no fix: a searching message is
            // shown and cancelled after 500 ms instead of drawing the circle or turning the map.
            if (currloc != null && currloc.getAccuracy() < 1000) {
                GeoPoint currpunto = GpsUtilities.getGeoPoint(currloc);

                // The accuracy circle appears only from zoom 16 up; its radius is twice the
                // reported accuracy, so a 15 m fix draws a 30 m circle, filled with the stroke's
                // colour at alpha 0x66.
                if (mapView.getZoomLevelDouble() >= 16.0) {
                    oldPolygon = new Polygon();
                    oldPolygon.setPoints(Polygon.pointsAsCircle(currpunto, currloc.getAccuracy() * 2));
                    oldPolygon.setFillColor(0x6657A7D5);
                    oldPolygon.setStrokeColor(0xFF57A7D5);
                    oldPolygon.setStrokeWidth(2);
                    mapView.getOverlays().add(oldPolygon);
                }

                float bearing = currloc.getBearing();
                // Location reports 0 when it has no bearing, so 0 falls back to the compass
                // heading; a true northward bearing of exactly 0 takes the same path.
                if (bearing == 0)
                    bearing = GpsUtilities.compassDirection;

                // Three cases: follow the heading when Bearing is on and the user has not rotated,
                // snap back to north when neither is set, and leave a user rotation untouched.
                if (Bearing && !isRotated) {
                    mapView.setMapOrientation(bearing);
                } else {
                    if (!isRotated)
                        mapView.setMapOrientation(0.0f);
                }
                mapView.invalidate();
                mapView.refreshDrawableState();
            } else {
                final Toast toast = IesToast.ShowIesToast(getActivity(), "Ricerca GPS in corso..", Toast.LENGTH_SHORT);
                toast.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toast.cancel();
                    }
                }, 500);
            }

            // Markers are added after the scale bar and accuracy circle, so they are drawn above
            // them.
            for (Marker marker : pointList)
                mapView.getOverlays().add(marker);

            // Until the user navigates, each tick recentres on the start location if there is one,
            // otherwise on the GPS fix.
            if (!isNavigationOn)
                updateMapView(((GPSActivity) getActivity()).getCurrentLocation(), false);

            // onDestroyView rimuove il callback in attesa e il ciclo si ferma
            handler.postDelayed(GeoFragment.this.runnable, 1000);
        }
    };

    /**
     * Stores the location in the static startPosition, shared by all instances, and leaves the
     * arguments Bundle empty.
     */
    public static GeoFragment newInstance(Location location) {
        startPosition = location;
        GeoFragment fragment = new GeoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public GeoFragment() {
    } // obbligatorio

    @Override
    public void onDestroyView() {
        // Removing the pending callback ends the loop; onCreateView starts it again.
        handler.removeCallbacks(runnable);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_geo, container, false);
        mapView = (MapView) v.findViewById(R.id.mapview);
        mapView.setMaxZoomLevel(26.0);
        // Runs the first tick at once, which also schedules the next; on the first creation
        // imageNorth is still null here, which is why the runnable checks it before use.
        runnable.run();

        final ImageView imageEditMap = (ImageView) v.findViewById(R.id.edit_map);
        imageEditMap.setVisibility(View.VISIBLE);

        final GradientDrawable imageEditMapCircle = (GradientDrawable) imageEditMap.getBackground();
        // LightingColorFilter multiplies by its first colour and adds its second; multiplying by
        // black zeroes the icon, so the result is the added colour: white here, black with BLACK,
        // light gray with LTGRAY.
        ColorFilter filterLightGray = new LightingColorFilter(Color.BLACK, Color.WHITE);

        // The edit button starts in its active look, white on mid gray, matching
        // areModificationEnabled starting as true.
        imageEditMap.setColorFilter(filterLightGray);
        imageEditMapCircle.setColor(getResources().getColor(R.color.IesMidLightGray));
        imageEditMap.setOnClickListener(view -> {
            activeMod(imageEditMap);
        });

        ImageView imageBB = (ImageView) v.findViewById(R.id.bounding_box);
        imageBB.setOnClickListener(view -> {
            centerOnPoints();
        });
        final GradientDrawable imageBBCircle = (GradientDrawable) imageBB.getBackground();
        imageBBCircle.setColor(Color.WHITE);

        imageUndoMod = (ImageView) v.findViewById(R.id.annulla_punto);
        imageUndoMod.setVisibility(View.VISIBLE);

        imageUndoMod.setOnClickListener(view -> {
            undoModClick();
        });

        final ImageView imageCenter = (ImageView) v.findViewById(R.id.centerImage);
        imageCenter.setOnClickListener(view -> {
            centerImageClick();
        });

        final GradientDrawable imageCenterCircle = (GradientDrawable) imageCenter.getBackground();
        imageCenterCircle.setColor(Color.WHITE);

        // Pulsante orientamento: icona nera su cerchio bianco finche' il bearing e' disattivo
        final ImageView imageOrientate = (ImageView) v.findViewById(R.id.BearingImage);
        final GradientDrawable imageOrienteCircle = (GradientDrawable) imageOrientate.getBackground();
        // Toggling the bearing also drops any user rotation and resumes following, so the
        // following updateMapView and the next tick apply the new mode straight away.
        imageOrientate.setOnClickListener(view -> {
            Bearing = !Bearing;

            isRotated = false;
            if (!Bearing) {
                ColorFilter filterRed = new LightingColorFilter(Color.BLACK, Color.BLACK);
                imageOrientate.setColorFilter(filterRed);
                imageOrienteCircle.setColor(Color.WHITE);
                IesToast.ShowIesToast(getActivity(), "Bearing disabilitato.", Toast.LENGTH_SHORT).show();
            } else {
                ColorFilter filterl = new LightingColorFilter(Color.BLACK, Color.WHITE);
                imageOrientate.setColorFilter(filterl);
                imageOrienteCircle.setColor(getResources().getColor(R.color.IesMidLightGray));
                IesToast.ShowIesToast(getActivity(), "Bearing abilitato.", Toast.LENGTH_SHORT).show();
            }

            isNavigationOn = false;
            updateMapView(((GPSActivity) getActivity()).getCurrentLocation(), false);
        });

        // Initial look is black on white, matching Bearing starting as false.
        ColorFilter filterRed2 = new LightingColorFilter(Color.BLACK, Color.BLACK);
        imageOrientate.setColorFilter(filterRed2);
        imageOrienteCircle.setColor(Color.WHITE);

        // Settaggio dell'image riferita al nord e relative funzioni
        imageNorth = (ImageView) v.findViewById(R.id.NordImage);
        // Clears bearing and rotation, so later ticks turn the map back to north when a usable fix
        // exists and then hide this indicator again.
        imageNorth.setOnClickListener(view -> {
            // Disattiva il bearing e riporta la mappa orientata a nord
            ColorFilter filterRed1 = new LightingColorFilter(Color.BLACK, Color.BLACK);
            imageOrientate.setColorFilter(filterRed1);
            imageOrienteCircle.setColor(Color.WHITE);

            // reset della rotazione
            isRotated = false;
            Bearing = false;
            isNavigationOn = false;

            updateMapView(((GPSActivity) getActivity()).getCurrentLocation(), false);
        });

        final GradientDrawable imageNortCircle = (GradientDrawable) imageNorth.getBackground();
        imageNortCircle.setColor(Color.WHITE);

        final ImageView imageZoomPlus = (ImageView) v.findViewById(R.id.zoomPlusImage);
        imageZoomPlus.setOnClickListener(view -> {
            // Marking navigation stops the loop from pulling the view back; each tap adds exactly
            // one level to the current, possibly fractional, zoom, so 17.4 becomes 18.4.
            isNavigationOn = true;
            double zoomNow = mapView.getZoomLevelDouble();
            mapView.getController().setZoom(zoomNow + 1.0d);
        });

        final GradientDrawable imageZoomPlusCircle = (GradientDrawable) imageZoomPlus.getBackground();
        imageZoomPlusCircle.setColor(Color.WHITE);

        final ImageView imageZoomMeno = (ImageView) v.findViewById(R.id.zoomMinusImage);
        imageZoomMeno.setOnClickListener(view -> {
            isNavigationOn = true;
            double zoomNow = mapView.getZoomLevelDouble();
            mapView.getController().setZoom(zoomNow - 1.0d);
        });

        final GradientDrawable imageZoomMenoCircle = (GradientDrawable) imageZoomMeno.getBackground();
        imageZoomMenoCircle.setColor(Color.WHITE);

        // Zoom is limited to 10 through 20 and starts at 18, replacing the maximum of 26 set
        // earlier.
        mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        mapView.setMultiTouchControls(true);
        mapView.setBuiltInZoomControls(false);
        mapView.setMinZoomLevel(10.0d);
        mapView.setMaxZoomLevel(20.0d);
        mapView.getController().setZoom(18.0);

        mapView.setVisibility(View.VISIBLE);
        RotationGestureOverlay rotationGestureOverlay = new RotationGestureOverlay(mapView);
        rotationGestureOverlay.setEnabled(true);

        // pointList survives view recreation as a field, so the start location seeds a marker only
        // when the list is still empty; the copy keeps just latitude and longitude.
        if ((startPosition != null) && (pointList.size() == 0)) {
            Location l = new Location("providername");
            l.setLatitude(startPosition.getLatitude());
            l.setLongitude(startPosition.getLongitude());
            AddPointer(GpsUtilities.getGeoPoint(l));
            undoModification(true);
        } else {
            // With neither a start location nor a marker, the undo button is shown greyed out.
            if (pointList.size() == 0) {
                IesToast.ShowIesToast(getActivity(), "Nessun punto georeferito", Toast.LENGTH_SHORT).show();
                undoModification(false);

            }
        }

        // Every touch counts as navigation; a drag also switches bearing off and marks the map as
        // rotated, so the loop keeps whatever orientation the gesture left. The event is stored
        // before the gesture detector sees it, so onDoubleTap reads the current event.
        mapView.setOnTouchListener(new View.OnTouchListener() {

            private GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    int x = (int) clickedPoint.getX(), y = (int) clickedPoint.getY();
                    clickedPoint = null;
                    // Screen pixels are converted to map coordinates through the map's current
                    // projection.
                    IGeoPoint geoPoint = mapView.getProjection().fromPixels(x, y);

                    // With editing off, the double tap is still consumed but adds nothing.
                    if (areModificationEnabled) {
                        AddPointer(geoPoint);
                        IesToast.ShowIesToast(getActivity(), "Nuovo punto georeferito", Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
            });


            @Override
            public boolean onTouch(View v, MotionEvent event) {

                isNavigationOn = true;

                int action = MotionEventCompat.getActionMasked(event);
                switch (action) {
                    case (MotionEvent.ACTION_MOVE): {

                        ColorFilter filterRed = new LightingColorFilter(Color.BLACK, Color.BLACK);
                        imageOrientate.setColorFilter(filterRed);
                        imageOrienteCircle.setColor(Color.WHITE);

                        Bearing = false;
                        isNavigationOn = true;
                        isRotated = true;
                    }
                }

                clickedPoint = event;

                if (gestureDetector != null)
                    return gestureDetector.onTouchEvent(event);

                return false;
            }
        });

        // Initial view: fit or centre on the marker if there is one, otherwise centre on the GPS
        // fix.
        if (!centerOnPoints())
            centerImageClick();

        return v;
    }

    /**
     * Raises zoom to at least 17 without lowering it, so 12 becomes 17 and 19 stays 19; forced
     * centring ignores startPosition, and isNavigationOn keeps later ticks from pulling the view
     * back to it.
     */
    private void centerImageClick() {
        double zoomNow = mapView.getZoomLevelDouble();
        if (zoomNow < 17.0)
            mapView.getController().setZoom(17.0d);

        isNavigationOn = true;
        updateMapView(((GPSActivity) getActivity()).getCurrentLocation(), true);
        IesToast.ShowIesToast(getActivity(), "Centra su posizione GPS", Toast.LENGTH_SHORT).show();

    }

    /**
     * Acts only when the marker has moved at least 1 m from the start location, or exactly one of
     * them is null. After restoring, AddPointer sets position back to startPosition, so a second
     * tap finds them equal and does nothing.
     */
    private void undoModClick() {
        if (!Posizioni_Uguali(startPosition, position)) {
            IesToast.ShowIesToast(getActivity(), "Modifica annullata", Toast.LENGTH_SHORT).show();
            pointList.clear();
            if (startPosition != null) {
                Location l = new Location("providername");
                l.setLatitude(startPosition.getLatitude());
                l.setLongitude(startPosition.getLongitude());
                AddPointer(GpsUtilities.getGeoPoint(l));
            }
            undoModification(false);
        }
    }

    /**
     * The look is chosen from the state before the flip: turning editing off shows light gray on
     * white, turning it on shows white on mid gray.
     */
    private void activeMod(ImageView imageEditMap) {

        final GradientDrawable imageEditMapCircle = (GradientDrawable) imageEditMap.getBackground();
        if (areModificationEnabled) {
            ColorFilter filterLightGray = new LightingColorFilter(Color.BLACK, Color.LTGRAY);
            imageEditMap.setColorFilter(filterLightGray);
            imageEditMapCircle.setColor(Color.WHITE);
        } else {
            ColorFilter filterLightGray = new LightingColorFilter(Color.BLACK, Color.WHITE);
            imageEditMap.setColorFilter(filterLightGray);
            imageEditMapCircle.setColor(getResources().getColor(R.color.IesMidLightGray));
        }
        areModificationEnabled = !areModificationEnabled;
    }

    /**
     * Two or more markers zoom to their bounding box, one marker is centred at the current zoom,
     * and none returns false so the caller can fall back to GPS centring.
     */
    private boolean centerOnPoints() {
        isNavigationOn = true;
        ArrayList<IGeoPoint> pointList2 = new ArrayList<>();
        for (Marker marker : pointList) {
            GeoPoint geoPoint = new GeoPoint(marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
            pointList2.add(geoPoint);
        }

        if (pointList2.size() > 1) {
            BoundingBox boundingBox = GpsUtilities.findBoundingBoxForGivenLocations(pointList2);
            mapView.zoomToBoundingBox(boundingBox, false);
            IesToast.ShowIesToast(getActivity(), "Centra su oggetti", Toast.LENGTH_SHORT).show();
            return true;
        } else {
            if (pointList2.size() == 1) {
                mapView.getController().setCenter(pointList2.get(0));
                return true;
            }
        }
        return false;
    }

    /**
     * Two nulls count as equal and one null as different. Otherwise the distance from
     * distanceBetween must be under 1 m, so points 0.8 m apart are equal and 1.2 m apart are not.
     */
    public boolean Posizioni_Uguali(Location l1, Location l2) {
        if (l1 == null || l2 == null)
            return l1 == l2;
        float[] f = new float[1];
        Location.distanceBetween(l1.getLatitude(), l1.getLongitude(), l2.getLatitude(), l2.getLongitude(), f);
        return f[0] < 1;
    }


    /**
     * A null location returns before touching centre or orientation. Unless forced, a start
     * location takes precedence over the GPS fix as the centre, while the bearing still comes from
     * the given location.
     */
    public void updateMapView(Location posizione, boolean forced) {

        // posizione GPS non ancora disponibile
        if (posizione == null) return;
        GeoPoint punto = GpsUtilities.getGeoPoint(posizione);

        // se esiste una posizione iniziale centra su quella, salvo richiesta esplicita del GPS
        if ((startPosition != null) && (!forced))
            punto = GpsUtilities.getGeoPoint(startPosition);

        mapView.getController().setCenter(punto);

        if (Bearing) {
            float bearing = posizione.getBearing();
            if (bearing == 0)
                bearing = GpsUtilities.compassDirection;
            mapView.setMapOrientation(bearing);
        }
    }

    public void AddPointer(IGeoPoint point) {

        // Only latitude and longitude are copied, so the stored position has no altitude, accuracy
        // or time.
        Location loc = new Location("providername");
        loc.setLatitude(point.getLatitude());
        loc.setLongitude(point.getLongitude());
        GeoPoint androidGeoPoint = GpsUtilities.getGeoPoint(loc);
        Marker poi = new Marker(mapView);
        poi.setPosition(androidGeoPoint);
        // position is updated before the editing check, so it changes even when the marker list
        // does not.
        position = loc;
        poi.setInfoWindow(null);

        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_mapmarker_geo);
        // Bounds are set to 550 by 550 pixels and the anchor to the bottom centre, so the pin's
        // tip sits on the point.
        icon.setBounds(0, 0, 550, 550);
        poi.setIcon(icon);
        poi.setAnchor(0.5f, 1.0f);

        // With editing on, the new marker replaces any previous one and the undo button is shown
        // as available.
        if (areModificationEnabled) {
            undoModification(true);
            pointList.clear();
            pointList.add(poi);
        }
    }

    /**
     * Changes only the undo button's look: true gives white on mid gray as available, false gives
     * light gray on white; it does not change whether clicks are handled.
     */
    public void undoModification(boolean hasToEnabled) {
        final GradientDrawable imageUndoModCircle = (GradientDrawable) imageUndoMod.getBackground();

        if (hasToEnabled) {
            ColorFilter filter = new LightingColorFilter(Color.BLACK, Color.WHITE);
            imageUndoMod.setColorFilter(filter);
            imageUndoModCircle.setColor(getResources().getColor(R.color.IesMidLightGray));
        } else {
            ColorFilter filterLight = new LightingColorFilter(Color.BLACK, Color.LTGRAY);
            imageUndoMod.setColorFilter(filterLight);
            imageUndoModCircle.setColor(Color.WHITE);
        }
    }

    /**
     * Returns new Location objects with provider GeoRef and only latitude and longitude; the list
     * is empty when no marker exists and holds at most one entry.
     */
    @Override
    public List<Location> getGeoPoint() {

        List<Location> geoLocList = new ArrayList<>();

        for (Marker marker : pointList) {
            Location geoRef = new Location("GeoRef");
            geoRef.setLatitude(marker.getPosition().getLatitude());
            geoRef.setLongitude(marker.getPosition().getLongitude());
            geoLocList.add(geoRef);
        }

        return geoLocList;
    }
}
