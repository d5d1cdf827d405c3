/*
 * Describes one document attached to a record identified by RecordKey. Server documents are parsed
 * from JSON with isNew false. Locally added attachments get a random Id, a full file path and
 * isNew true. No setters exist, so values are fixed after construction.
 */
package it.ies.mdbdroid.managers.dataobjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBClassDocuments
{
   private static final String TAG = "DB_CLASS_DOCUMENTS";
   private static final List<String> knowMembers = Arrays.asList("DataType", "RecordKey", "Id", "TypeID", "FileName", "Categories", "Notes");
   /**
    * True from the no-argument and attachment constructors, false from the JSON one.
    */
   private final boolean isNew;
   private String RecordKey;
   private int Id;
   private int TypeID;
   private String FileName;
   private List<Integer> Categories;
   private String Notes;
   /**
    * Set only by the attachment constructor; null for documents parsed from JSON.
    */
   private String fullPath;

   public DBClassDocuments()
   {
      isNew = true;
   }

   public DBClassDocuments(String rKey, int idType, String fileName, List<Integer> categories, String note, String fullPath, boolean isNew)
   {
      // Id is drawn from 0 to 999 inclusive.
      int id = new Random().nextInt(1000);
      this.RecordKey = rKey;
      this.Id = id;
      this.TypeID = idType;
      this.FileName = fileName;
      this.Categories = categories;
      this.Notes = note;
      this.isNew = true;
      this.fullPath = fullPath;
   }

   @SuppressWarnings("BooleanVariableAlwaysNegated")
   public DBClassDocuments(JSONObject jsonObject)
   {
      this.isNew = false;
      // Keys are read in order, and the first missing one aborts the rest. For example, with no
      // "Notes" key, Notes and Categories stay null while the earlier fields are set.
      try
      {
         this.RecordKey = jsonObject.getString("RecordKey");
         this.Id = jsonObject.getInt("Id");
         this.TypeID = jsonObject.getInt("TypeID");
         this.FileName = jsonObject.getString("FileName");
         this.Notes = jsonObject.getString("Notes");
         JSONArray catArray = jsonObject.getJSONArray("Categories");
         Categories = new ArrayList<>();
         for(int i = 0; i < catArray.length(); i++)
         {
            Categories.add(catArray.getInt(i));
         }

      }
      catch(JSONException e)
      {
         e.printStackTrace();
      }
   }

   public String getRecordKey()
   {
      return RecordKey;
   }

   public int getId()
   {
      return this.Id;
   }

   public int getTypeID()
   {
      return TypeID;
   }

   public String getFileName()
   {
      return FileName;
   }

   public String getNotes()
   {
      return Notes;
   }

   public List<Integer> getCategories()
   {
      return Categories;
   }

   public String getFullPath()
   {
      return fullPath;
   }
}
