// Stand-in for the Ayla Android SDK: the e-mail template a trigger app sends.
package com.aylanetworks.aylasdk;

public class AylaEmailTemplate {
    private String mEmailTemplateId;
    private String mEmailSubject;
    private String mEmailBodyHtml;

    public void setEmailTemplateId(String emailTemplateId) {
        mEmailTemplateId = emailTemplateId;
    }

    public void setEmailSubject(String emailSubject) {
        mEmailSubject = emailSubject;
    }

    public void setEmailBodyHtml(String emailBodyHtml) {
        mEmailBodyHtml = emailBodyHtml;
    }
}
