/*
 * Gson model for the JSON keys GroupParam, Name and Table, keeping Table as a raw JsonElement.
 */
package com.quadefen.ximaindustryapp.models;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class ParamDescByMN {

    @SerializedName("GroupParam")
    public String GroupParam;

    @SerializedName("Name")
    public String Name;

    @SerializedName("Table")
    public JsonElement Table;

}
