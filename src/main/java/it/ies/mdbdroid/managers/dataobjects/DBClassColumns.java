/*
 * Holds the metadata of one column of a database class: type, default and initial values,
 * grouping, key and visibility flags. The JSON constructor copies each name in knowMembers into
 * the field of exactly the same name by reflection. So a key that is missing, or holds a value of
 * the wrong type, leaves that field at its default. isExportable and isReadOnly combine several
 * flags rather than returning one field.
 */
package it.ies.mdbdroid.managers.dataobjects;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DBClassColumns
{
   private static final String TAG = "DB_CLASS_COLUMNS";
   /**
    * Every entry must match a declared field name exactly. A name with no such field is skipped
    * after a NoSuchFieldException stack trace.
    */
   private static final List<String> knowMembers = Arrays.asList("DataType", "DefaultValue", "DefaultValueQuery", "DefaultValueQueryOrder", "InitValueQuery", "Description", "Exportable", "Form", "GroupName", "IsKey", "Label", "Length", "Name", "OutputFormat", "ReadOnly", "Required", "Stored", "Visible", "VisualizationType");
   private int DataType;
   /**
    * Starts as an empty string, so the equals and contains checks on it in DBClass and isReadOnly
    * do not meet null unless setDefaultValue(null) is called.
    */
   private String DefaultValue = "";
   private String DefaultValueQuery;
   private String InitValueQuery;
   private String DefaultValueQueryOrder;
   private String Description;
   private boolean Exportable;
   private String Form;
   private String GroupName;
   private boolean IsKey;
   private String Label;
   private int Length;
   private String Name;
   private String OutputFormat;
   private boolean ReadOnly;
   private boolean Required;
   private boolean Stored;
   private boolean Visible;
   private int VisualizationType;
   /**
    * Not listed in knowMembers, so the JSON constructor never sets it; only setInitValue does.
    */
   private String initValue;

   public DBClassColumns() {}

   public DBClassColumns(JSONObject jsonObject)
   {
      for(String member : knowMembers)
      {
         try
         {
            // A JSON string where an int field is expected, such as "DataType": "1", raises
            // IllegalArgumentException, and DataType then stays 0, which is ColumnsTypes.Char. A
            // JSON null likewise leaves the field unchanged.
            Object value = jsonObject.get(member);
            Field field = this.getClass().getDeclaredField(member);
            field.set(this, value);
         }
         catch(JSONException | IllegalAccessException | NoSuchFieldException | IllegalArgumentException e)
         {
            e.printStackTrace();
         }
      }
   }

   public int getDataType()
   {
      return DataType;
   }

   public void setDataType(int dataType)
   {
      DataType = dataType;
   }

   public String getDefaultValue()
   {
      return DefaultValue;
   }

   public void setDefaultValue(String defaultValue)
   {
      DefaultValue = defaultValue;
   }

   public String getDefaultValueQuery()
   {
      return DefaultValueQuery;
   }

   public String getDefaultValueQueryOrder()
   {
      return DefaultValueQueryOrder;
   }

   public void setDefaultValueQuery(String defaultValueQuery)
   {
      DefaultValueQuery = defaultValueQuery;
   }

   public String getDescription()
   {
      return Description;
   }

   public void setDescription(String description)
   {
      Description = description;
   }

   /**
    * True only when both Exportable and Visible are set. A visible but non-exportable column, or
    * an exportable hidden one, is left out of DBClass.getGroups(false) and
    * getVisibleElementsByGroup.
    */
   public boolean isExportable()
   {
      return this.Exportable && this.Visible;
   }

   public void setExportable(boolean exportable)
   {
      Exportable = exportable;
   }

   public String getForm()
   {
      return Form;
   }

   public void setForm(String form)
   {
      Form = form;
   }

   public String getGroupName()
   {
      return GroupName;
   }

   public void setGroupName(String groupName)
   {
      GroupName = groupName;
   }

   public boolean isKey()
   {
      return IsKey;
   }

   public void setKey(boolean key)
   {
      IsKey = key;
   }

   public String getLabel()
   {
      return Label;
   }

   public void setLabel(String label)
   {
      Label = label;
   }

   public int getLength()
   {
      return Length;
   }

   public void setLength(int length)
   {
      Length = length;
   }

   public String getName()
   {
      return this.Name;
   }

   public void setName(String name)
   {
      Name = name;
   }

   public String getOutputFormat()
   {
      return OutputFormat;
   }

   public void setOutputFormat(String outputFormat)
   {
      OutputFormat = outputFormat;
   }

   /**
    * A column whose default value contains "<INC>" is read-only regardless of ReadOnly.
    */
   public boolean isReadOnly()
   {
      return ReadOnly || getDefaultValue().contains("<INC>");
   }

   public void setReadOnly(boolean readOnly)
   {
      ReadOnly = readOnly;
   }

   public boolean isRequired()
   {
      return Required;
   }

   public void setRequired(boolean required)
   {
      Required = required;
   }

   public boolean isStored()
   {
      return Stored;
   }

   public void setStored(boolean stored)
   {
      Stored = stored;
   }

   public boolean isVisible()
   {
      return Visible;
   }

   public void setVisible(boolean visible)
   {
      Visible = visible;
   }

   public int getVisualizationType()
   {
      return VisualizationType;
   }

   public void setVisualizationType(int visualizationType)
   {
      VisualizationType = visualizationType;
   }

   public String getInitValueQuery()
   {
      return InitValueQuery;
   }

   public void setInitValueQuery(String initValueQuery)
   {
      InitValueQuery = initValueQuery;
   }

   public String getInitValue()
   {
      return initValue;
   }

   public void setInitValue(String initValue)
   {
      this.initValue = initValue;
   }
}
