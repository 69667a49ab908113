// Stand-in for the Ayla Android SDK: a schedule of a unit and its actions, kept in the stand-in cloud.
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.ServerError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AylaSchedule {
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private Integer key;
    private AylaDevice mDevice;
    private String mName;
    private boolean mActive;
    private boolean mUtc;
    private String mStartDate;
    private String mEndDate;
    private String mStartTimeEachDay;
    private String mEndTimeEachDay;
    private int[] mDaysOfWeek = new int[0];
    /** Held by the cloud's schedules only. */
    final List<AylaScheduleAction> mActions = new ArrayList<>();

    public AylaSchedule() {
    }

    AylaSchedule(Integer key, String name) {
        this.key = key;
        mName = name;
    }

    static AylaSchedule find(AylaCloud.Device record, Integer key) {
        for (AylaSchedule schedule : record.schedules) {
            if (schedule.key.equals(key)) {
                return schedule;
            }
        }
        return null;
    }

    /** Takes the fields of the given schedule, keeping its own key, name and actions. */
    void assign(AylaSchedule schedule) {
        mActive = schedule.mActive;
        mUtc = schedule.mUtc;
        mStartDate = schedule.mStartDate;
        mEndDate = schedule.mEndDate;
        mStartTimeEachDay = schedule.mStartTimeEachDay;
        mEndTimeEachDay = schedule.mEndTimeEachDay;
        mDaysOfWeek = schedule.mDaysOfWeek.clone();
    }

    AylaSchedule copyFor(AylaDevice device) {
        AylaSchedule schedule = new AylaSchedule(key, mName);
        schedule.setDevice(device);
        schedule.assign(this);
        return schedule;
    }

    private void setDevice(AylaDevice device) {
        mDevice = device;
    }

    public Integer getKey() {
        return key;
    }

    public String getName() {
        return mName;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public void setUtc(boolean utc) {
        mUtc = utc;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public void setStartDate(Date startDate) {
        mStartDate = format(startDate);
    }

    public void setEndDate(Date endDate) {
        mEndDate = format(endDate);
    }

    private static String format(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    public String getStartTimeEachDay() {
        return mStartTimeEachDay;
    }

    public void setStartTimeEachDay(String startTimeEachDay) {
        mStartTimeEachDay = startTimeEachDay;
    }

    public String getEndTimeEachDay() {
        return mEndTimeEachDay;
    }

    public void setEndTimeEachDay(String endTimeEachDay) {
        mEndTimeEachDay = endTimeEachDay;
    }

    public int[] getDaysOfWeek() {
        return mDaysOfWeek;
    }

    public void setDaysOfWeek(int[] daysOfWeek) {
        mDaysOfWeek = daysOfWeek;
    }

    public void fetchActions(final Response.Listener<AylaScheduleAction[]> successListener,
                             ErrorListener errorListener) {
        withCloudSchedule(errorListener, new Response.Listener<AylaSchedule>() {
            @Override
            public void onResponse(AylaSchedule cloudSchedule) {
                successListener.onResponse(copies(cloudSchedule.mActions));
            }
        });
    }

    /** Saves the given actions, matched by key, into the cloud's schedule. */
    public void updateActions(final AylaScheduleAction[] actions,
                              final Response.Listener<AylaScheduleAction[]> successListener,
                              final ErrorListener errorListener) {
        withCloudSchedule(errorListener, new Response.Listener<AylaSchedule>() {
            @Override
            public void onResponse(AylaSchedule cloudSchedule) {
                List<AylaScheduleAction> updated = new ArrayList<>();
                for (AylaScheduleAction action : actions) {
                    int index = cloudSchedule.indexOf(action);
                    if (index < 0) {
                        errorListener.onErrorResponse(new ServerError(404, "Action not found: " + action.mKey));
                        return;
                    }
                    updated.add(action);
                }
                for (AylaScheduleAction action : updated) {
                    cloudSchedule.mActions.set(cloudSchedule.indexOf(action), action.copy());
                }
                successListener.onResponse(copies(updated));
            }
        });
    }

    /** The actions of the cloud's schedule. */
    public List<AylaScheduleAction> getActions() {
        return mActions;
    }

    private int indexOf(AylaScheduleAction action) {
        for (int i = 0; i < mActions.size(); i++) {
            if (mActions.get(i).mKey == action.mKey) {
                return i;
            }
        }
        return -1;
    }

    private static AylaScheduleAction[] copies(List<AylaScheduleAction> actions) {
        AylaScheduleAction[] copies = new AylaScheduleAction[actions.size()];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = actions.get(i).copy();
        }
        return copies;
    }

    /** Hands the cloud's schedule with this key of this device on later; 404 when the cloud has none. */
    private void withCloudSchedule(final ErrorListener errorListener,
                                   final Response.Listener<AylaSchedule> request) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                AylaSchedule cloudSchedule = find(AylaCloud.device(mDevice.getDsn()), key);
                if (cloudSchedule == null) {
                    errorListener.onErrorResponse(new ServerError(404, "Schedule not found: " + key));
                } else {
                    request.onResponse(cloudSchedule);
                }
            }
        });
    }
}
