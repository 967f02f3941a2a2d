// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: only the members
// the project calls, answering from the stand-in watch (standin.watch.StandInWatch).
package com.yc.nadalsdk.ble.open;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import com.yc.nadalsdk.bean.*;
import com.yc.nadalsdk.listener.ClipDeviceWriteListener;
import com.yc.nadalsdk.listener.ConnectStateListener;
import com.yc.nadalsdk.listener.ContactsSyncListener;
import com.yc.nadalsdk.listener.DeviceNotifyListener;
import com.yc.nadalsdk.listener.SmsReplySyncListener;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import standin.watch.StandInWatch;

/**
 * The link to the connected watch. Every call blocks until the watch answers; one that finds no
 * watch connected answers TIMEOUT. Settings are stored on the watch under the call's name.
 */
public class UteBleConnection implements StandInWatch.Link {
    /**
     * In this stub nothing is sent over Bluetooth: each command acts on the in-memory StandInWatch
     * that the link is attached to, and any reply frames or notifications come back on that
     * watch's single radio thread.
     */
    private static final UUID CLIP_CHAR = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

    private volatile StandInWatch watch;
    private volatile ConnectStateListener connectStateListener;
    private volatile DeviceNotifyListener deviceNotifyListener;
    private volatile ClipDeviceWriteListener clipListener;

    StandInWatch watch() {
        return watch;
    }

