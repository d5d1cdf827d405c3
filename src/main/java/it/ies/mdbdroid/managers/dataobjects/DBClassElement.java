package it.ies.mdbdroid.managers.dataobjects;

import android.location.Location;

import it.ies.mdbdroid.MDBHelper;
import it.ies.mdbdroid.adapters.DescriptionSubSizeItem;
import it.ies.mdbdroid.fragments.Attachment;
import it.ies.support.common.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * List row for a database record: holds raw column values (ColumnsValue, field or domain code) and
 * display values (ColumnsProcessedValue), plus optional geo position and attachments.
 */
public class DBClassElement implements DescriptionSubSizeItem {

    private final String objectId;
    private final String DescriptionTemplate;
    private String EvaluatedDescription;
    private String EvaluatedSubDescription;
    private String EvaluatedBoxInfo;
    private final String TooltipFields;
    private HashMap<String, Object> ColumnsValue;
    private HashMap<String, List<MDBHelper.LookUpTable>> lookupTables;
    private HashMap<String, Object> ColumnsProcessedValue;
    private HashMap<String, Object> columnsInitValue;
    private boolean isAGeoObject;
    private Location geoLocation;
    private Location geoLocationInit;
    private List<Attachment> attachments;
    private boolean cloned;
    private String nDocField;
    private String nNoteField;


    @Override
    public String getDescription() {
        return EvaluatedDescription;
    }

    @Override
    public String getSubDescription() {
        return EvaluatedSubDescription;
    }

    @Override
    public String getBoxInfo(Location currentLocation) {
        return "";
    }

    @Override
    public String getBoxInfo() {
        return EvaluatedBoxInfo;
    }

    @Override
    public String getId() {
        return String.valueOf(this.objectId);
    }

    /**
     * Constructor
     *
     * @param objectId
     * @param DescriptionTemplate
     * @param TooltipFields
     * @param ColumnsValue
     */
    public DBClassElement(String objectId, String DescriptionTemplate, String TooltipFields, HashMap<String, Object> ColumnsValue) {
        this.objectId = objectId;
        this.DescriptionTemplate = DescriptionTemplate;
        this.TooltipFields = TooltipFields;
        this.ColumnsValue = ColumnsValue;
        isAGeoObject = false;
    }

    /**
     * Constructor for new element
     *
     * @param DescriptionTemplate
     * @param TooltipFields
     * @param ColumnsValue
     */
    public DBClassElement(String DescriptionTemplate, String TooltipFields, HashMap<String, Object> ColumnsValue) {
        // Id for a record not yet saved: a random number in 0..999, so two new elements can share
        // an id.
        this.objectId = String.valueOf(new Random().nextInt(1000));
        this.DescriptionTemplate = DescriptionTemplate;
        this.TooltipFields = TooltipFields;
        this.ColumnsValue = ColumnsValue;
        this.isAGeoObject = false;
    }

    /**
     * Constructor for new element of a geo object
     *
     * @param DescriptionTemplate
     * @param TooltipFields
     * @param ColumnsValue
     * @param geoObject
     */
    public DBClassElement(String DescriptionTemplate, String TooltipFields, HashMap<String, Object> ColumnsValue, boolean geoObject) {
        this.objectId = String.valueOf(new Random().nextInt(1000));
        this.DescriptionTemplate = DescriptionTemplate;
        this.TooltipFields = TooltipFields;
        this.ColumnsValue = ColumnsValue;
        this.isAGeoObject = geoObject;
    }

    /**
     * Constructor for new element of a geo object
     *
     * @param objectId
     * @param DescriptionTemplate
     * @param TooltipFields
     * @param ColumnsValue
     * @param geoObject
     */
    public DBClassElement(String objectId, String DescriptionTemplate, String TooltipFields, HashMap<String, Object> ColumnsValue, boolean geoObject) {
        this.objectId = objectId;
        this.DescriptionTemplate = DescriptionTemplate;
        this.TooltipFields = TooltipFields;
        this.ColumnsValue = ColumnsValue;
        this.isAGeoObject = geoObject;
    }

    public void setNNoteField(String nNoteField) {
        this.nNoteField = nNoteField;
    }


    public void setNDocField(String nDocField) {
        this.nDocField = nDocField;
    }

