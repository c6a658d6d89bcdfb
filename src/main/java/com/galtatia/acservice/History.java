/*
 * Mutable record for one history row: a time string, a running-hours count, optional service and
 * job texts, and a selection flag.
 */
package com.galtatia.acservice;

public class History {
    private String mTime;
    /**
     * HistoryFragment divides this by 3600 and shows whole hours.
     */
    private long mRunningHours;
    private String mService;
    private String mJobDescription;
    /**
     * Starts unselected; selected rows are highlighted when bound.
     */
    private boolean isSelected = false;

    public String getTime() {
        return mTime;
    }

    public void setTime(String time) {
        mTime = time;
    }

    public long getRunningHours() {
        return mRunningHours;
    }

    public void setRunningHours(long runningHours) {
        mRunningHours = runningHours;
    }

    public String getService() {
        return mService;
    }

    public void setService(String service) {
        mService = service;
    }

    public String getJobDescription() {
        return mJobDescription;
    }

    public void setJobDescription(String jobDescription) {
        mJobDescription = jobDescription;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
