/*
 * Serializable holder for one product's display data and its list of releases.
 */
package it.ies.droid.api;

import java.io.Serializable;
import java.util.List;

public class Product implements Serializable {
    public String ProductName;
    public String PublicName;
    public String Icon;
    public String Description;
    public List<Release> Releases;
}
