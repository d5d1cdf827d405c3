/*
 * Describes one database class: code, description, table name, style and lists of column, document
 * and filter metadata, exposed as an IconDescriptionSizeItem. Column helpers scan ObjectCols in
 * list order, so setObjectCols must run before any of them, and document helpers need
 * setObjectDocuments likewise. The first constructor takes its style from the StyleDef string
 * inside the given JSON, with defaults when absent. The second takes a row count and leaves
 * styleDef unset. New attachments and custom columns are added in place to the lists given to
 * those setters.
 */
package it.ies.mdbdroid.managers.dataobjects;

import android.text.TextUtils;
import android.util.Log;

import it.ies.mdbdroid.adapters.DescriptionItem;
import it.ies.mdbdroid.adapters.IconDescriptionSizeItem;
import it.ies.mdbdroid.api.utils.jsonUtils;
import it.ies.mdbdroid.fragments.Attachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DBClass extends BaseDBObject implements IconDescriptionSizeItem
{
   private static final String TAG = "DBCLASS";
   /**
    * Read by getIcon and getIconColor for the keys "image", a hexadecimal code point, and "color".
    */
   private JSONObject styleDef;
   private String Code;
   private String Description;
   private String DescriptionTemplate;
   private Boolean isStartingClass;
   private Integer RowsCount;
   private String NomeTabella;
   private String TooltipFields;
   private List<DBClassColumns> ObjectCols;
   private List<DBClassDocuments> ObjectDocuments;
   private List<DBClassFilters> ObjectFilters;
   private List<DBDocumentCategories> documentsCategories;
   private List<DBDocumentTypes> documentsTypes;
   private int refCustomId;
   private String geoRef;
   /**
    * Both constructors set it false; only setCustomizationOn changes it.
    */
   private boolean customizationOn;

   public void setStyleDef(JSONObject styleDef)
   {
      this.styleDef = styleDef;
   }

   /**
    * Returns the name of the first column whose default value is exactly "<NDOC>", or null when
    * there is none. ObjectCols must already be set.
    */
   public String getNDocField()
   {
      for(DBClassColumns tmp_col : ObjectCols)
      {
         if(tmp_col.getDefaultValue().equals("<NDOC>"))
            return tmp_col.getName();
      }
      return null;
   }

   /**
    * Same scan as getNDocField, matching "<NNOTE>".
    */
   public String getNNoteField()
   {
      for(DBClassColumns tmp_col : ObjectCols)
      {
         if(tmp_col.getDefaultValue().equals("<NNOTE>"))
            return tmp_col.getName();
      }
      return null;
   }

   public String getCode()
   {
      return Code;
   }

   public void setCode(String code)
   {
      Code = code;
   }

   @Override
   public String getDescription()
   {
      return Description;
   }

   @Override
   public String getCount()
   {
      return RowsCount.toString();
   }

   @Override
   public String getId()
   {
      return Code;
   }

   /**
    * Parses "image" as hexadecimal and returns that code point as a String. The default "f005"
    * gives 61445, which is one char, while code points above 0xFFFF become a surrogate pair. A
    * missing key falls back to a fixed code point.
    */
   @Override
   public String getIcon()
   {
      try
      {
         final int first_note = Integer.parseInt(styleDef.getString("image"), 16);
         return new String(Character.toChars(first_note));
      }
      catch(JSONException e)
      {
         e.printStackTrace();
         int first_note = Integer.parseInt("f192", 16);
         return new String(Character.toChars(first_note));
      }
   }

   @Override
   public String getIconColor()
   {
      try
      {
         return styleDef.getString("color");
      }
      catch(JSONException e)
      {
         e.printStackTrace();
         return "#1f2d0b";
      }
   }

   @Override
   public List<DescriptionItem> getFilterList()
   {
      List<DescriptionItem> desciptionItems = new ArrayList<>();
      if(ObjectFilters == null)
         return desciptionItems;
      for(int i = 0; i < ObjectFilters.size(); i++)
      {
         if(ObjectFilters.get(i).isParametric())
            continue;
         desciptionItems.add(ObjectFilters.get(i));
      }
      return desciptionItems;
   }

   @Override
   public String getSubDescription()
   {
      return TooltipFields;
   }

   public void setDescription(String Description)
   {
      this.Description = Description;
   }

   public String getDescriptionTemplate()
   {
      return DescriptionTemplate;
   }

   public void setDescriptionTemplate(String descriptionTemplate)
   {
      DescriptionTemplate = descriptionTemplate;
   }

   public DBClass() {}

   /**
    * json must be non-null, since has() is called on it. A StyleDef string that is not valid JSON
    * is logged, and styleDef stays null.
    */
   public DBClass(String code, String description, String descriptionTemplate, String nomeTabella, String tooltipFields, JSONObject json, Boolean isStartingClass, String geoRef)
   {
      this.Code = code;
      this.Description = description;
      this.DescriptionTemplate = descriptionTemplate;
      this.fullJSON = json;
      this.isStartingClass = isStartingClass;
      this.NomeTabella = nomeTabella;
      this.TooltipFields = tooltipFields;
      this.geoRef = geoRef;
      try
      {
         // An empty StyleDef string is treated like a missing one and gets the default image and
         // color.
         if(json.has("StyleDef") && !json.getString("StyleDef").isEmpty())
         {
            styleDef = new JSONObject(json.getString("StyleDef"));
         }
         else
         {
            styleDef = new JSONObject();
            styleDef.put("image", "f005");
            styleDef.put("color", "#3F4144");
         }
      }
      catch(JSONException e)
      {
         e.printStackTrace();
         Log.d(TAG, "END OF THE WORLD");
      }
      customizationOn = false;
   }

   /**
    * Takes a row count instead of JSON, so fullJSON and styleDef stay null until set.
    */
   public DBClass(String code, String description, String descriptionTemplate, String nomeTabella, String tooltipFields, Boolean isStartingClass, Integer RowsCount, String geoRef)
   {
      this.Code = code;
      this.Description = description;
      this.DescriptionTemplate = descriptionTemplate;

      this.isStartingClass = isStartingClass;
      this.RowsCount = RowsCount;

      this.NomeTabella = nomeTabella;
      this.TooltipFields = tooltipFields;
      this.geoRef = geoRef;
      customizationOn = false;
   }

   public Boolean getStartingClass()
   {
      return isStartingClass;
   }

   public void setStartingClass(Boolean startingClass)
   {
      isStartingClass = startingClass;
   }

   public void setRowsCount(Integer RowsCount)
   {
      this.RowsCount = RowsCount;
   }

   public String getNomeTabella()
   {
      return NomeTabella;
   }

   /**
    * Key columns come first, then the rest, each in list order. For example, columns A, ID (key),
    * B give "ID, A, B".
    */
   public String getColumnsCommaList()
   {
      ArrayList<String> list_names = new ArrayList<>();
      for(DBClassColumns tmp : ObjectCols)
      {
         if(tmp.isKey())
            list_names.add(tmp.getName());
      }
      for(DBClassColumns tmp : ObjectCols)
      {
         if(!tmp.isKey())
            list_names.add(tmp.getName());
      }
      return TextUtils.join(", ", list_names);
   }

   public void setNomeTabella(String NomeTabella)
   {
      this.NomeTabella = NomeTabella;
   }

   public String getTooltipFields()
   {
      return TooltipFields;
   }

   public void setTooltipFields(String TooltipFields)
   {
      this.TooltipFields = TooltipFields;
   }

   public List<DBClassColumns> getObjectCols()
   {
      return ObjectCols;
   }

   /**
    * Returns the first column whose name equals colName, or null; GetCols does the same.
    */
   public DBClassColumns getSingleCol(String colName)
   {
      for(DBClassColumns tmp : ObjectCols)
      {
         if(tmp.getName().equals(colName))
         {
            return tmp;
         }
      }
      return null;
   }

   public void setObjectCols(List<DBClassColumns> objectCols)
   {
      ObjectCols = objectCols;
   }

   public void setObjectDocuments(List<DBClassDocuments> objectDocuments)
   {
      this.ObjectDocuments = objectDocuments;
   }

   public DBClassColumns GetCols(String colName)
   {
      for(DBClassColumns tmp : ObjectCols)
      {
         if(tmp.getName().equals(colName))
         {
            return tmp;
         }
      }
      return null;
   }

   public String getGeoRef()
   {
      return geoRef;
   }

   /**
    * With allGroup true, every column's group is listed in column order, repeats included.
    * Otherwise only exportable columns count, and a group is skipped when a collected group
    * contains it as a substring. For example, groups Main, Main, Extra give [Main, Extra], and Gen
    * coming after General is dropped.
    */
   public List<String> getGroups(boolean allGroup)
   {
      List<String> groups = new ArrayList<>();
      for(DBClassColumns col : ObjectCols)
      {
         if(allGroup)
            groups.add(col.getGroupName());
         else
         {
            if(!col.isExportable())
               continue;
            if(groups.size() == 0)
            {
               groups.add(col.getGroupName());
               continue;
            }
            boolean add = true;
            for(String group : groups)
            {
               if(group.contains(col.getGroupName()))
                  add = false;
            }
            if(add)
            {
               groups.add(col.getGroupName());
            }
         }
      }
      return groups;
   }

   /**
    * currentGroup is compared with String.equals, so a non-String argument never matches. Columns
    * that are not exportable, or are of Document type, are left out.
    */
   public List<DBClassColumns> getVisibleElementsByGroup(Object currentGroup)
   {
      List<DBClassColumns> colsList = new ArrayList<>();
      for(DBClassColumns col : ObjectCols)
      {
         if(!col.getGroupName().equals(currentGroup))
            continue;
         if(!col.isExportable())
            continue;
         if(col.getDataType() == ColumnsTypes.Document)
            continue;
         colsList.add(col);
      }
      return colsList;
   }

   /**
    * Returns the first key column, or the first column when none is a key. An empty column list
    * throws IndexOutOfBoundsException.
    */
   public DBClassColumns getIdColsName()
   {
      for(DBClassColumns col : ObjectCols)
      {
         if(col.isKey())
         {
            return col;
         }
      }
      return ObjectCols.get(0);
   }

   /**
    * Maps each column name to its init value, or to null when that value is null or empty. A
    * repeated name keeps the later column's entry.
    */
   public HashMap<String, Object> getEmptyCols()
   {
      final HashMap<String, Object> retMap = new HashMap<>();
      for(DBClassColumns col : ObjectCols)
      {
         String initValue = col.getInitValue();
         if(initValue != null && initValue.length() > 0)
            retMap.put(col.getName(), initValue);
         else
            retMap.put(col.getName(), null);
      }
      return retMap;
   }

   /**
    * Copies refJson's value for each column name. A missing key maps to null, while a JSON null
    * arrives as JSONObject.NULL.
    */
   public HashMap<String, Object> getRefValueCols(JSONObject refJson)
   {
      final HashMap<String, Object> retMap = new HashMap<>();
      for(DBClassColumns col : ObjectCols)
      {
         final String name = col.getName();
         try
         {
            Object colVal = refJson.get(name);
            retMap.put(col.getName(), colVal);
         }
         catch(JSONException e)
         {
            retMap.put(col.getName(), null);
         }
      }
      return retMap;
   }

   /**
    * Decided by column data types alone, not by the geoRef field.
    */
   public boolean isGeoRefClass()
   {
      for(DBClassColumns col : ObjectCols)
      {
         if(col.getDataType() == ColumnsTypes.SqlGeometry)
         {
            return true;
         }
      }
      return false;
   }

   public List<DBClassDocuments> getObjectDocuments()
   {
      return ObjectDocuments;
   }

   /**
    * Returns a new list of the documents whose RecordKey equals recordKey. ObjectDocuments must
    * already be set.
    */
   public List<DBClassDocuments> getObjectDocuments(String recordKey)
   {
      List<DBClassDocuments> mList = new ArrayList<>();
      for(DBClassDocuments doc : ObjectDocuments)
      {
         if(doc.getRecordKey().equals(recordKey))
         {
            mList.add(doc);
         }
      }
      return mList;
   }

   public void setObjectFilters(List<DBClassFilters> objectFilters)
   {
      ObjectFilters = objectFilters;
   }

   public List<DBClassFilters> getObjectFilters()
   {
      return ObjectFilters;
   }

   public void setDocumentsTypes(List<DBDocumentTypes> documentsTypes)
   {
      this.documentsTypes = documentsTypes;
   }

   public void setDocumentsCategories(List<DBDocumentCategories> documentsCategories)
   {
      this.documentsCategories = documentsCategories;
   }

   public List<DBDocumentCategories> getDocumentsCategories()
   {
      return documentsCategories;
   }

   public List<DBDocumentTypes> getDocumentsTypes()
   {
      return documentsTypes;
   }

   /**
    * Each attachment becomes a document keyed by thisElem's id and is appended to ObjectDocuments,
    * which must be a modifiable list. The new documents get random ids from the DBClassDocuments
    * constructor.
    */
   public void addNewAttach(List<Attachment> attachments, DBClassElement thisElem)
   {
      for(Attachment attachment : attachments)
      {
         final DBClassDocuments newDoc = new DBClassDocuments(thisElem.getId(), attachment.getAttachTypeId().intValue(), attachment.getFileName(), attachment.getCategories(), attachment.getNote(), attachment.getFullPath(), attachment.isFull());
         ObjectDocuments.add(newDoc);
      }
   }

   public void setRefCustomId(int refCustomId)
   {
      this.refCustomId = refCustomId;
   }

   public int getRefCustomId()
   {
      return refCustomId;
   }

   /**
    * Parses one column from customColumn and appends it; a null parse result adds nothing.
    * ObjectCols must be modifiable.
    */
   public void addCustomColumns(String customColumn)
   {
      DBClassColumns newCol = jsonUtils.getDBClassColumnFromJSONArray(customColumn);
      if(newCol != null)
         ObjectCols.add(newCol);
   }

   /**
    * Like addCustomColumns, but inserts at insertionIdx. The index must lie between 0 and the list
    * size, or List.add throws IndexOutOfBoundsException.
    */
   public void addCustomColumnsAtIdx(String customColumn, int insertionIdx)
   {
      DBClassColumns newCol = jsonUtils.getDBClassColumnFromJSONArray(customColumn);
      if(newCol != null)
         ObjectCols.add(insertionIdx, newCol);
   }

   public boolean isCustomizationOn()
   {
      return customizationOn;
   }

   public void setCustomizationOn(boolean customizationOn)
   {
      this.customizationOn = customizationOn;
   }
}
