/*
 * Gson target for a JSON object whose only mapped key is "rows", read into a list of HomeRow; a
 * missing key leaves it null.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HomeResult {
    @SerializedName("rows")
    @Expose
    private List<HomeRow> rows;

    public List<HomeRow> getRows() {
        return rows;
    }

    public void setRows(List<HomeRow> rows) {
        this.rows = rows;
    }
}
