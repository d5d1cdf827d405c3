/*
 * Mutable record of an element id, a body text and a description; the description starts as an
 * empty string, while the body stays null until it is set.
 */
package it.ies.mdbdroid.customizations.Classes;

public class AttivitaDetail {
    private String custom_body;
    private int element_id;
    private String description = "";

    public AttivitaDetail (){};

    public int getID(){ return element_id; }
    public String getBody(){ return custom_body; }
    public String getDescription(){ return description; }

    public void setID(int id){ element_id = id; }
    public void setBody(String body){ custom_body = body; }
    public void setDescription(String desc){ description = desc; }
}
