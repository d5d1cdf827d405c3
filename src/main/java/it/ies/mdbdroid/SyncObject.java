package it.ies.mdbdroid;

/**
 * One change queued for the next sync: the class, the local row id (unique_id), the server key
 * (the class's key column value), whether the row is new or deleted, and when it was queued.
 */
public class SyncObject {
    private final String className;
    private final String idRefValue;
    private final String objectId;
    private final boolean isNew;
    private final boolean deleted;
    private final String inserted;

    /**
     * idRefValue and objectId are both Strings and sit next to each other, so swapped arguments
     * still compile. Keep the order of the fields: the local row id first, then the server key.
     */
    public SyncObject(String className, String idRefValue, String objectId, boolean isNew, boolean deleted, String inserted) {
        this.className = className;
        this.idRefValue = idRefValue;
        this.objectId = objectId;
        this.isNew = isNew;
        this.deleted = deleted;
        this.inserted = inserted;
    }

    public String getClassName() {
        return className;
    }

    public String getIdRefValue() {
        return idRefValue;
    }

    public String getObjectId() {
        return objectId;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getInserted() {
        return inserted;
    }
}
