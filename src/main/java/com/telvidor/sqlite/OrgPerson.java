/*
 * Holds one person's directory record as a row of the OrgPerson table, keyed by UserID. A record
 * starts either empty, to be filled through the setters, or from a JSON object whose camelCase
 * keys map one to one onto the fields. Each field holds text such as the person's name, position,
 * department, company, phone numbers or photo path.
 */
package com.telvidor.sqlite;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import org.json.JSONObject;

@Entity
public class OrgPerson {
    /**
     * UserID is the primary key and cannot be NULL in the table, so an OrgPerson whose UserID is
     * still null cannot be inserted.
     */
    @NonNull
    @PrimaryKey
    private String UserID;
    private String UserCode;
    private String DisplayName;
    private String JobPositionName;
    private String JobTitleName;
    private String JobLevelName;
    private String DeptName;
    private String CompanyName;
    private String PhoneNumber;
    /**
     * OrgPersonDao.searchnumber compares PhoneNumberSearch and MobileSearch by exact equality.
     * They must hold the number in the same form the lookup receives.
     */
    private String PhoneNumberSearch;
    private String Mobile;
    private String MobileSearch;
    private String ChargeBusiness;
    private String PhotoPath;

    /**
     * Leaves every field null, including UserID, until the setters fill them.
     */
    public OrgPerson() {
    }

    /**
     * A field whose key is absent reads as "". If userID is absent, getString throws, the catch
     * ends the constructor, and the non-null key and every other field stay null.
     */
    public OrgPerson(JSONObject jsonObject) {
        try {
            // A numeric userID such as 123 is stored as the text "123", because getString coerces
            // non-string values.
            this.UserID = jsonObject.getString("userID");
            // Keys are matched case-sensitively, so a JSON key spelled "UserCode" would not fill
            // this field and would leave it as the empty string.
            this.UserCode = jsonObject.optString("userCode");
            this.DisplayName = jsonObject.optString("displayName");
            this.JobPositionName = jsonObject.optString("jobPositionName");
            this.JobTitleName = jsonObject.optString("jobTitleName");
            this.JobLevelName = jsonObject.optString("jobLevelName");
            this.DeptName = jsonObject.optString("deptName");
            this.CompanyName = jsonObject.optString("companyName");
            this.PhoneNumber = jsonObject.optString("phoneNumber");
            this.Mobile = jsonObject.optString("mobile");
            this.PhoneNumberSearch = jsonObject.optString("phoneNumberSearch");
            this.MobileSearch = jsonObject.optString("mobileSearch");
            this.ChargeBusiness = jsonObject.optString("chargeBusiness");
            this.PhotoPath = jsonObject.optString("photoPath");
        } catch (Exception e) {
        }
    }

    @NonNull
    public String getUserID() {
        return UserID;
    }

    /**
     * The setter stores whatever it receives. The NOT NULL rule on the column only applies when
     * the row is written.
     */
    public void setUserID(@NonNull String userID) {
        UserID = userID;
    }

    public String getUserCode() {
        return UserCode;
    }

    public void setUserCode(String userCode) {
        UserCode = userCode;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public void setDisplayName(String displayName) {
        DisplayName = displayName;
    }

    public String getJobPositionName() {
        return JobPositionName;
    }

    public void setJobPositionName(String jobPositionName) {
        JobPositionName = jobPositionName;
    }

    public String getJobTitleName() {
        return JobTitleName;
    }

    public void setJobTitleName(String jobTitleName) {
        JobTitleName = jobTitleName;
    }

    public String getJobLevelName() {
        return JobLevelName;
    }

    public void setJobLevelName(String jobLevelName) {
        JobLevelName = jobLevelName;
    }

    public String getDeptName() {
        return DeptName;
    }

    public void setDeptName(String deptName) {
        DeptName = deptName;
    }

    public String getCompanyName() {
        return CompanyName;
    }

    public void setCompanyName(String companyName) {
        CompanyName = companyName;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public String getPhoneNumberSearch() {
        return PhoneNumberSearch;
    }

    public void setPhoneNumberSearch(String phoneNumberSearch) {
        PhoneNumberSearch = phoneNumberSearch;
    }

    public String getMobile() {
        return Mobile;
    }

    public void setMobile(String mobile) {
        Mobile = mobile;
    }

    public String getMobileSearch() {
        return MobileSearch;
    }

    public void setMobileSearch(String mobileSearch) {
        MobileSearch = mobileSearch;
    }

    public String getChargeBusiness() {
        return ChargeBusiness;
    }

    public void setChargeBusiness(String chargeBusiness) {
        ChargeBusiness = chargeBusiness;
    }

    public String getPhotoPath() {
        return PhotoPath;
    }

    public void setPhotoPath(String photoPath) {
        PhotoPath = photoPath;
    }
}
