/*
 * Holds one user profile's text fields, coordinates and two int auth flags. It implements
 * Parcelable so it can travel in a Bundle or a SavedStateHandle. The Parcel constructor must read
 * the fields in exactly the order writeToParcel writes them: ten strings, two doubles, two
 * strings, two ints. Changing one side without the other shifts every later field. The username
 * has no setter, so it is fixed at construction.
 */
package com.galtatia.acservice;

import android.os.Parcel;
import android.os.Parcelable;

public class EditProfile implements Parcelable {
    /**
     * Strings are stored as given, including null; Parcel's writeString and readString carry null
     * through.
     */
    private String mUsername, mFirstname, mLastname, mOfficename, mCountry, mProvince, mDistrict, mSubdistrict, mAddress, mZip, mPhonenumber, mEmail;
    private double mLatitude,mLongitude;
    /**
     * Kept as ints exactly as supplied; this class gives no meaning to particular values.
     */
    private int isMobileAuth,isEmailAuth;
    /**
     * Positional arguments, most of them Strings, so a swapped order compiles but silently stores
     * fields in the wrong place. Note that latitude and longitude sit between zip and phoneNumber.
     */
    public EditProfile(String username, String firstName, String lastName, String officeName,
                       String country, String province, String district, String subDistrict, String address,
                       String zip, double latitude, double longitude, String phoneNumber, String email,
                       int isMobileAuth, int isEmailAuth){
        mUsername = username;
        mFirstname = firstName;
        mLastname  = lastName;
        mOfficename = officeName;
        mCountry = country;
        mProvince = province;
        mDistrict = district;
        mSubdistrict  = subDistrict;
        mAddress = address;
        mZip = zip;
        mLatitude = latitude;
        mLongitude = longitude;
        mPhonenumber = phoneNumber;
        mEmail = email;
        this.isMobileAuth = isMobileAuth;
        this.isEmailAuth = isEmailAuth;

    }

    /**
     * Reads in writeToParcel's order. A new field must be added at the same position in both
     * methods, or every later value is read from the wrong slot.
     */
    protected EditProfile(Parcel in) {
        mUsername = in.readString();
        mFirstname = in.readString();
        mLastname = in.readString();
        mOfficename = in.readString();
        mCountry = in.readString();
        mProvince = in.readString();
        mDistrict = in.readString();
        mSubdistrict = in.readString();
        mAddress = in.readString();
        mZip = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mPhonenumber = in.readString();
        mEmail = in.readString();
        isMobileAuth = in.readInt();
        isEmailAuth = in.readInt();
    }

    /**
     * Parcelable needs this static field to rebuild instances; createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final Creator<EditProfile> CREATOR = new Creator<EditProfile>() {
        @Override
        public EditProfile createFromParcel(Parcel in) {
            return new EditProfile(in);
        }

        @Override
        public EditProfile[] newArray(int size) {
            return new EditProfile[size];
        }
    };

    public String getUsername(){
        return mUsername;
    }

    public String getFirstname() {
        return mFirstname;
    }

    public String getLastname() {
        return mLastname;
    }

    public String getOfficename() {
        return mOfficename;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getProvince() {
        return mProvince;
    }

    public String getDistrict() {
        return mDistrict;
    }

    public String getSubdistrict() {
        return mSubdistrict;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getZip() {
        return mZip;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getPhonenumber() {
        return mPhonenumber;
    }

    public String getEmail() {
        return mEmail;
    }

    /**
     * Returns the raw int flag, not a boolean, despite the "is" prefix.
     */
    public int isMobileAuth() {
        return isMobileAuth;
    }

    public int isEmailAuth() {
        return isEmailAuth;
    }

    public void setFirstname(String firstname) {
        mFirstname = firstname;
    }

    public void setLastname(String lastname) {
        mLastname = lastname;
    }

    public void setOfficename(String officename) {
        mOfficename = officename;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public void setProvince(String province) {
        mProvince = province;
    }

    public void setDistrict(String district) {
        mDistrict = district;
    }

    public void setSubdistrict(String subdistrict) {
        mSubdistrict = subdistrict;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public void setZip(String zip) {
        mZip = zip;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public void setPhonenumber(String phonenumber) {
        mPhonenumber = phonenumber;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setIsMobileAuth(int mobileAuth) {
        isMobileAuth = mobileAuth;
    }

    public void setIsEmailAuth(int emailAuth) {
        isEmailAuth = emailAuth;
    }

    /**
     * Returns 0 because none of the fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mUsername);
        parcel.writeString(mFirstname);
        parcel.writeString(mLastname);
        parcel.writeString(mOfficename);
        parcel.writeString(mCountry);
        parcel.writeString(mProvince);
        parcel.writeString(mDistrict);
        parcel.writeString(mSubdistrict);
        parcel.writeString(mAddress);
        parcel.writeString(mZip);
        parcel.writeDouble(mLatitude);
        parcel.writeDouble(mLongitude);
        parcel.writeString(mPhonenumber);
        parcel.writeString(mEmail);
        parcel.writeInt(isMobileAuth);
        parcel.writeInt(isEmailAuth);
    }
}
