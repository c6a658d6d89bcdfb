/*
 * Plain mutable holder of device readings, with one getter and one setter per field and no checks
 * or derived values. Each measured quantity (amps, volts, power, frequency) has one unsuffixed
 * field plus three with the suffixes R, S and T. Nothing here ties which of them are filled to
 * mPhase.
 */
package com.galtatia.acservice;

// Data holder for an air conditioner's readings
public class AirConditionerData {
    /**
     * Reference fields such as this and mRemark stay null until set.
     */
    private String mDeviceId;
    /**
     * Stored as given; no range is enforced.
     */
    private int mPhase;
    private String mRemark;
    /**
     * The three time values are longs set independently; this class keeps no link between period,
     * total and setting hours.
     */
    private long mPeriodTime;
    private long mTotalTime;
    private long mSettingHours;
    /**
     * Float fields start at 0.0, so a reading that was never set can't be told apart from a real
     * zero.
     */
    private float mAmpsValue;
    private float mAmpsValueR;
    private float mAmpsValueS;
    private float mAmpsValueT;
    private float mVoltValue;
    private float mVoltValueR;
    private float mVoltValueS;
    private float mVoltValueT;
    private float mPowerValue;
    private float mPowerValueR;
    private float mPowerValueS;
    private float mPowerValueT;
    private float mFrequencyValue;
    private float mFrequencyValueR;
    private float mFrequencyValueS;
    private float mFrequencyValueT;
    /**
     * Has the same 0.0 default as the electrical readings.
     */
    private float mTemperature;
    /**
     * Boolean flags default to false; their setters follow the bean pattern and drop the is
     * prefix, as in setOnlineTime.
     */
    private boolean isOnlineTime;
    private boolean isHistory;

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    /**
     * Returns 0 if setPhase was never called.
     */
    public int getPhase() {
        return mPhase;
    }

    public void setPhase(int phase) {
        mPhase = phase;
    }

    public String getRemark() {
        return mRemark;
    }

    public void setRemark(String remark) {
        mRemark = remark;
    }

    public long getPeriodTime() {
        return mPeriodTime;
    }

    public void setPeriodTime(long periodTime) {
        mPeriodTime = periodTime;
    }

    public long getTotalTime() {
        return mTotalTime;
    }

    public void setTotalTime(long totalTime) {
        mTotalTime = totalTime;
    }

    public long getSettingHours() {
        return mSettingHours;
    }

    public void setSettingHours(long settingHours) {
        mSettingHours = settingHours;
    }

    public float getAmpsValue() {
        return mAmpsValue;
    }

    public void setAmpsValue(float ampsValue) {
        mAmpsValue = ampsValue;
    }

    /**
     * The R, S and T accessors of each quantity are independent of the unsuffixed one, and setting
     * them never updates it.
     */
    public float getAmpsValueR() {
        return mAmpsValueR;
    }

    public void setAmpsValueR(float ampsValueR) {
        mAmpsValueR = ampsValueR;
    }

    public float getAmpsValueS() {
        return mAmpsValueS;
    }

    public void setAmpsValueS(float ampsValueS) {
        mAmpsValueS = ampsValueS;
    }

    public float getAmpsValueT() {
        return mAmpsValueT;
    }

    public void setAmpsValueT(float ampsValueT) {
        mAmpsValueT = ampsValueT;
    }

    public float getVoltValue() {
        return mVoltValue;
    }

    public void setVoltValue(float voltValue) {
        mVoltValue = voltValue;
    }

    public float getVoltValueR() {
        return mVoltValueR;
    }

    public void setVoltValueR(float voltValueR) {
        mVoltValueR = voltValueR;
    }

    public float getVoltValueS() {
        return mVoltValueS;
    }

    public void setVoltValueS(float voltValueS) {
        mVoltValueS = voltValueS;
    }

    public float getVoltValueT() {
        return mVoltValueT;
    }

    public void setVoltValueT(float voltValueT) {
        mVoltValueT = voltValueT;
    }

    public float getPowerValue() {
        return mPowerValue;
    }

    public void setPowerValue(float powerValue) {
        mPowerValue = powerValue;
    }

    public float getPowerValueR() {
        return mPowerValueR;
    }

    public void setPowerValueR(float powerValueR) {
        mPowerValueR = powerValueR;
    }

    public float getPowerValueS() {
        return mPowerValueS;
    }

    public void setPowerValueS(float powerValueS) {
        mPowerValueS = powerValueS;
    }

    public float getPowerValueT() {
        return mPowerValueT;
    }

    public void setPowerValueT(float powerValueT) {
        mPowerValueT = powerValueT;
    }

    public float getFrequencyValue() {
        return mFrequencyValue;
    }

    public void setFrequencyValue(float frequencyValue) {
        mFrequencyValue = frequencyValue;
    }

    public float getFrequencyValueR() {
        return mFrequencyValueR;
    }

    public void setFrequencyValueR(float frequencyValueR) {
        mFrequencyValueR = frequencyValueR;
    }

    public float getFrequencyValueS() {
        return mFrequencyValueS;
    }

    public void setFrequencyValueS(float frequencyValueS) {
        mFrequencyValueS = frequencyValueS;
    }

    public float getFrequencyValueT() {
        return mFrequencyValueT;
    }

    public void setFrequencyValueT(float frequencyValueT) {
        mFrequencyValueT = frequencyValueT;
    }

    public float getTemperature() {
        return mTemperature;
    }

    public void setTemperature(float temperature) {
        mTemperature = temperature;
    }

    public boolean isOnlineTime() {
        return isOnlineTime;
    }

    public void setOnlineTime(boolean onlineTime) {
        isOnlineTime = onlineTime;
    }

    public boolean isHistory() {
        return isHistory;
    }

    /**
     * Stored and returned as is; nothing in this class changes it.
     */
    public void setHistory(boolean history) {
        isHistory = history;
    }
}
