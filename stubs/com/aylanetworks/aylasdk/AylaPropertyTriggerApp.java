// Stand-in for the Ayla Android SDK: what a trigger sends when it fires; here, an e-mail.
package com.aylanetworks.aylasdk;

public class AylaPropertyTriggerApp {
    int mKey;
    private String mNickname;
    private String mEmailAddress;
    private Integer mContactId;
    private String mMessage;
    private String mUsername;
    private AylaEmailTemplate mEmailTemplate;

    AylaPropertyTriggerApp copy() {
        AylaPropertyTriggerApp app = new AylaPropertyTriggerApp();
        app.mKey = mKey;
        app.mNickname = mNickname;
        app.mEmailAddress = mEmailAddress;
        app.mContactId = mContactId;
        app.mMessage = mMessage;
        app.mUsername = mUsername;
        app.mEmailTemplate = mEmailTemplate;
        return app;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        mEmailAddress = emailAddress;
    }

    public void setEmailTemplate(AylaEmailTemplate emailTemplate) {
        mEmailTemplate = emailTemplate;
    }

    /** Sends the e-mail of the template to the contact, with the message, greeting the user name. */
    public void configureAsEmail(AylaContact contact, String message, String username, AylaEmailTemplate template) {
        mContactId = contact.getId();
        mEmailAddress = contact.getEmail();
        mMessage = message;
        mUsername = username;
        mEmailTemplate = template;
    }
}
