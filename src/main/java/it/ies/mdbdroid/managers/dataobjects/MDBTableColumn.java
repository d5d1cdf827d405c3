/*
 * One column definition, made of a numeric data type code and a column name. Utils builds it from
 * server JSON, and the class is visible only inside this package.
 */
package it.ies.mdbdroid.managers.dataobjects;

class MDBTableColumn {
    private Integer DataType;
    private String Name;

    public MDBTableColumn(Integer DataType, String Name){
      this.DataType = DataType;
      this.Name = Name;
    }

    /**
     * Get dataType
     *
     * @return
     */
    public Integer getDataType() {
        return DataType;
    }

    /**
     * Get value name
     *
     * @return
     */
    public String getName() {
        return Name;
    }

}
