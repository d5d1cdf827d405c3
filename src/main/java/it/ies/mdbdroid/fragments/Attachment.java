/*
 * Holds one file to hand on: its name, raw bytes, type, category IDs, note, path and optional
 * location. The short constructor keeps a type description, leaves uri empty and marks the object
 * as not full. The long one derives a safe file name from the path, stores a type ID and
 * categories, and marks the object as full.
 */
package it.ies.mdbdroid.fragments;

import android.location.Location;

import java.util.List;

public class Attachment {

    private String fileName;
    private final byte[] dataInfo;
    private String attachType;
    private Integer attachTypeId;
    private List<Integer> categories;
    private String note;

    private final boolean isFull;
    private final String fullPath;
    private Location location;

    private final String uri;

    public Attachment(String fileName, byte[] path, String description, String fullPath) {
        this.fileName = fileName;
        this.dataInfo = path;
        this.attachType = description;
        this.isFull=false;
        this.fullPath=fullPath;
        this.uri="";
        this.location=null;
    }

    public Attachment(String path, byte[] dataInfo, Integer attachType, List<Integer> selectedCats, String note, String fullPath, Location location) {
        this.fullPath=fullPath;
        this.uri=fullPath;

        // Takes the last "/" segment, replaces every character other than letters, digits, dots
        // and hyphens with "_", and adds ".jpeg" when no dot remains; "/media/my photo(1)" becomes
        // "my_photo_1_.jpeg".
        String[] filename = path.split("/");
        String originFileName = filename[filename.length - 1];
        originFileName=originFileName.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
        if (!originFileName.contains(".")){
            originFileName+=".jpeg";
        }
        fileName=originFileName;

        this.dataInfo = dataInfo;
        this.attachTypeId = attachType;
        this.categories = selectedCats;
        this.note= note;
        this.isFull=true;
        this.location=location;
    }

    public byte[] getDataInfo() {
        return dataInfo;
    }


    public String getFileName() {
        return fileName;
    }


    public String getAttachType() {
        return attachType;
    }

    public Integer getAttachTypeId() {
        return attachTypeId;
    }

    public List<Integer> getCategories() {
        return categories;
    }


    public String getNote() {
        return note;
    }


    public boolean isFull() {
        return isFull;
    }

    public String getFullPath() {
        return fullPath;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
