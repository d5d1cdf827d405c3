/*
 * Stand-in for org.ksoap2.serialization.PropertyInfo of the ksoap2-android library (not served by
 * Maven Central): name and type of one KvmSerializable property.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    public static final Class<?> STRING_CLASS = String.class;

    public String name;
    public Object type;
}
