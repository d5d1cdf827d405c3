/*
 * Serializable top-level holder for the products list, each product carrying its releases.
 */
package it.ies.droid.api;

import java.io.Serializable;
import java.util.List;

public class Releases implements Serializable {
    public List<Product> Products;
}
