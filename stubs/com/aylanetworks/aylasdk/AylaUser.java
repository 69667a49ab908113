// Stand-in for the Ayla Android SDK: the signed-in account's user profile.
package com.aylanetworks.aylasdk;

public class AylaUser {
    private final String mFirstname;
    private final String mLastname;
    private final String mCountry;
    private final String mEmail;

    AylaUser(String firstname, String lastname, String country, String email) {
        mFirstname = firstname;
        mLastname = lastname;
        mCountry = country;
        mEmail = email;
    }

    public String getFirstname() {
        return mFirstname;
    }

    public String getLastname() {
        return mLastname;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getEmail() {
        return mEmail;
    }
}
