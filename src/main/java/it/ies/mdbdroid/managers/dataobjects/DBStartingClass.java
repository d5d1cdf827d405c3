/*
 * Describes a table to start from: its name, an optional filter and the names of its key fields.
 * The fields are public so that Gson can fill them directly when it parses a JSON array of such
 * entries.
 */
package it.ies.mdbdroid.managers.dataobjects;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DBStartingClass {
    public String TableName;
    public String Filter;
    public List<String> KeyFields;

    public DBStartingClass(){}

    public DBStartingClass(String tableName){
        this.TableName = tableName;
    }

    /**
     * Return a list of {@link DBStartingClass} from a JSON string
     * @param content
     * @return
     */
    public static List<DBStartingClass> createStartClassList(String content){
        // An anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds DBStartingClass objects rather than maps. Null content yields null instead of a
        // list.
        Type listType = new TypeToken<ArrayList<DBStartingClass>>(){}.getType();
        Gson gson = new Gson();
        return gson.fromJson(content, listType);
    }
}
