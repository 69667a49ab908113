// Stand-in for the Ayla Android SDK: a contact of the account, who may get notifications.
package com.aylanetworks.aylasdk;

public class AylaContact {
    Integer mId;
    private String mFirstname;
    private String mLastname;
    private String mDisplayName;
    private String mCountry;
    private String mEmail;
    private Boolean mWantsEmailNotification = false;
    private Boolean mWantsSmsNotification = false;

    AylaContact copy() {
        AylaContact contact = new AylaContact();
        contact.mId = mId;
        contact.mFirstname = mFirstname;
        contact.mLastname = mLastname;
        contact.mDisplayName = mDisplayName;
        contact.mCountry = mCountry;
        contact.mEmail = mEmail;
        contact.mWantsEmailNotification = mWantsEmailNotification;
        contact.mWantsSmsNotification = mWantsSmsNotification;
        return contact;
    }

    public Integer getId() {
        return mId;
    }

    public String getFirstname() {
        return mFirstname;
    }

    public void setFirstname(String firstname) {
        mFirstname = firstname;
    }

    public void setLastname(String lastname) {
        mLastname = lastname;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public Boolean getWantsEmailNotification() {
        return mWantsEmailNotification;
    }

    public void setWantsEmailNotification(Boolean wantsEmailNotification) {
        mWantsEmailNotification = wantsEmailNotification;
    }

    public Boolean getWantsSmsNotification() {
        return mWantsSmsNotification;
    }
}