    /**
     * Force for coded object
     *
     * @param desc
     */
    public void setEvaluatedDescription(String desc) {
        EvaluatedDescription = desc;
    }

    /**
     * Force for coded object
     *
     * @param desc
     */
    public void setEvaluatedSubDescription(String desc) {
        EvaluatedSubDescription = desc;
    }

    /**
     * Force for coded object
     *
     * @param desc
     */
    public void setEvaluatedBoxInfo(String desc) {
        EvaluatedBoxInfo = desc;
    }

    /**
     * Get Value from ColumnsValue
     *
     * @param name
     * @param type
     * @return
     */
    public String getValue(String name, String type) {
        // A JSONObject value yields "" for every type, before any type check.
        Object a = ColumnsValue.get(name);

        if (a instanceof JSONObject) {
            return "";
        }

        if (a == null) {
            // Missing numeric values come back as null, not "", so callers that parse the result
            // must handle null.
            if (type.equals("INT") || type.equals("FLOAT")) {
                return null;
            } else if (type.equals("BOOLEAN")) {
                return "FALSE";
            } else {
                return "";
            }
        } else if (type.equals("INT") || type.equals("FLOAT")) {
            return String.valueOf(ColumnsValue.get(name));
        } else if (type.equals("BOOLEAN")) {
            Object l = ColumnsValue.get(name);

            if (l != null) {
                if (l.equals(null)) {
                    return "FALSE";
                } else {
                    if ((Boolean) l == true) {
                        return "TRUE";
                    } else {
                        return "FALSE";
                    }
                }
            } else {
                return "FALSE";
            }
        } else {
            try {
                // A non-String value makes the cast throw ClassCastException, which is caught and
                // turned into "".
                return (String) ColumnsValue.get(name);
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * Set The geoLocation and initialize geoLocation init
     *
     * @param location
     */
    public void setGeoLocation(Location location) {
        geoLocation = location;
        geoLocationInit = location;
        isAGeoObject = true;
    }

    /**
     * Update geoLocation
     *
     * @param location
     */
    public void updateGeoLocation(Location location) {
        geoLocation = location;
        isAGeoObject = true;
    }

    @Override
    public Location getGeoLocation() {
        return geoLocation;
    }

    @Override
    public int getNDoc() {
        // With no count column configured, or no stored value, the count is 0; otherwise the stored
        // value must parse as an int.
        if(nDocField==null){
            return 0;
        }else{
            String nDoc = getValue(nDocField, "INT");
            return nDoc == null ? 0 : Integer.parseInt(nDoc);
        }
    }

    @Override
    public int getNNote() {
        if(nNoteField==null){
            return 0;
        }else{
            String nNote = getValue(nNoteField, "INT");
            return nNote == null ? 0 : Integer.parseInt(nNote);
        }
    }

    /**
     * Return copy of ColumnsValues
     *
     * @return
     */
    public HashMap<String, Object> getColumnsCopy() {
        // Shallow copy: the map is new but the value objects are shared with this element.
        HashMap<String, Object> returnValue = new HashMap<String, Object>();
        for (String key : ColumnsValue.keySet()) {
            returnValue.put(key, ColumnsValue.get(key));
        }
        return returnValue;
    }

    /**
     * Return the ColumnsValue
     *
     * @return
     */
    public HashMap<String, Object> getColumnsValue() {
        return ColumnsValue;
    }

    /**
     * Return the ColumnsProcessedValue
     *
     * @return
     */
    public HashMap<String, Object> getColumnsProcessedValue() {
        return ColumnsProcessedValue;
    }

    /**
     * Set the ColumnsProcessedValue
     *
     * @param ColumnsProcessedValue
     */
    public void setColumnsProcessedValue(HashMap<String, Object> ColumnsProcessedValue) {
        this.ColumnsProcessedValue = ColumnsProcessedValue;
    }

    /**
     * Return copy of ColumnsProcessed
     *
     * @return
     */
    public HashMap<String, Object> getColumnsProcessedCopy() {
        HashMap<String, Object> returnValue = new HashMap<String, Object>();
        for (String key : ColumnsProcessedValue.keySet()) {
            returnValue.put(key, ColumnsProcessedValue.get(key));
        }
        return returnValue;
    }

    /**
     * Get Value from a ColumnsProcessedValue; for numeric types the given
     * fallback is used when no value is stored and it parses as a number
     *
     * @param name
     * @param type
     * @param chooeenItem
     * @return
     */
    public String getElaboratedValue(String name, String type, String chooeenItem) {
        String finalValue;
        if (type.equals("INT")) {
            // String.valueOf turns a missing entry into "null", hence the check against that text
            // below.
            String storedValue = String.valueOf(ColumnsProcessedValue.get(name));
            if (storedValue.isEmpty() || storedValue.equals("null")) {
                finalValue = "";
                // The fallback is used only when nothing is stored and it parses as an int;
                // otherwise the result is "".
                if (!chooeenItem.isEmpty()) {
                    if (Common.tryParseInt(chooeenItem)) {
                        finalValue = chooeenItem;
                    }
                }
            } else {
                finalValue = storedValue;
            }
        } else if (type.equals("FLOAT")) {
            String storedValue = String.valueOf(ColumnsProcessedValue.get(name));
            if (storedValue.isEmpty() || storedValue.equals("null")) {
                finalValue = "";
                if (!chooeenItem.isEmpty()) {
                    if (Common.tryParseFloat(chooeenItem)) {
                        finalValue = chooeenItem;
                    }
                }
            } else {
                finalValue = storedValue;
            }
        } else if (type.equals("BOOLEAN")) {
            Object l = ColumnsProcessedValue.get(name);
            if (l instanceof Boolean) {
                if ((Boolean) l == true) {
                    finalValue = "TRUE";
                } else {
                    finalValue = "FALSE";
                }

            } else {
                // A non-Boolean, non-String value here makes the cast throw; it is not caught.
                finalValue = (String) ColumnsProcessedValue.get(name);
            }
        } else {
            finalValue = (String) ColumnsProcessedValue.get(name);
        }
        return finalValue;
    }

    /**
     * Set the lookup tables
     *
     * @param lookUpTables
     */
    public void setLookupTables(HashMap<String, List<MDBHelper.LookUpTable>> lookUpTables) {
        this.lookupTables = lookUpTables;
    }

    /**
     * Return the lookup table for a key, or an empty list if missing
     *
     * @param text_code
     * @return
     */
    public List<MDBHelper.LookUpTable>getLookupTable(String text_code) {
        // Throws NullPointerException if setLookupTables was never called.
        if (lookupTables.containsKey(text_code)) {
            return lookupTables.get(text_code);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Set Value from a ColumnsProcessedValue
     *
     * @param text
     * @param text_code
     * @param col_name
     * @param column
     */
    public void setElaboratedValue(String text, String text_code, String col_name, DBClassColumns column) {
        // Null or the literal text "null" leaves both maps untouched.
        if (text == null || text.equals("null")) {
            return;
        }

        // Data type 9 is stored as a Boolean, true only for the exact text "TRUE".
        if (column.getDataType() == 9) {
            Boolean value = text.equals("TRUE");
            this.ColumnsValue.put(col_name, value);
        } else {
            this.ColumnsValue.put(col_name, text);
        }

        // A domain code, when given, goes to the processed map as-is, while the raw map still gets
        // the text.
        if (text_code != null) {
            this.ColumnsProcessedValue.put(col_name, text_code);
        } else {
            // Column is logical
            if (column.getDataType() == 9) {
                Boolean value = text.equals("TRUE");
                this.ColumnsProcessedValue.put(col_name, value);
            } else {
                this.ColumnsProcessedValue.put(col_name, text);
            }
        }
    }

    public void setAttachments(List<Attachment> attachments) {
        // Appends only to a non-empty existing list; an empty or null one is replaced by the
        // caller's list, which is then shared, not copied.
        if (this.attachments != null && this.attachments.size() > 0) {
            this.attachments.addAll(attachments);
        } else {
            this.attachments = attachments;
        }

        // The count written is the size of the merged list, matching getAttachments().size().
        if (this.nDocField != null && attachments != null) {
            ColumnsProcessedValue.put(this.nDocField, String.valueOf(this.attachments.size()));
            ColumnsValue.put(this.nDocField, String.valueOf(this.attachments.size()));
        }
    }

    /**
     * Set altitude
     *
     * @param alt
     */
    public void setAltitude(double alt) {
        ColumnsProcessedValue.put("quota", alt);
        ColumnsValue.put("quota", alt);
    }

    public void setFixType(String fixtype_text_code, String fixtype_text) {
        // The processed map gets the display text and the raw map the code, the reverse of the
        // parameter order.
        ColumnsProcessedValue.put("correzione", fixtype_text);
        ColumnsValue.put("correzione", fixtype_text_code);
    }

    public void setDateTime(String dateTime) {
        ColumnsProcessedValue.put("data", dateTime);
        ColumnsValue.put("data", dateTime);
    }

    public void setIdDevice(String idDevice) {
        ColumnsProcessedValue.put("id_dispositivo", idDevice);
        ColumnsValue.put("id_dispositivo", idDevice);
    }

    /**
     * Restore a copy
     *
     * @param copy
     * @param tempElementClone
     * @param table
     */
    public void restoreElement(HashMap<String, Object> copy, DBClassElement tempElementClone, DBClass table) {
        // Every key of ColumnsValue is overwritten from copy and from the clone's processed map;
        // keys missing there become null.
        HashMap<String, Object> processed = tempElementClone.getColumnsProcessedValue();
        Object column;
        Object value;
        for (String key : ColumnsValue.keySet()) {
            column = processed.get(key);    // processed è il dominio dei valori del campo
            value = copy.get(key);          // copy è il campo oppure il codice di dominio
            ColumnsValue.put(key, value);        // ColumnsValue è il campo oppure il codice di dominio
            ColumnsProcessedValue.put(key, column);
        }
        // The position goes back to the one set by setGeoLocation, dropping later
        // updateGeoLocation changes.
        geoLocation = this.geoLocationInit;
    }

    /**
     * Return the attachments
     *
     * @return
     */
    public List<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * Return if is set the geopoint
     *
     * @return
     */
    public boolean isGeoPointSetted() {
        // Only geo objects can lack a point; non-geo elements always count as set.
        if (isAGeoObject && geoLocation == null) {
            return false;
        }
        return true;
    }

    /**
     * Return clone element object
     *
     * @param columnFilter
     * @return
     */
    public DBClassElement getClone(DBClassColumns columnFilter) {
        // The clone gets a new random id and copied maps, but shares the lookup tables and the
        // Location object.
        DBClassElement element = new DBClassElement(this.DescriptionTemplate, this.TooltipFields, this.getColumnsCopy(), this.isAGeoObject);
        element.setLookupTables(this.lookupTables);
        element.setColumnsProcessedValue(this.getColumnsProcessedCopy());
        // setGeoLocation also makes this the clone's initial position for restoreElement.
        element.setGeoLocation(this.geoLocation);
        element.setNNoteField(this.nNoteField);
        element.setNDocField(this.nDocField);
        // Runs after the processed map is set, since setElaboratedValue writes into it.
        element.voidCol(columnFilter);
        element.setCloned(true);
        return element;
    }

    /**
     * Reset the given column to zero
     *
     * @param columnFilter
     */
    private void voidCol(DBClassColumns columnFilter) {
        setElaboratedValue("0", null, columnFilter.getName(), columnFilter);
    }

    /**
     * Set the element as a clone
     * @param value
     */
    public void setCloned(boolean value) {
        cloned = value;
    }

    /**
     * Return true if the element is a clone
     * @return
     */
    public boolean isCloned() {
        return cloned;
    }

    /**
     * Set the starting values for columns
     * @param initValue
     */
    public void setColumnsInitValue(HashMap<String, Object> initValue) {
        this.columnsInitValue = initValue;
    }

    /**
     * Return the columns init values
     * @return
     */
    public HashMap<String, Object> getColumnsInitValue() {
        return columnsInitValue;
    }

    /**
     * Add an attachment to the element
     * @param attachment
     */
    public void addAttachments(Attachment attachment) {
        // An empty existing list is replaced by a new one, which has the same effect as adding to
        // it.
        if (this.attachments != null && this.attachments.size() > 0) {
            this.attachments.add(attachment);
        } else {
            this.attachments = new ArrayList<Attachment>();
            this.attachments.add(attachment);
        }
        if(nDocField!=null&&this.attachments!=null){
            ColumnsProcessedValue.put(this.nDocField,String.valueOf(attachments.size()));
            ColumnsValue.put(this.nDocField,String.valueOf(attachments.size()));
        }
    }
}
