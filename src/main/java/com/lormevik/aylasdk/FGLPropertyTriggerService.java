/*
 * Keeps one email-notification trigger on a device property, with one email app on that trigger,
 * in line with an enabled flag. create() deletes every existing trigger one at a time and then
 * builds a new trigger and app. update() keeps the first trigger, deletes the rest and sets its
 * active flag. When enabling, update() also reconciles the trigger's apps the same way: it creates
 * one if none exist, otherwise keeps the first, deletes the others and rewrites it. Every server
 * call is asynchronous, so each step starts only from the previous step's success callback. The
 * first failure goes to the error listener and ends the chain, while finishing is reported through
 * the saved listener. Email apps are addressed to the owner contact held by FGLStore, which has to
 * be loaded beforehand.
 */
package com.lormevik.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaContact;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaEmailTemplate;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.AylaPropertyTrigger;
import com.aylanetworks.aylasdk.AylaPropertyTriggerApp;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

public class FGLPropertyTriggerService {
    private final static String TAG = "FGLPropertyTriggerService";

    /**
     * Called with no arguments once the whole create or update chain has finished.
     */
    public interface TriggerSavedListener {
        public void onResponse();
    }

    /**
     * Receives the SDK's AylaError from any failed step, passed on as an Exception.
     */
    public interface TriggerErrorListener {
        public void onErrorResponse(Exception ex);
    }

    /**
     * Template id, subject and HTML body, copied into a new email template every time an app is
     * configured.
     */
    private String mEmailTemplateId;
    private String mEmailSubject;
    private String mEmailBody;

    private TriggerSavedListener mListener;
    private TriggerErrorListener mErrorListener;

    private AylaDevice mDevice;
    private AylaProperty mProperty;

    public FGLPropertyTriggerService(AylaDevice device, AylaProperty property, String emailTemplateId, String emailSubject, String emailBody, TriggerSavedListener listener, TriggerErrorListener errorListener){
        this.mDevice = device;
        this.mProperty = property;
        this.mEmailTemplateId = emailTemplateId;
        this.mEmailSubject = emailSubject;
        this.mEmailBody = emailBody;

        this.mListener = listener;
        this.mErrorListener = errorListener;
    }

