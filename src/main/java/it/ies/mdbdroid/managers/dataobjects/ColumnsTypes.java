/*
 * Integer codes for column data types, matched against DBClassColumns DataType; -1 marks an
 * unrecognized type, and DBClass uses Document and SqlGeometry to filter and detect columns.
 */
package it.ies.mdbdroid.managers.dataobjects;

@SuppressWarnings("WeakerAccess")
public class ColumnsTypes
{
   public static final int Unrecognized = -1;
   public static final int Char = 0;
   public static final int Int = 1;
   public static final int Float = 2;
   public static final int Memo = 3;
   public static final int DateTime = 4;
   public static final int Date = 5;
   public static final int Time = 6;
   public static final int Document = 7;
   public static final int SqlGeometry = 8;
   public static final int Boolean = 9;
}
