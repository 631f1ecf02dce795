/*
 * Wraps a CustomMessage that Gson reads from the "data" key of the JSON; the field is null when
 * that key is missing.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageDto {
    @SerializedName("data")
    @Expose
    private CustomMessage data;

    public CustomMessage getData() {
        return data;
    }

    public void setData(CustomMessage data) {
        this.data = data;
    }
}
