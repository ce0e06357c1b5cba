package hk.belremex.dialer.start;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.MarkerOptions;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

/**
 * The map, which needs the device's Google Play services (not to be had here): SupportMapFragment
 * shows a plain view listing the map's markers, and getMapAsync hands onMapReady a GoogleMap on a
 * small in-memory delegate that keeps the markers added (until clear) and takes every other call
 * (camera, UI settings, my-location layer, listeners) without effect. The camera updates that Play
 * services would make are plain wrappers of their arguments. The device's position: position(); its
 * geocoder: Places.
 */
@Implements(SupportMapFragment.class)
public class Maps {
    private final List<MarkerOptions> markers = new ArrayList<>();
    private TextView view;

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        shown();
        return view;
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) throws Exception {
        for (Method m : CameraUpdateFactory.class.getMethods()) { // its initializer, as Play services call it
            if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == ICameraUpdateFactoryDelegate.class) {
                m.invoke(null, proxy(ICameraUpdateFactoryDelegate.class, (p, method, args) -> ObjectWrapper.wrap(args)));
            }
        }
        GoogleMap map = new GoogleMap(proxy(IGoogleMapDelegate.class, (p, method, args) -> {
            switch (method.getName()) {
                case "addMarker" -> {
                    MarkerOptions options = (MarkerOptions) args[0];
                    markers.add(options);
                    shown();
                    return proxy(method.getReturnType(), (marker, m, a) -> m.getName().equals("getPosition") ? options.getPosition() : none(marker, m, a));
                }
                case "clear" -> {
                    markers.clear();
                    shown();
                }
                case "getUiSettings" -> {
                    return proxy(method.getReturnType(), Maps::none);
                }
                default -> {
                    return none(p, method, args);
                }
            }
            return null;
        }));
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** The device's position: a fix from GPS and from the network at the point, reported as the location service does. */
    public static void position(double latitude, double longitude) {
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).simulateLocation(fix);
        }
    }

    /** The device's geocoder: it knows the places given with a position (where), within about a kilometre, nearest first. */
    @Implements(Geocoder.class)
    public static class Places {
        private static final List<Address> PLACES = new CopyOnWriteArrayList<>();

        public static void at(double latitude, double longitude, String countryCode, String addressLine) {
            Address a = new Address(Locale.US);
            a.setLatitude(latitude);
            a.setLongitude(longitude);
            a.setCountryCode(countryCode.toUpperCase(Locale.ROOT));
            a.setAddressLine(0, addressLine);
            PLACES.add(0, a);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return PLACES.stream()
                    .filter(a -> Math.abs(a.getLatitude() - latitude) < 0.01 && Math.abs(a.getLongitude() - longitude) < 0.01)
                    .sorted(Comparator.comparingDouble(a -> {
                        float[] metres = new float[1];
                        Location.distanceBetween(latitude, longitude, a.getLatitude(), a.getLongitude(), metres);
                        return metres[0];
                    }))
                    .limit(maxResults)
                    .collect(Collectors.toList());
        }
    }

    private void shown() {
        if (view == null) return;
        StringBuilder b = new StringBuilder("map (stand-in):");
        for (MarkerOptions m : markers) b.append(" marker \"").append(m.getTitle()).append("\" at ").append(m.getPosition());
        view.setText(markers.isEmpty() ? b.append(" no marker") : b);
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /** A call taken without effect: the type's zero, or the proxy's own identity for Object's methods. */
    private static Object none(Object proxy, Method method, Object[] args) {
        return switch (method.getName()) {
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            case "toString" -> proxy.getClass().getInterfaces()[0].getSimpleName();
            default -> method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                    ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null;
        };
    }
}
