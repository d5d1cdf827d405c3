package it.ies.mdbdroid.tmpprobe;

import android.location.Location;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeMdbuiTest {
    @Test
    public void probe() throws Exception {
        for (Class<?> c = Location.class; c != null; c = c.getSuperclass())
            for (java.lang.reflect.Field f : c.getDeclaredFields())
                System.out.println("PROBE " + c.getName() + " " + f.getName() + " " + f.getType().getName() + " " + java.lang.reflect.Modifier.toString(f.getModifiers()));
        Location l = new Location("gps");
        for (java.lang.reflect.Field f : Location.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            Object v = f.get(l);
            System.out.println("PROBEV " + f.getName() + " = " + (v == null ? "null" : v.getClass().getName()));
        }
    }
}
