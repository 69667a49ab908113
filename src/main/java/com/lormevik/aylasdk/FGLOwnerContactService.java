/*
 * Resolves the user's owner contact by chaining asynchronous session-manager calls. It fetches the
 * application-settings datum, reads the owner-contact id from its JSON value, and looks that id up
 * among the user's contacts. If the datum returns a 404, or no contact has that id, it builds a
 * new contact from the user profile, creates it, and writes its id back to the datum. Each step
 * starts the next from its success callback. Each path ends by calling either the success listener
 * with the contact or the error listener, and mApplicationSettings decides whether the datum is
 * created or updated.
 */
package com.lormevik.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaContact;
import com.aylanetworks.aylasdk.AylaDatum;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaServiceApp;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.AylaUser;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.ServerError;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FGLOwnerContactService {
    private final static String TAG = "FGLOwnerContactService";

    /**
     * Profile whose first name, last name, country and email are copied into a newly created owner
     * contact.
     */
    private AylaUser mUserProfile;
    private FGLStore.OwnerContactSuccessListener mSuccessListener;
    private FGLStore.StoreErrorListener mErrorListener;

    /**
     * Contact reported to the success listener. It is set either by the id lookup or by creation,
     * and its id is what gets written into the datum.
     */
    private AylaContact mOwnerContact;
    /**
     * Stays null unless a fetched datum parsed successfully. When it is null, the final datum
     * write is a create rather than an update.
     */
    private ApplicationSettings mApplicationSettings;

    private String mDatumName;

    /**
     * Models the datum's JSON value: an object holding a "device-notifications" array and an
     * integer "owner-contact-id".
     */
    private static class ApplicationSettings {
        private static final String DATUM_KEY_NOTIFICATIONS = "device-notifications";
        private static final String DATUM_KEY_OWNER_ID = "owner-contact-id";

        private Integer mOwnerContactId;

        public ApplicationSettings(){
        }

        public Integer getOwnerContactId(){
            return this.mOwnerContactId;
        }

        /**
         * Parses the datum value as JSON and reads the id as an int, for example
         * {"owner-contact-id":42} gives 42. Returns false when the value is not a JSON object or
         * the key is missing or not numeric.
         */
        public boolean setFromDatum(AylaDatum datum){
            boolean succeeded;
            String value = datum.getValue();

            try {
                JSONObject obj = new JSONObject(value);
                this.mOwnerContactId = obj.getInt(DATUM_KEY_OWNER_ID);
                succeeded = true;
            } catch (JSONException e) {
                e.printStackTrace();
                succeeded = false;
            }

            return succeeded;
        }

        /**
         * Stores the given id and serializes it next to an empty notifications array, so the value
         * written never carries notification types. Returns null only if putting into the JSON
         * object throws.
         */
        public AylaDatum buildDatum(Integer ownerContactId){
            this.mOwnerContactId = ownerContactId;

            Set<AylaServiceApp.NotificationType> setNoti = new HashSet<>();
            JSONArray array = new JSONArray(setNoti);
            JSONObject obj = new JSONObject();
            try {
                obj.put(DATUM_KEY_NOTIFICATIONS, array);
                obj.put(DATUM_KEY_OWNER_ID, this.mOwnerContactId);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return new AylaDatum(AylaNetworkWrapper.getApplicationSettingDatumName(), obj.toString());
        }
    }

    public FGLOwnerContactService(AylaUser userProfile, FGLStore.OwnerContactSuccessListener successListener, FGLStore.StoreErrorListener errorListener){
        this.mUserProfile = userProfile;
        this.mSuccessListener = successListener;
        this.mErrorListener = errorListener;

        mDatumName = AylaNetworkWrapper.getApplicationSettingDatumName();
    }

    /*
    * Fetches the application settings datum and the owner contact it refers to.
    * If the datum is missing (404) or the contact is not found, a new owner contact
    * is created from the user profile and the datum is created or updated with its id.
    * */
    public void fetchOrCreate() {
        fetchOrCreateApplicationSettingDatum();
    }

    private void fetchOrCreateApplicationSettingDatum() {
        AylaSessionManager sessionManager = AylaNetworkWrapper.getSessionManager();

        sessionManager.fetchAylaDatum(mDatumName, new Response.Listener<AylaDatum>() {
            @Override
            public void onResponse(AylaDatum datum) {
                // Parses into a temporary instance so that mApplicationSettings stays null when
                // the datum value cannot be parsed.
                ApplicationSettings tmp = new ApplicationSettings();
                if(tmp.setFromDatum(datum)){
                    mApplicationSettings = tmp;
                    fetchOrCreateOwnerContact();
                }else{
                    AylaError error = new com.aylanetworks.aylasdk.error.InternalError("Cannot create ApplicationSettings.");
                    mErrorListener.onErrorResponse(error);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                AylaLog.e(TAG, error.getMessage());

                // Only a 404, taken as the datum not existing yet, leads to creation. Because
                // mApplicationSettings is still null on this path, the datum will later be created
                // rather than updated.
                if(error instanceof ServerError && ((ServerError) error).getServerResponseCode() == 404){
                    createOwnerContact();
                }else{
                    mErrorListener.onErrorResponse(error);
                }
            }
        });
    }

    private void fetchOrCreateOwnerContact(){
        AylaSessionManager sessionManager = AylaNetworkWrapper.getSessionManager();

        sessionManager.fetchContacts(new Response.Listener<AylaContact[]>() {
            @Override
            public void onResponse(AylaContact[] aylaContacts) {
                // find owner-contact and return success.
                for(AylaContact contact : aylaContacts){
                    // Compares ids with equals, so a contact id of 42 matches a stored id of 42.
                    // If nothing matches, including an empty contact list, the loop falls through
                    // to creation, and the datum is then updated because it was parsed.
                    if(contact.getId().equals(mApplicationSettings.getOwnerContactId())){
                        mOwnerContact = contact;
                        mSuccessListener.onResponse(mOwnerContact);
                        return;
                    }
                }

                createOwnerContact();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                AylaLog.e(TAG, error.getMessage());

                mErrorListener.onErrorResponse(error);
            }
        });
    }

    private void createOwnerContact(){
        AylaContact ownerContact = new AylaContact();

        // creates owner-contact from the user profile.
        ownerContact = setupContactFromUser(ownerContact);

        AylaSessionManager sessionManager = AylaNetworkWrapper.getSessionManager();

        sessionManager.createContact(ownerContact, new Response.Listener<AylaContact>() {
            @Override
            public void onResponse(AylaContact contact) {
                // Stored before the datum write because the write's success callback reports this
                // field, not its own argument.
                mOwnerContact = contact;
                createOrUpdateApplicationSettingDatum();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                AylaLog.e(TAG, error.getMessage());

                mErrorListener.onErrorResponse(error);
            }
        });
    }

    private void createOrUpdateApplicationSettingDatum(){
        Response.Listener<AylaDatum> success = new Response.Listener<AylaDatum>() {
            @Override
            public void onResponse(AylaDatum datum) {
                mSuccessListener.onResponse(mOwnerContact);
            }
        };
        ErrorListener failed = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                AylaLog.e(TAG, error.getMessage());

                mErrorListener.onErrorResponse(error);
            }
        };

        // Uses a fresh instance so mApplicationSettings keeps signalling whether the datum already
        // existed.
        ApplicationSettings settings = new ApplicationSettings();
        AylaDatum datum = settings.buildDatum(this.mOwnerContact.getId());

        // should not happen unless JSONException.
        if(datum == null){
            AylaError error = new com.aylanetworks.aylasdk.error.InternalError("Cannot build ApplicationSetting's datum.");
            this.mErrorListener.onErrorResponse(error);
            return;
        }

        AylaSessionManager sessionManager = AylaNetworkWrapper.getSessionManager();
        // A non-null value means the datum was fetched earlier, so it already exists on the server
        // and can be updated in place.
        if(this.mApplicationSettings == null){
            sessionManager.createDatum(datum.getKey(), datum.getValue(), success, failed);
        }else{
            sessionManager.updateDatum(datum.getKey(), datum.getValue(), success, failed);
        }
    }

    /**
     * Fills the given contact in place and returns it. The display name is first name, a space,
     * then last name, so "X" and "Y" give "X Y"; a null part is concatenated as the text "null".
     */
    private AylaContact setupContactFromUser(AylaContact contact){
        contact.setFirstname(this.mUserProfile.getFirstname());
        contact.setLastname(this.mUserProfile.getLastname());
        contact.setDisplayName(mUserProfile.getFirstname() + " " + mUserProfile.getLastname());
        contact.setCountry(this.mUserProfile.getCountry());
        contact.setEmail(this.mUserProfile.getEmail());

        return contact;
    }



}
