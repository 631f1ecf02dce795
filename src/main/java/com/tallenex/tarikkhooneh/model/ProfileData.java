/*
 * Carries the profile both ways through Gson: parsed from the server's JSON and serialized back
 * when the user edits it. Only some fields have setters, so an edit can change the names, phone
 * number, birth date, nickname and veryfiCode. Email, avatar, fino and phoneNumberIsActive keep
 * the values they were read with.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The user's profile, read from the server and sent back when edited. A String the server left
 * out stays null and phoneNumberIsActive false.
 */
public class ProfileData {
    @SerializedName("first_name")
    @Expose
    private String firstName;
    @SerializedName("last_name")
    @Expose
    private String lastName;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("phone_number")
    @Expose
    private String phoneNumber;
    /**
     * The birth date is a raw string, and nothing here checks its format.
     */
    @SerializedName("birth_date")
    @Expose
    private String birthDate;
    @SerializedName("phone_number_is_active")
    @Expose
    private boolean phoneNumberIsActive;
    @SerializedName("nick_name")
    @Expose
    private String nickName;
    @SerializedName("avatar")
    @Expose
    private String avatar;
    @SerializedName("fino")
    @Expose
    private String fino;
    /**
     * Serialized under verify_code. It has a setter but no getter, so it is only written into
     * outgoing JSON and never read back through this class.
     */
    @SerializedName("verify_code")
    @Expose
    private String veryfiCode;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public boolean isPhoneNumberIsActive() {
        return phoneNumberIsActive;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getFino() {
        return fino;
    }

    public void setVeryfiCode(String veryfiCode) {
        this.veryfiCode = veryfiCode;
    }
}