    /**
     * Any existing triggers are discarded before creation, and isEnabled becomes the new trigger's
     * active flag. For example, with three triggers it deletes indices 0, 1 and 2 in turn, then
     * creates one trigger.
     */
    public void create(final Boolean isEnabled) {
        mProperty.fetchTriggers(new Response.Listener<AylaPropertyTrigger[]>() {
            @Override
            public void onResponse(AylaPropertyTrigger[] triggers) {
                switch (triggers.length) {
                    case 0:
                        createTrigger(isEnabled);
                        break;
                    default:
                        deleteAllAndCreateTriggerFor(triggers, 0, isEnabled);
                        break;
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError aylaError) {
                mErrorListener.onErrorResponse(aylaError);
            }
        });
    }

    /**
     * Zero triggers leads to creation, and one trigger is updated in place. With more triggers,
     * indices 1 onward are deleted first and then triggers[0] is updated. For example, with three
     * triggers it deletes index 1, then index 2, then updates index 0.
     */
    public void update(final Boolean isEnabled){
        mProperty.fetchTriggers(new Response.Listener<AylaPropertyTrigger[]>() {
            @Override
            public void onResponse(AylaPropertyTrigger[] triggers) {
                switch (triggers.length) {
                    case 0:
                        createTrigger(isEnabled);
                        break;
                    case 1:
                        AylaPropertyTrigger trigger = triggers[0];
                        updateTriggerFor(trigger, isEnabled);
                        break;
                    default:
                        deleteUnnecessaryTriggersFor(triggers, 1, isEnabled);
                        break;
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError aylaError) {
                mErrorListener.onErrorResponse(aylaError);
            }
        });
    }

    /**
     * The trigger fires when the property value is at least 1 in an absolute comparison. Its
     * device nickname is "dn_" followed by the device serial number. The app is attached to the
     * trigger object returned by the server, not to this local one.
     */
    private void createTrigger(final Boolean isEnabled) {
        AylaPropertyTrigger trigger = new AylaPropertyTrigger();
        trigger.setBaseType(this.mProperty.getBaseType());
        trigger.setActive(isEnabled);
        trigger.setTriggerType("compare_absolute");
        trigger.setCompareType(">=");
        trigger.setValue("1");
        trigger.setDeviceNickname("dn_" + this.mDevice.getDsn());
        trigger.setPropertyNickname("FGLair_email_trigger");

        mProperty.createTrigger(trigger, new Response.Listener<AylaPropertyTrigger>() {
            @Override
            public void onResponse(AylaPropertyTrigger trigger) {
                createTriggerAppFor(trigger);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError aylaError) {
                mErrorListener.onErrorResponse(aylaError);
            }
        });
    }

    /**
     * Deletes triggers[index] and continues from the delete's success callback, so the deletes run
     * one after another. The caller must pass a non-empty array, which create() ensures by using
     * this only when the count is not zero.
     */
    private void deleteAllAndCreateTriggerFor(final AylaPropertyTrigger[] triggers, final int index, final Boolean isEnabled){
        AylaLog.d(TAG, "[deleteAllAndCreateTriggerFor] index: " + index);

        AylaPropertyTrigger trigger = triggers[index];

        mProperty.deleteTrigger(trigger, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
            @Override
            public void onResponse(AylaAPIRequest.EmptyResponse emptyResponse) {

                int nextIndex = index + 1;

                // For example, with two triggers, after deleting index 1 nextIndex is 2, which is
                // greater than 1, so the new trigger is created.
                if (nextIndex > triggers.length - 1) {
                    AylaLog.d(TAG, "[deleteAllAndCreateTriggerFor]Deleted all. next create.");
                    createTrigger(isEnabled);
                } else {
                    deleteAllAndCreateTriggerFor(triggers, nextIndex, isEnabled);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError aylaError) {
                mErrorListener.onErrorResponse(aylaError);
            }
        });
    }

    /**
     * Sets the active flag locally before sending it. Disabling reports success right away and
     * leaves the apps alone, while enabling goes on to reconcile the apps of the trigger the
     * server returned.
     */
    private void updateTriggerFor(final AylaPropertyTrigger trigger, final Boolean isEnabled) {
        trigger.setActive(isEnabled);

        mProperty.updateTrigger(trigger, new Response.Listener<AylaPropertyTrigger>() {
            @Override
            public void onResponse(AylaPropertyTrigger updatedTrigger) {
                if (!isEnabled) {
                    mListener.onResponse();
                } else {
                    fetchAndUpdateTriggerAppFor(updatedTrigger);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError aylaError) {
                mErrorListener.onErrorResponse(aylaError);
            }
        });
    }

    /**
     * Deletion starts at index 1, so triggers[0] is never deleted. It is the trigger that gets
     * updated once the index passes the last element.
     */
    private void deleteUnnecessaryTriggersFor(final AylaPropertyTrigger[] triggers, final int index, final Boolean isEnabled) {
        AylaLog.d(TAG, "[deleteUnnecessaryTriggersFor] index: " + index);

        if (index > triggers.length - 1) {
            AylaPropertyTrigger trigger = triggers[0];
            updateTriggerFor(trigger, isEnabled);
        } else {
            AylaPropertyTrigger trigger = triggers[index];

            mProperty.deleteTrigger(trigger, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                @Override
                public void onResponse(AylaAPIRequest.EmptyResponse unused) {
                    deleteUnnecessaryTriggersFor(triggers, index + 1, isEnabled);
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError aylaError) {
                    mErrorListener.onErrorResponse(aylaError);
                }
            });
        }
    }

    /**
     * Configures a new app through setupTriggerApp and attaches it. Success here completes the
     * chain.
     */
    private void createTriggerAppFor(AylaPropertyTrigger trigger) {
        AylaPropertyTriggerApp triggerApp = new AylaPropertyTriggerApp();
        triggerApp = this.setupTriggerApp(triggerApp);

        trigger.createApp(triggerApp, new Response.Listener<AylaPropertyTriggerApp>() {
            @Override
            public void onResponse(AylaPropertyTriggerApp createdTriggerApp) {
                mListener.onResponse();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError aylaError) {
                mErrorListener.onErrorResponse(aylaError);
            }
        });
    }

    /**
     * setupTriggerApp changes and returns the same object it is given, so the existing app keeps
     * its identity while its email settings are overwritten.
     */
    private void updateTriggerAppFor(final AylaPropertyTrigger trigger, final AylaPropertyTriggerApp triggerApp) {
        final AylaPropertyTriggerApp updatedTriggerApp = this.setupTriggerApp(triggerApp);

        trigger.updateApp(updatedTriggerApp, new Response.Listener<AylaPropertyTriggerApp>() {
            @Override
            public void onResponse(AylaPropertyTriggerApp updatedTriggerApp) {
                mListener.onResponse();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError aylaError) {
                mErrorListener.onErrorResponse(aylaError);
            }
        });
    }

    /**
     * Works like deleteUnnecessaryTriggersFor but for apps: it deletes from index 1 onward one at
     * a time, then rewrites triggerApps[0].
     */
    private void deleteUnnecessaryTriggerAppsFor(final AylaPropertyTrigger trigger, final AylaPropertyTriggerApp[] triggerApps, final int index) {
        if (index > triggerApps.length - 1) {
            AylaPropertyTriggerApp triggerApp = triggerApps[0];
            updateTriggerAppFor(trigger, triggerApp);
        } else {
            AylaPropertyTriggerApp triggerApp = triggerApps[index];

            trigger.deleteApp(triggerApp, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                @Override
                public void onResponse(AylaAPIRequest.EmptyResponse emptyResponse) {
                    deleteUnnecessaryTriggerAppsFor(trigger, triggerApps, index + 1);
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError aylaError) {
                    mErrorListener.onErrorResponse(aylaError);
                }
            });
        }
    }

    /**
     * Handles app counts the same way update() handles trigger counts: none leads to creation, one
     * to an in-place rewrite, and more to deleting extras before rewriting the first.
     */
    private void fetchAndUpdateTriggerAppFor(final AylaPropertyTrigger trigger) {
        trigger.fetchApps(new Response.Listener<AylaPropertyTriggerApp[]>() {
            @Override
            public void onResponse(AylaPropertyTriggerApp[] triggerApps) {
                switch (triggerApps.length) {
                    case 0:
                        createTriggerAppFor(trigger);
                        break;
                    case 1:
                        AylaPropertyTriggerApp triggerApp = triggerApps[0];
                        updateTriggerAppFor(trigger, triggerApp);
                        break;
                    default:
                        deleteUnnecessaryTriggerAppsFor(trigger, triggerApps, 1);
                        break;
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError aylaError) {
                mErrorListener.onErrorResponse(aylaError);
            }
        });
    }

    /**
     * Builds a new email template on each call and sets the app's nickname to "Email". It
     * configures the app with the owner contact, the property's display name and the contact's
     * first name, then sets the recipient address to the contact's email. The owner contact is
     * read from the FGLStore singleton at call time, so a null contact makes the getFirstname call
     * throw NullPointerException.
     */
    private AylaPropertyTriggerApp setupTriggerApp(AylaPropertyTriggerApp triggerApp) {
        AylaEmailTemplate template = new AylaEmailTemplate();
        template.setEmailTemplateId(mEmailTemplateId);
        template.setEmailSubject(mEmailSubject);
        template.setEmailBodyHtml(mEmailBody);

        FGLStore store = FGLStore.getInstance();
        AylaContact ownerContact = store.getOwnerContact();

        triggerApp.setEmailTemplate(template);
        triggerApp.setNickname("Email");
        triggerApp.configureAsEmail(ownerContact, mProperty.getDisplayName(), ownerContact.getFirstname(), template);

        triggerApp.setEmailAddress(ownerContact.getEmail());

        return triggerApp;
    }

}
