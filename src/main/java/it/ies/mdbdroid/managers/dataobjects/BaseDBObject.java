/*
 * Holds two raw JSON payloads for data objects, a columns array and the full object, with plain
 * accessors; DBClass fills fullJSON from its constructor.
 */
package it.ies.mdbdroid.managers.dataobjects;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseDBObject
{
   protected JSONArray columnsJSON;
   protected JSONObject fullJSON;

   public JSONArray getColumnsJSON()
   {
      return columnsJSON;
   }

   public void setColumnsJSON(JSONArray columnsJSON)
   {
      this.columnsJSON = columnsJSON;
   }

   public JSONObject getFullJSON()
   {
      return fullJSON;
   }

   public void setFullJSON(JSONObject fullJSON)
   {
      this.fullJSON = fullJSON;
   }
}
