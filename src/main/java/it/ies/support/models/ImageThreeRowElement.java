package it.ies.support.models;

/**
 * Contract for list items with three text rows, a string ID, and image, color and rounded text
 * given as strings.
 */
public interface ImageThreeRowElement {
    public String getTitle();
    public String getSubTitle();
    public String getSubSubTitle();
    public String getID();
    public String getImage();
    public String getColor();
    public String getRoundedText();
}