    void connect(StandInWatch target, String address) {
        StandInWatch.worker(() -> {
            state(BluetoothProfile.STATE_CONNECTING);
            if (target != null && target.inRange) {
                watch = target;
                target.attach(this);
                state(BluetoothProfile.STATE_CONNECTED);
            } else {
                state(BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    void disconnect() {
        StandInWatch w = watch;
        watch = null;
        if (w != null) {
            w.detach(this);
            StandInWatch.worker(() -> state(BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    private void state(int state) {
        ConnectStateListener l = connectStateListener;
        if (l != null) {
            l.onConnectState(state);
        }
    }

    // ---- StandInWatch.Link: what the watch sends ----

    @Override
    public void clipNotify(byte[] frame) {
        ClipDeviceWriteListener l = clipListener;
        if (l != null) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CLIP_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            c.setValue(frame);
            l.onClipDeviceNotify(c);
        }
    }

    @Override
    public void deviceNotify(int type, Object data) {
        DeviceNotifyListener l = deviceNotifyListener;
        StandInWatch w = watch;
        if (l != null && w != null) {
            l.onNotify(w.macAddress, new Notify(type, data));
        }
    }

    @Override
    public void linkLost() {
        watch = null;
        state(BluetoothProfile.STATE_DISCONNECTED);
    }

    // ---- listeners and the Clip channel ----

    public void setConnectStateListener(ConnectStateListener listener) {
        connectStateListener = listener;
    }

    public void setDeviceNotifyListener(DeviceNotifyListener listener) {
        deviceNotifyListener = listener;
    }

    public void setClipDeviceWriteListener(ClipDeviceWriteListener listener) {
        clipListener = listener;
    }

    public Response<Object> sendDataToClipDevice(byte[] data) {
        StandInWatch w = watch;
        if (w == null) {
            return new Response<>(Response.TIMEOUT, null);
        }
        w.receiveClip(data.clone());
        ClipDeviceWriteListener l = clipListener;
        if (l != null) {
            // The stub acknowledges every Clip write at once with status 0; the watch's reply
            // frames arrive later through clipNotify on the radio thread.
            l.onClipDeviceWrite(new BluetoothGattCharacteristic(CLIP_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE, 0), 0);
        }
        return Response.ok(null);
    }

    // ---- reads ----

    private <T> Response<T> answer(T data) {
        return watch == null ? new Response<>(Response.TIMEOUT, null) : Response.ok(data);
    }

    public Response<DeviceInfo> getDeviceInfo(DeviceInfoRequest request) {
        StandInWatch w = watch;
        if (w == null) {
            return new Response<>(Response.TIMEOUT, null);
        }
        DeviceInfo info = new DeviceInfo();
        info.setSerialNumber(w.serialNumber);
        info.setDeviceVersion(w.firmwareVersion);
        info.setAddress(w.macAddress);
        return Response.ok(info);
    }

    public Response<DeviceBt3StateInfo> queryDeviceBt3State() {
        StandInWatch w = watch;
        return answer(w == null ? null : w.bt3State());
    }

    public Response<DeviceBattery> getBatteryInfo() {
        StandInWatch w = watch;
        if (w == null) {
            return new Response<>(Response.TIMEOUT, null);
        }
        DeviceBattery battery = new DeviceBattery();
        battery.setPercents(w.batteryLevel);
        battery.setStatus(w.charging ? 1 : 0);
        return Response.ok(battery);
    }

    public Response<FitnessData> syncFitnessHistoryData(int startTime, int endTime) {
        StandInWatch w = watch;
        return answer(w == null ? null : new FitnessData(w.heartRates(startTime, endTime)));
    }

    public Response<List<SleepData>> syncSleepHistoryData(int startTime, int endTime) {
        StandInWatch w = watch;
        return answer(w == null ? null : w.sleep(startTime, endTime));
    }

    public Response<WatchFaceParamsInfo> getWatchFaceParams() {
        // The limits come from the field defaults of the stub WatchFaceParamsInfo and are the same
        // for every watch; only the case with no connected watch answers TIMEOUT.
        return answer(new WatchFaceParamsInfo());
    }

    public Response<HonorAccountConfig> setHonorAccount(HonorAccountConfig config) {
        StandInWatch w = watch;
        if (w == null) {
            return new Response<>(Response.TIMEOUT, null);
        }
        config.setAccountJudgmentStatus(w.bindAccount(config.getCurrentHuid()));
        return Response.ok(config);
    }

    public Response<Object> syncContactsInfoToDevice(List<ContactsInfo> contacts, ContactsSyncListener listener) {
        Response<Object> r = store("syncContactsInfoToDevice", new ArrayList<>(contacts));
        if (r.isSuccess() && listener != null) {
            // The stub reports the whole sync as finished in one step, progress 100 and then state
            // 0, once the list has been stored on the watch.
            listener.onContactsSyncProgress(100);
            listener.onContactsSyncState(0);
        }
        return r;
    }

    public Response<Object> syncSmsReplyContent(ArrayList<SmsReplyInfo> replies, SmsReplySyncListener listener) {
        Response<Object> r = store("syncSmsReplyContent", new ArrayList<>(replies));
        if (r.isSuccess() && listener != null) {
            listener.onSmsReplySyncProgress(100);
            listener.onSmsReplySyncState(0);
        }
        return r;
    }

    public Response<Object> resetFactory(int mode) {
        StandInWatch w = watch;
        if (w == null) {
            return new Response<>(Response.TIMEOUT, null);
        }
        w.resetFactory(mode);
        return Response.ok(null);
    }

    // ---- settings and commands: stored on the watch ----

    private Response<Object> store(String name, Object... values) {
        StandInWatch w = watch;
        if (w == null) {
            return new Response<>(Response.TIMEOUT, null);
        }
        // The watch keeps the arguments under the call's name: a single argument is stored as
        // itself, and none or several are stored as the Object array, so a test can read them back
        // with StandInWatch.setting.
        w.store(name, values.length == 1 ? values[0] : values);
        return Response.ok(null);
    }

    public Response<Object> setTimeClock(TimeClock a0) {
        return store("setTimeClock", a0);
    }

    public Response<Object> setLanguage(int a0, int a1) {
        return store("setLanguage", a0, a1);
    }

    public Response<Object> openDeviceBt3(boolean a0) {
        return store("openDeviceBt3", a0);
    }

    public Response<Object> requestDevicePairBt3() {
        return store("requestDevicePairBt3");
    }

    public Response<Object> oneClickMeasurement() {
        return store("oneClickMeasurement");
    }

    public Response<Object> setContinuousHeartRate(boolean a0) {
        return store("setContinuousHeartRate", a0);
    }

    public Response<Object> setHeartRateInterval(HeartRateIntervalConfig a0) {
        return store("setHeartRateInterval", a0);
    }

    public Response<Object> setHighestRemind(RemindConfig a0) {
        return store("setHighestRemind", a0);
    }

    public Response<Object> setLowestRemind(RemindConfig a0) {
        return store("setLowestRemind", a0);
    }

    public Response<Object> setContinuousBloodOxygen(boolean a0) {
        return store("setContinuousBloodOxygen", a0);
    }

    public Response<Object> setAutoOxygenInterval(int a0) {
        return store("setAutoOxygenInterval", a0);
    }

    public Response<Object> setBloodOxygenLowestRemind(BloodOxygenRemind a0) {
        return store("setBloodOxygenLowestRemind", a0);
    }

    public Response<Object> setAutoStress(AutoStressConfig a0) {
        return store("setAutoStress", a0);
    }

    public Response<Object> setAutoStress(boolean a0) {
        return store("setAutoStress", a0);
    }

    public Response<Object> setSciSleep(boolean a0) {
        return store("setSciSleep", a0);
    }

    public Response<Object> setMotionGoal(MotionGoalConfig a0) {
        return store("setMotionGoal", a0);
    }

    public Response<Object> setDeviceOperator(DeviceOperatorConfig a0) {
        return store("setDeviceOperator", a0);
    }

    public Response<Object> setPaceZoneConfig(PaceZoneConfig a0) {
        return store("setPaceZoneConfig", a0);
    }

    public Response<Object> setUserPhysicalInfo(UserPhysicalInfo a0) {
        return store("setUserPhysicalInfo", a0);
    }

    public Response<Object> setWeightUnit(int a0) {
        return store("setWeightUnit", a0);
    }

    public Response<Object> setActivityRemind(ActivityRemind a0) {
        return store("setActivityRemind", a0);
    }

    public Response<Object> sendMessage(MessageInfo a0) {
        return store("sendMessage", a0);
    }

    public Response<Object> setNotificationConfig(NotificationConfig a0) {
        return store("setNotificationConfig", a0);
    }

    public Response<Object> notifyIncomingCall(String a0, String a1) {
        return store("notifyIncomingCall", a0, a1);
    }

    public Response<Object> notifyHangup() {
        return store("notifyHangup");
    }

    public Response<Object> notifyAnswerCall() {
        return store("notifyAnswerCall");
    }

    public Response<Object> notifyMissedCall(String a0, String a1) {
        return store("notifyMissedCall", a0, a1);
    }

    public Response<Object> setCallRemindEnable(boolean a0) {
        return store("setCallRemindEnable", a0);
    }

    public Response<Object> syncSosCallInfo(ArrayList<SosCallInfo> a0) {
        return store("syncSosCallInfo", a0);
    }

    public Response<Object> setSmsReplyEnable(boolean a0) {
        return store("setSmsReplyEnable", a0);
    }

    public Response<Object> setAlarmList(ArrayList<Alarm> a0) {
        return store("setAlarmList", a0);
    }

    public Response<Object> setDoNotDisturb(DoNotDisturbInfo a0) {
        return store("setDoNotDisturb", a0);
    }

    public Response<Object> setTimeDisplay(TimeDisplay a0) {
        return store("setTimeDisplay", a0);
    }

    public Response<Object> setWorldClock(ArrayList<WorldClockInfo> a0) {
        return store("setWorldClock", a0);
    }

    public Response<Object> setScreenAutoLight(boolean a0) {
        return store("setScreenAutoLight", a0);
    }

    public Response<Object> setScreenOnDuration(int a0) {
        return store("setScreenOnDuration", a0);
    }

    public Response<Object> setScreenInfoConfig(ScreenInfoConfig a0) {
        return store("setScreenInfoConfig", a0);
    }

    public Response<Object> setSoundVibrationConfig(SoundVibrationConfig a0) {
        return store("setSoundVibrationConfig", a0);
    }

    public Response<Object> setDevicePassword(DevicePasswordConfig a0) {
        return store("setDevicePassword", a0);
    }

    public Response<Object> setDisconnectRemind(boolean a0) {
        return store("setDisconnectRemind", a0);
    }

    public Response<Object> setFindWearCmd(int a0) {
        return store("setFindWearCmd", a0);
    }

    public Response<Object> setDeviceActivationStateDisplay(DeviceActiveInfo a0) {
        return store("setDeviceActivationStateDisplay", a0);
    }
}
