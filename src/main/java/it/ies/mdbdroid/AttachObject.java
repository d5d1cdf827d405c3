package it.ies.mdbdroid;

import java.io.File;
import java.util.List;

/**
 * One attachment queued for upload: the owner's class and local id, the file written by
 * MDBHelper, and the document type, categories and note sent with it.
 */
public class AttachObject {
    private final long id;
    private final String className;
    /**
     * The only field that can change after construction. setObjectId replaces the record key the
     * attachment is sent under.
     */
    private String objectId;
    /**
     * This file sits alone in its own folder, because removeSyncInfo deletes the file and then its
     * parent folder.
     */
    private final File fileData;
    private final int typeId;
    private final List<Integer> categories;
    private final String note;

    public AttachObject(long id, String className, String objectId, File fileData, int typeId, List<Integer> categories, String note) {
        this.id = id;
        this.className = className;
        this.objectId = objectId;
        this.fileData = fileData;
        this.typeId = typeId;
        // Kept as given, not copied.
        this.categories = categories;
        this.note = note;
    }

    public long getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public File getFileData() {
        return fileData;
    }

    public int getTypeId() {
        return typeId;
    }

    public List<Integer> getCategories() {
        return categories;
    }

    public String getNote() {
        return note;
    }
}
