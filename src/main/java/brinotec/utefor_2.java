/*
 * Forwards each call to one of many handler objects and returns that handler's result unchanged,
 * so the device work itself happens in the handlers. Callers take the shared instance from
 * utebreak() and call one method on it. That method fetches its handler through the handler's own
 * static accessor and calls a single method there, sometimes with fixed extra arguments. No state
 * is kept between calls apart from the shared instance, so the calls need no order among
 * themselves. Beyond fixed arguments and turning a flag into 1 or 0, uteclass(int) also logs and
 * remaps a status, and the SyncFileRequest overloads set each request's file type to 0 before
 * sending.
 */
package brinotec;

import com.yc.nadalsdk.bean.AIWatchStatus;
import com.yc.nadalsdk.bean.AIWatchVoiceContent;
import com.yc.nadalsdk.bean.ActivateWarrantyTimeConfig;
import com.yc.nadalsdk.bean.ActivityRemind;
import com.yc.nadalsdk.bean.AppPermissionSet;
import com.yc.nadalsdk.bean.AtmosphereQuery;
import com.yc.nadalsdk.bean.AutoBpIntervalInfo;
import com.yc.nadalsdk.bean.AutoMoodIntervalInfo;
import com.yc.nadalsdk.bean.AutoStressConfig;
import com.yc.nadalsdk.bean.BloodOxygenRemind;
import com.yc.nadalsdk.bean.ChatGptAnswerContent;
import com.yc.nadalsdk.bean.ChatGptStatus;
import com.yc.nadalsdk.bean.ChatGptVoiceContent;
import com.yc.nadalsdk.bean.DeviceActiveInfo;
import com.yc.nadalsdk.bean.DeviceDebugState;
import com.yc.nadalsdk.bean.DeviceInfoRequest;
import com.yc.nadalsdk.bean.DeviceOperatorConfig;
import com.yc.nadalsdk.bean.DevicePasswordConfig;
import com.yc.nadalsdk.bean.DoNotDisturbInfo;
import com.yc.nadalsdk.bean.DownloadConfig;
import com.yc.nadalsdk.bean.DrinkWaterRemindInfo;
import com.yc.nadalsdk.bean.FutureWeatherConfig;
import com.yc.nadalsdk.bean.GpsCoordinates;
import com.yc.nadalsdk.bean.HeartRateIntervalConfig;
import com.yc.nadalsdk.bean.HeartRateZonConfig;
import com.yc.nadalsdk.bean.HonorAccountConfig;
import com.yc.nadalsdk.bean.MenstrualCapability;
import com.yc.nadalsdk.bean.MenstrualCycleData;
import com.yc.nadalsdk.bean.MessageInfo;
import com.yc.nadalsdk.bean.MorningNewsContentSwitch;
import com.yc.nadalsdk.bean.MotionFrameIndexRequest;
import com.yc.nadalsdk.bean.MotionGoalConfig;
import com.yc.nadalsdk.bean.MusicAppPlayInfo;
import com.yc.nadalsdk.bean.NotificationConfig;
import com.yc.nadalsdk.bean.OfflineMapFileInfo;
import com.yc.nadalsdk.bean.PaceZoneConfig;
import com.yc.nadalsdk.bean.PackageHeader;
import com.yc.nadalsdk.bean.PhoneState;
import com.yc.nadalsdk.bean.RecordDetailRequest;
import com.yc.nadalsdk.bean.RecordGpsInfo;
import com.yc.nadalsdk.bean.RecordRequest;
import com.yc.nadalsdk.bean.RegionLockConfig;
import com.yc.nadalsdk.bean.RemindConfig;
import com.yc.nadalsdk.bean.ReplyDeviceContentInfo;
import com.yc.nadalsdk.bean.ReplyDeviceContentStatus;
import com.yc.nadalsdk.bean.Response;
import com.yc.nadalsdk.bean.SciSleepData;
import com.yc.nadalsdk.bean.SciSleepFileRequest;
import com.yc.nadalsdk.bean.ScreenInfoConfig;
import com.yc.nadalsdk.bean.SoundVibrationConfig;
import com.yc.nadalsdk.bean.StateFrameIndex;
import com.yc.nadalsdk.bean.StatusFrameCountRequest;
import com.yc.nadalsdk.bean.StressFileRequest;
import com.yc.nadalsdk.bean.TemperatureParams;
import com.yc.nadalsdk.bean.TimeClock;
import com.yc.nadalsdk.bean.TimeDisplay;
import com.yc.nadalsdk.bean.TodayWeatherConfig;
import com.yc.nadalsdk.bean.TrackNavigationRecordBean;
import com.yc.nadalsdk.bean.UpgradeConfig;
import com.yc.nadalsdk.bean.UserPhysicalInfo;
import com.yc.nadalsdk.bean.VersionConfig;
import com.yc.nadalsdk.bean.WarningEventRequest;
import com.yc.nadalsdk.bean.WeatherErrorConfig;
import com.yc.nadalsdk.bean.WorkOutManageInfo;
import com.yc.nadalsdk.bean.WorkoutAbilityConfig;
import com.yc.nadalsdk.bean.WorkoutLength;
import com.yc.nadalsdk.bean.WorkoutPace;
import com.yc.nadalsdk.bean.WorkoutRealTimeData;
import com.yc.nadalsdk.bean.aiplan.AITrainDeleteBean;
import com.yc.nadalsdk.bean.aiplan.AITrainPlanBean;
import com.yc.nadalsdk.bean.aiplan.AITrainPlanReminderTime;
import com.yc.nadalsdk.bean.file.FileInfoRequest;
import com.yc.nadalsdk.bean.file.MusicPlaylistBean;
import com.yc.nadalsdk.bean.file.SyncFileRequest;
import com.yc.nadalsdk.bean.smart.DeleteGlassesFilesByName;
import com.yc.nadalsdk.bean.smart.DeleteGlassesFilesByType;
import com.yc.nadalsdk.bean.smart.DeviceResetConfig;
import com.yc.nadalsdk.bean.smart.HeadsetAccountConfig;
import com.yc.nadalsdk.bean.smart.SmartAuthorizationCode;
import com.yc.nadalsdk.bean.transaction.TransactionDataBean;
import com.yc.nadalsdk.listener.AIAgentMemoSyncListener;
import com.yc.nadalsdk.listener.AppQuickReplySyncListener;
import com.yc.nadalsdk.listener.ChatGptMemoSyncListener;
import com.yc.nadalsdk.listener.ContactsQueryListener;
import com.yc.nadalsdk.listener.ContactsSyncListener;
import com.yc.nadalsdk.listener.FileService;
import com.yc.nadalsdk.listener.SmsReplySyncListener;
import com.yc.nadalsdk.listener.SosCallQueryListener;
import com.yc.nadalsdk.log.LogUtils;
import com.yc.nadalsdk.watchface.bean.ApplyWatchFace;
import com.yc.nadalsdk.watchface.bean.ImageWatchFaceConfig;
import com.yc.nadalsdk.watchface.bean.WatchFaceFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import utefor.uteboolean;
import utefor.utebreak;
import utefor.utebyte;
import utefor.utecase;
import utefor.utecatch;
import utefor.utechar;
import utefor.uteclass;
import utefor.uteconst;
import utefor.utedefault;
import utefor.utedouble;
import utefor.uteelse;
import utefor.uteextends;
import utefor.utefinal;
import utefor.utefinally;
import utefor.utefloat;
import utefor.utegoto;
import utefor.uteimport;
import utefor.syvora_2;
import utefor.utelong;
import utefor.utepackage;
import utefor.uteshort;
import utefor.utestatic;
import utefor.utesuper;
import utefor.uteswitch;
import utefor.utethis;
import utefor.utethrow;
import utefor.utethrows;
import utefor.utevoid;
import utefor.utewhile;

import syvora.utenew_2;
import syvora.utetry_2;

/**
 * Methods are told apart by parameter types, so one name can reach different handlers: utedo(int)
 * goes to utefloat while utedo(boolean) goes to utevoid. Many reference-typed one-argument utedo
 * overloads sit side by side, so a call with a bare null argument does not compile until the null
 * is cast to one parameter type.
 */
public class utefor_2 {

    /**
     * Holds the instance handed out by utebreak(). It starts null and is filled on the first call.
     * It is public and not final, so outside code can read or reassign it, and setting it back to
     * null makes the next utebreak() build a new instance.
     */
    public static utefor_2 utedo;

    /**
     * Creates the instance on the first call while the field is still null, and returns that same
     * object on later calls. The class has only the implicit no-argument constructor, so creating
     * it runs no other code.
     */
    public static utefor_2 utebreak() {
        if (utedo == null) {
            utedo = new utefor_2();
        }
        return utedo;
    }

    /**
     * A, i, j, uteprivate and v all reach the utewhile handler through five different no-argument
     * methods there: utechar, utetry, utebyte, utenew and utecase.
     */
    public Response A() {
        return utewhile.utedo().utechar();
    }

    /**
     * B and M reach the same utedouble handler through brinotec() and utefor(). The method
     * utedouble() on this class goes to uteswitch instead, so a method's name here does not say
     * which handler it uses.
     */
    public Response B() {
        return utedouble.utedo().brinotec();
    }

    /**
     * Passes 1 to utebyte(int) on the utelong handler, and z passes 0 to the same method, so C and
     * z are the two fixed settings of one call.
     */
    public Response C() {
        return utelong.utedo().utebyte(1);
    }

    /**
     * The utecase handler is fetched with utefor() rather than utedo(). D, E, F, H, I, e, g, k, m,
     * s, utebyte(), uteelse() and uteshort() each call a different no-argument method on it.
     */
    public Response D() {
        return utecase.utefor().utegoto();
    }

    public Response E() {
        return utecase.utefor().utelong();
    }

    public Response F() {
        return utecase.utefor().utethis();
    }

    /**
     * Reaches the syvora_2 imported from the utefor package, not syvora.syvora_2, which T and U
     * reach by writing the package out in full.
     */
    public Response G() {
        return syvora_2.utedo().syvora();
    }

    public Response H() {
        return utecase.utefor().utevoid();
    }

    public Response I() {
        return utecase.utefor().utebreak();
    }

    public Response J() {
        return utepackage.utedo().brinotec();
    }

    public Response K() {
        return utestatic.utedo().brinotec();
    }

    public Response L() {
        return uteboolean.utedo().brinotec();
    }

    public Response M() {
        return utedouble.utedo().utefor();
    }

    /**
     * The utefinally handler is fetched with brinotec(). N, utecase(), utefinal(), utepublic(),
     * utewhile() and y call different no-argument methods on it, and uteconst() uses it for a
     * typed RecordGpsInfo result.
     */
    public Response N() {
        return utefinally.brinotec().utechar();
    }

    public Response O() {
        return utepackage.utedo().utefor();
    }

    public Response P() {
        return utecatch.utedo().utefor();
    }

    public Response Q() {
        // syvora.utedo_2 is a different class from utefor.utedo_2 used further down. The package
        // prefix is what selects the handler, so it must not be dropped or changed.
        return syvora.utedo_2.utedo().brinotec();
    }

    public Response R() {
        return syvora.utedo_2.utedo().utefor();
    }

    public Response S() {
        return utethrow.utedo().utefor();
    }

    public Response T() {
        return syvora.syvora_2.utedo().brinotec();
    }

    public Response U() {
        return syvora.syvora_2.utedo().utefor();
    }

    public Response V() {
        return utetry_2.utedo().brinotec();
    }

    public Response W() {
        // The bare name utenew_2 resolves to the imported syvora.utenew_2. The methods that write
        // utefor.utenew_2 reach a different class of the same simple name. utetry_2 (syvora) and
        // syvora_2 (utefor) follow the same rule.
        return utenew_2.utedo().brinotec();
    }

    public Response X() {
        return syvora.utedo_2.utedo().syvora();
    }

    public Response Y() {
        return utestatic.utedo().utefor();
    }

    /**
     * Passes 0 to utecase on the utelong handler. That handler is also reached with fixed 0/1
     * arguments through C, z, uteabstract, utecontinue, utefor() and brinotec().
     */
    public Response Z() {
        return utelong.utedo().utecase(0);
    }

    public Response a() {
        return utefloat.utedo().utenew();
    }

    public Response a0() {
        return utestatic.utedo().syvora();
    }

    public Response b() {
        // b and uteboolean() are the two no-argument entries into the utefor-package utenew_2. Its
        // flag, int and List entries are utevoid(boolean), utevoid(int), utenew(List) and
        // utedo(List), and the ChatGpt and memo calls below use it as well.
        return utefor.utenew_2.utedo().utetry();
    }

    public Response b0() {
        // syvora.brinotec_2 is fetched with brinotec(), while utefor.brinotec_2 in utepackage() is
        // fetched with utedo(). The two classes share a simple name and neither is imported, so
        // each call must keep its package prefix.
        return syvora.brinotec_2.brinotec().utefor();
    }

    public Response c() {
        return utebreak.utedo().utegoto();
    }

    public Response d() {
        return utebreak.utedo().utelong();
    }

    public Response e() {
        return utecase.utefor().utetry();
    }

    public Response f() {
        return utecatch.utedo().brinotec();
    }

    public Response g() {
        return utecase.utefor().utebyte();
    }

    public Response h() {
        return utechar.utedo().brinotec();
    }

    public Response i() {
        return utewhile.utedo().utetry();
    }

    public Response j() {
        return utewhile.utedo().utebyte();
    }

    public Response k() {
        return utecase.utefor().utecase();
    }

    public Response l() {
        // utefor.utefor_2 is a different class from this one, which is brinotec.utefor_2. The bare
        // name utefor_2 would mean this class, so the prefix must stay. l, utenew() and
        // brinotec(List) are the methods that reach it.
        return utefor.utefor_2.brinotec().utefor();
    }

    public Response m() {
        return utecase.utefor().utechar();
    }

    public Response n() {
        return uteelse.utedo().brinotec();
    }

    public Response o() {
        return utegoto.utedo().utefor();
    }

    public Response p() {
        return utebreak.utedo().utethis();
    }

    public Response q() {
        return utebreak.utedo().utevoid();
    }

    public Response r() {
        return utebreak.utedo().utebreak();
    }

    public Response s() {
        return utecase.utefor().uteelse();
    }

    public Response t() {
        return uteimport.brinotec().syvora();
    }

    public Response u() {
        return uteelse.utedo().utefor();
    }

    /**
     * Passes 0 to utetry(int) on the utelong handler, and utecontinue passes 1 to the same method.
     */
    public Response uteabstract() {
        return utelong.utedo().utetry(0);
    }

    public Response uteboolean() {
        return utefor.utenew_2.utedo().utenew();
    }

    public Response utebyte() {
        return utecase.utefor().utedo();
    }

    public Response utecase() {
        return utefinally.brinotec().utedo();
    }

    public Response utecatch() {
        return utefloat.utedo().brinotec();
    }

    public Response utechar() {
        return utevoid.brinotec().utedo();
    }

    public Response uteclass() {
        return utethis.brinotec().utefor();
    }

    /**
     * Unlike the Response methods around it, returns a RecordGpsInfo straight from the utefinally
     * handler, with no wrapping or check here.
     */
    public RecordGpsInfo uteconst() {
        return utefinally.brinotec().utefor();
    }

    public Response utecontinue() {
        return utelong.utedo().utetry(1);
    }

    public Response utedefault() {
        return utefor.utedo_2.utedo().utenew();
    }

    public Response utedo(TimeClock timeClock) {
        // utedo(TimeClock) and brinotec(TimeClock) both go to uteswitch, while utefor(TimeClock) goes
        // to syvora.utenew_2. The three overloads are not interchangeable.
        return uteswitch.utedo().utedo(timeClock);
    }

    public Response utedouble() {
        return uteswitch.utedo().brinotec();
    }

    public Response uteelse() {
        return utecase.utefor().brinotec();
    }

    public Response uteextends() {
        return utefor.utedo_2.utedo().utetry();
    }

    public Response utefinal() {
        return utefinally.brinotec().syvora();
    }

    public Response utefinally() {
        return utefor.utedo_2.utedo().utebyte();
    }

    /**
     * Returns a SciSleepData from the utethis handler's syvora(). The no-argument syvora() on this
     * class also uses that handler, but it calls utedo() and returns a Response.
     */
    public SciSleepData utefloat() {
        return utethis.brinotec().syvora();
    }

    /**
     * Pairs with brinotec(), which passes 0 to the same utedo(int) on the utelong handler.
     */
    public Response utefor() {
        return utelong.utedo().utedo(1);
    }

    public Response utegoto() {
        return uteextends.brinotec().utedo();
    }

    public Response brinotec() {
        return utelong.utedo().utedo(0);
    }

    public Response uteimplements() {
        return utebreak.utedo().utechar();
    }

    public Response uteimport() {
        return utevoid.brinotec().utefor();
    }

    public Response uteinstanceof() {
        return utebreak.utedo().uteelse();
    }

    public Response syvora() {
        return utethis.brinotec().utedo();
    }

    public Response uteinterface() {
        return utebreak.utedo().utetry();
    }

    /**
     * Calls utedo() on syvora.brinotec_2. The int overloads brinotec(int), utefinal(int),
     * utefloat(int), uteshort(int) and uteswitch(int) send their value to five different methods
     * of that same handler: utedo, brinotec, utefor, syvora and utenew.
     */
    public Response utelong() {
        return syvora.brinotec_2.brinotec().utedo();
    }

    public Response utenative() {
        return utedefault.brinotec().utefor();
    }

    public Response utenew() {
        return utefor.utefor_2.brinotec().utedo();
    }

    public Response utepackage() {
        return utefor.brinotec_2.utedo().brinotec();
    }

    public Response uteprivate() {
        return utewhile.utedo().utenew();
    }

    public Response uteprotected() {
        return utebreak.utedo().utebyte();
    }

    public Response utepublic() {
        return utefinally.brinotec().utetry();
    }

    /**
     * Fixed 4 here and fixed 3 in utestatic() select two variants of the same syvora_2 method.
     * utethrow(boolean) reaches a separate boolean overload there.
     */
    public Response utereturn() {
        return syvora_2.utedo().utedo(4);
    }

    public Response uteshort() {
        return utecase.utefor().syvora();
    }

    public Response utestatic() {
        return syvora_2.utedo().utedo(3);
    }

    public Response utestrictfp() {
        return utebreak.utedo().syvora();
    }

    public Response utesuper() {
        return utefloat.utedo().utefor();
    }

    public Response uteswitch() {
        return utebreak.utedo().utefor();
    }

    public Response utesynchronized() {
        return utethis.brinotec().utetry();
    }

    /**
     * Calls utedo() on syvora.utefor_2. utesuper(int), utethrow(int) and utethrows(int) pass their
     * value to that handler's utedo, brinotec and utefor int methods, and
     * brinotec(DeviceResetConfig) and utedo(HeadsetAccountConfig) use it too.
     */
    public Response utethis() {
        return syvora.utefor_2.brinotec().utedo();
    }

    public Response utethrow() {
        return utethrows.utedo().brinotec();
    }

    public Response utethrows() {
        return utefor.utedo_2.utedo().syvora();
    }

    public Response utetransient() {
        return utebreak.utedo().utecase();
    }

    /**
     * The utebyte handler is fetched with utefor(). This method calls its no-argument utedo(), and
     * syvora(String), utenew(String) and utefor(String) reach its brinotec, utefor and utedo
     * String methods.
     */
    public Response utetry() {
        return utebyte.utefor().utedo();
    }

    /**
     * utevoid() and utenative() call utedo() and utefor() on the utedefault handler, which is
     * fetched with brinotec(). syvora(int) sends an int to the same handler.
     */
    public Response utevoid() {
        return utedefault.brinotec().utedo();
    }

    public Response utevolatile() {
        return utebreak.utedo().utenew();
    }

    public Response utewhile() {
        return utefinally.brinotec().utenew();
    }

    public Response v() {
        return utewhile.utedo().utecase();
    }

    public Response w() {
        return uteshort.utedo().brinotec();
    }

    public Response x() {
        return uteshort.utedo().utefor();
    }

    public Response y() {
        return utefinally.brinotec().utecase();
    }

    public Response z() {
        return utelong.utedo().utebyte(0);
    }

    /**
     * An instance overload with the same name as the static accessor utebreak(). The parameter
     * list keeps the two apart, and this one forwards the flag to the utethis handler.
     */
    public Response utebreak(boolean enabled) {
        return utethis.brinotec().utedo(enabled);
    }

    /**
     * utebyte(int) and utetry(int) reach the utethrows handler through its brinotec(int) and
     * utedo(int). utedo(int, List), utedo(int, int, TransactionDataBean) and utethrow() use the
     * same handler.
     */
    public Response utebyte(int value) {
        return utethrows.utedo().brinotec(value);
    }

    /**
     * utecase(int) and utechar(int) send the value to the utecatch handler's utedo(int) and
     * brinotec(int). utefor(boolean) and the HonorAccountConfig and RegionLockConfig overloads
     * also go to that handler.
     */
    public Response utecase(int value) {
        return utecatch.utedo().utedo(value);
    }

    public Response utecatch(boolean enabled) {
        return utebreak.utedo().utenew(enabled);
    }

    public Response utechar(int value) {
        return utecatch.utedo().brinotec(value);
    }

    /**
     * Maps true to 1 and false to 0, then calls the utecase handler's three-int utedo with leading
     * 5 and middle 1. Five methods share that call and differ only in the leading number:
     * utesuper(boolean) 1, uteelse(int) 2, utethis(int) 3, uteconst(int) 4 and uteclass(boolean)
     * 5. Changing one of these numbers would make two methods send the same call. For example,
     * uteclass(false) sends (5, 1, 0).
     */
    public Response uteclass(boolean enabled) {
        return utecase.utefor().utedo(5, 1, enabled ? 1 : 0);
    }

    /**
     * Passes the int on without a check, so any value, including a negative one, reaches the
     * handler as the third argument. uteclass(int) calls this after mapping 2 to 0.
     */
    public Response uteconst(int value) {
        return utecase.utefor().utedo(4, 1, value);
    }

    public Response utedo(boolean enabled) {
        return utevoid.brinotec().utedo(enabled);
    }

    public Response utedouble(int value) {
        return utecase.utefor().brinotec(value);
    }

    public Response uteelse(int value) {
        return utecase.utefor().utedo(2, 1, value);
    }

    public Response utefinal(int value) {
        return syvora.brinotec_2.brinotec().brinotec(value);
    }

    public Response utefloat(int value) {
        return syvora.brinotec_2.brinotec().utefor(value);
    }

    public Response utefor(int value) {
        return utefinally.brinotec().utedo(value);
    }

    /**
     * utegoto(int) and utenew(int) reach the utefinal handler's brinotec(int) and utedo(int).
     * utetry(List) and the MenstrualCapability and MenstrualCycleData overloads use the same
     * handler.
     */
    public Response utegoto(int value) {
        return utefinal.utedo().brinotec(value);
    }

    public Response brinotec(FileInfoRequest request) {
        // The FileInfoRequest overloads all go to the utelong handler with a fixed 0 or 1 first
        // argument. Here it is utedo(1, request), and utedo(FileInfoRequest) sends utedo(0,
        // request). syvora/utefor form the same 1/0 pair on brinotec, and utetry/utenew do so on
        // utefor.
        return utelong.utedo().utedo(1, request);
    }

    public Response uteimport(int value) {
        return utethrow.utedo().utedo(value);
    }

    public Response syvora(int value) {
        return utedefault.brinotec().brinotec(value);
    }

    /**
     * utelong(int) and utenative(int) use the utebreak handler's utedo(int) and brinotec(int). The
     * flag overloads utecatch, utechar, uteelse, utegoto and utelong call five different boolean
     * methods on that handler: utenew, utedo, brinotec, utefor and syvora.
     */
    public Response utelong(int value) {
        return utebreak.utedo().utedo(value);
    }

    public Response utenative(int value) {
        return utebreak.utedo().brinotec(value);
    }

    public Response utenew(int value) {
        return utefinal.utedo().utedo(value);
    }

    public Response utepublic(int value) {
        return utecase.utefor().utefor(value);
    }

    public Response utereturn(int value) {
        return uteextends.brinotec().utedo(value);
    }

    public Response uteshort(int value) {
        return syvora.brinotec_2.brinotec().syvora(value);
    }

    public Response utestatic(int value) {
        return utecase.utefor().syvora(value);
    }

    public Response utesuper(int value) {
        return syvora.utefor_2.brinotec().utedo(value);
    }

    public Response uteswitch(int value) {
        return syvora.brinotec_2.brinotec().utenew(value);
    }

    public Response utethis(boolean enabled) {
        return utefloat.utedo().brinotec(enabled);
    }

    public Response utethrow(int value) {
        return syvora.utefor_2.brinotec().brinotec(value);
    }

    public Response utethrows(int value) {
        return syvora.utefor_2.brinotec().utefor(value);
    }

    public Response utetry(int value) {
        return utethrows.utedo().utedo(value);
    }

    public Response utevoid(boolean enabled) {
        return utefor.utenew_2.utedo().utedo(enabled);
    }

    public Response utewhile(int value) {
        return utecase.utefor().utedo(value);
    }

    public Response utebreak(int value) {
        return uteswitch.utedo().utedo(value);
    }

    /**
     * utebyte(boolean) and utethis(boolean) go to the utefloat handler's utedo(boolean) and
     * brinotec(boolean), so the two must not be swapped when editing.
     */
    public Response utebyte(boolean enabled) {
        return utefloat.utedo().utedo(enabled);
    }

    public Response utecase(boolean enabled) {
        return utecase.utefor().utefor(enabled);
    }

    public Response utecatch(int value) {
        return utevoid.brinotec().syvora(value);
    }

    public Response utechar(boolean enabled) {
        return utebreak.utedo().utedo(enabled);
    }

    /**
     * 找机，状态 2 按 0 处理
     */
    public Response uteclass(int status) {
        // Writes an error-level log entry on every call, whatever status is passed, before
        // anything is sent.
        LogUtils.e("缺少协议 setFindMyPhone 或是直接用 1.70 app 控制设备震动或响铃接口控制设备");
        // Traced: status 2 becomes uteconst(0) and then the utecase handler call (4, 1, 0). Status
        // 1 stays 1 and sends (4, 1, 1). Any other value, such as 3 or -1, passes through
        // unchanged.
        return uteconst(status == 2 ? 0 : status);
    }

    /**
     * Not the same target as uteconst(int), which goes to utecase with a fixed 4. The flag form
     * reaches utefinally's utedo(boolean), and utefloat(boolean) reaches that handler's
     * brinotec(boolean).
     */
    public Response uteconst(boolean enabled) {
        return utefinally.brinotec().utedo(enabled);
    }

    public Response utedo(ApplyWatchFace watchFace) {
        return utedefault.brinotec().utedo(watchFace);
    }

    public Response utedouble(boolean enabled) {
        return utetry_2.utedo().utedo(enabled);
    }

    public Response uteelse(boolean enabled) {
        return utebreak.utedo().brinotec(enabled);
    }

    public Response utefinal(boolean enabled) {
        return uteshort.utedo().utedo(enabled);
    }

    public Response utefloat(boolean enabled) {
        return utefinally.brinotec().brinotec(enabled);
    }

    /**
     * utefor, brinotec and utedo with three ints each go to the utethis handler's method of the
     * same name and forward all three values. The utecase three-int call used by the flag setters
     * above takes a fixed leading number instead.
     */
    public Response utefor(int first, int second, int third) {
        return utethis.brinotec().utefor(first, second, third);
    }

    public Response utegoto(boolean enabled) {
        return utebreak.utedo().utefor(enabled);
    }

    public Response brinotec(int value) {
        return syvora.brinotec_2.brinotec().utedo(value);
    }

    public Response syvora(FileInfoRequest request) {
        return utelong.utedo().brinotec(1, request);
    }

    public Response utelong(boolean enabled) {
        return utebreak.utedo().syvora(enabled);
    }

    public Response utenew(FileInfoRequest request) {
        return utelong.utedo().utefor(0, request);
    }

    public Response uteshort(boolean enabled) {
        return utethis.brinotec().brinotec(enabled);
    }

    public Response utesuper(boolean enabled) {
        return utecase.utefor().utedo(1, 1, enabled ? 1 : 0);
    }

    public Response utethis(int value) {
        return utecase.utefor().utedo(3, 1, value);
    }

    public Response utethrow(boolean enabled) {
        return syvora_2.utedo().utedo(enabled);
    }

    public Response utetry(FileInfoRequest request) {
        return utelong.utedo().utefor(1, request);
    }

    public Response utevoid(int value) {
        return utefor.utenew_2.utedo().utefor(value);
    }

    public Response utewhile(boolean enabled) {
        return utecase.utefor().syvora(enabled);
    }

    /**
     * The String calls utebyte, utetry, brinotec and utedo go to the utewhile handler's syvora,
     * utefor, brinotec and utedo. The other String names go elsewhere: utecase, utechar and
     * uteelse to syvora.syvora_2, utegoto, utelong and utethis to utetry_2, and syvora, utenew and
     * utefor to utebyte.
     */
    public Response utebyte(String content) {
        return utewhile.utedo().syvora(content);
    }

    public Response utecase(String content) {
        return syvora.syvora_2.utedo().utedo(content);
    }

    public Response utechar(String content) {
        return syvora.syvora_2.utedo().brinotec(content);
    }

    /**
     * Returns the handler's byte array as it comes, and passes the File on without a check.
     */
    public byte[] utedo(File file) {
        return utewhile.utedo().utedo(file);
    }

    public Response uteelse(String content) {
        return syvora.syvora_2.utedo().utefor(content);
    }

    public Response utefor(String first, String second) {
        // The two-String overloads reach the same syvora_2 method with a fixed leading int. It is
        // 2 here, 5 in brinotec(String, String) and 1 in utedo(String, String).
        return syvora_2.utedo().brinotec(2, first, second);
    }

    public Response utegoto(String content) {
        return utetry_2.utedo().utedo(content);
    }

    /**
     * Declares IOException, so callers must catch or rethrow it. The PackageHeader comes straight
     * from the uteimport handler.
     */
    public PackageHeader brinotec(File file) throws IOException {
        return uteimport.brinotec().utedo(file);
    }

    /**
     * uteclass(boolean) and utesuper(boolean) turn the flag into 1 or 0 for the three-int call.
     * syvora(boolean), utenew(boolean), utewhile(boolean) and utecase(boolean) instead hand the
     * boolean itself to four boolean methods of the utecase handler: utedo, brinotec, syvora and
     * utefor.
     */
    public Response syvora(boolean enabled) {
        return utecase.utefor().utedo(enabled);
    }

    public Response utelong(String content) {
        return utetry_2.utedo().brinotec(content);
    }

    public Response utenew(boolean enabled) {
        return utecase.utefor().brinotec(enabled);
    }

    public Response utethis(String content) {
        return utetry_2.utedo().utefor(content);
    }

    public Response utetry(boolean enabled) {
        return utefor.brinotec_2.utedo().utedo(enabled);
    }

    /**
     * The List parameters are raw, so element types are not checked here and each handler gets the
     * list as passed. The ten one-List methods utebyte, utecase, utechar, uteelse, utetry, syvora,
     * utenew, utefor, brinotec and utedo each reach a different handler or handler method.
     */
    public Response utebyte(List list) {
        return utepackage.utedo().brinotec(list);
    }

    public Response utecase(List list) {
        return utedefault.brinotec().utedo(list);
    }

    public Response utechar(List list) {
        return utegoto.utedo().brinotec(list);
    }

    public Response utedo() {
        return uteimport.brinotec().utedo();
    }

    public Response uteelse(List list) {
        return syvora_2.utedo().syvora(list);
    }

    public Response utefor(boolean enabled) {
        return utecatch.utedo().utedo(enabled);
    }

    public Response brinotec(int first, int second, int third) {
        return utethis.brinotec().brinotec(first, second, third);
    }

    public Response syvora(String fileName) {
        return utebyte.utefor().brinotec(fileName);
    }

    public Response utenew(String fileName) {
        return utebyte.utefor().utefor(fileName);
    }

    public Response utetry(List list) {
        return utefinal.utedo().utedo(list);
    }

    /**
     * AITrainDeleteBean, AITrainPlanReminderTime and the four-argument AITrainPlanBean call all go
     * to the utefor-package utedo_2. utedefault(), uteextends(), utefinally() and utethrows() call
     * its no-argument methods.
     */
    public Response utedo(AITrainDeleteBean bean) {
        return utefor.utedo_2.utedo().utedo(bean);
    }

    public Response utefor(FileInfoRequest request) {
        return utelong.utedo().brinotec(0, request);
    }

    public Response brinotec(DeviceResetConfig config) {
        // DeviceResetConfig goes to three different handlers depending on the method name. brinotec
        // uses syvora.utefor_2, utefor uses utetry_2 and utedo uses syvora.brinotec_2.
        return syvora.utefor_2.brinotec().utedo(config);
    }

    public Response syvora(List list) {
        return utevoid.brinotec().utefor(list);
    }

    public Response utenew(List list) {
        return utefor.utenew_2.utedo().utebyte(list);
    }

    public Response utetry(String content) {
        return utewhile.utedo().utefor(content);
    }

    public Response utedo(DeleteGlassesFilesByName config) {
        return syvora.brinotec_2.brinotec().utedo(config);
    }

    public Response utefor(String content) {
        return utebyte.utefor().utedo(content);
    }

    public Response brinotec(boolean enabled) {
        return utesuper.utedo().utedo(enabled);
    }

    public Response utedo(DeleteGlassesFilesByType config) {
        return syvora.brinotec_2.brinotec().utedo(config);
    }

    public Response utefor(List list) {
        return uteextends.brinotec().utedo(list);
    }

    public Response brinotec(String first, String second) {
        return syvora_2.utedo().brinotec(5, first, second);
    }

    public Response utedo(int value) {
        return utefloat.utedo().utedo(value);
    }

    public Response utefor(DrinkWaterRemindInfo info) {
        // utefor, brinotec and utedo with a DrinkWaterRemindInfo all reach the uteelse handler, each
        // through a different method there.
        return uteelse.utedo().utefor(info);
    }

    public Response brinotec(String content) {
        return utewhile.utedo().brinotec(content);
    }

    public Response utedo(String content) {
        return utewhile.utedo().utedo(content);
    }

    public Response utefor(byte[] data) {
        return utewhile.utedo().utenew(data);
    }

    public Response brinotec(byte[] data) {
        return utedouble.utedo().syvora(data);
    }

    public Response utedo(FileInfoRequest request) {
        return utelong.utedo().utedo(0, request);
    }

    public Response utefor(int first, int second) {
        return utebreak.utedo().utedo(first, second);
    }

    public Response brinotec(List list) {
        return utefor.utefor_2.brinotec().utefor(list);
    }

    public Response utedo(int type, List data) {
        return utethrows.utedo().utedo(type, data);
    }

    public Response utefor(DeviceResetConfig config) {
        return utetry_2.utedo().utedo(config);
    }

    public Response brinotec(DrinkWaterRemindInfo info) {
        return uteelse.utedo().brinotec(info);
    }

    /**
     * Returns the handler's Future unchanged, with the callback passed through alongside the other
     * arguments. Nothing here waits on the Future.
     */
    public Future utedo(File file, String fileName, int type, FileService.Callback callback) {
        return utedefault.brinotec().utedo(file, fileName, type, callback);
    }

    public Response utefor(TimeClock timeClock) {
        return utenew_2.utedo().utedo(timeClock);
    }

    /**
     * Two ints go to utecase here, to utebreak in utefor(int, int), and to the utefor-package
     * utedo_2 in utedo(int, int).
     */
    public Response brinotec(int first, int second) {
        return utecase.utefor().utedo(first, second);
    }

    /**
     * Goes to utefinally, while the one-argument MultiCallback overload goes to uteconst and the
     * List one to utevoid, so the argument list alone picks the handler.
     */
    public Future utedo(int type, FileService.MultiCallback callback) {
        return utefinally.brinotec().utedo(type, callback);
    }

    public Response brinotec(RemindConfig config) {
        // brinotec and utedo with a RemindConfig both go to utebreak, but to different methods there.
        return utebreak.utedo().brinotec(config);
    }

    public Future utedo(FileService.MultiCallback callback) {
        return uteconst.utedo().utedo(callback);
    }

    public Response brinotec(WorkoutLength length) {
        return utefinally.brinotec().brinotec(length);
    }

    public Future utedo(SciSleepFileRequest request, FileService.MultiCallback callback) {
        return utethis.brinotec().utedo(request, callback);
    }

    public Response brinotec(TimeClock timeClock) {
        return uteswitch.utedo().brinotec(timeClock);
    }

    /**
     * Sends the file, request and callback to utebreak, which also takes the AutoStressConfig
     * call. The Future comes back unchanged.
     */
    public Future utedo(File file, StressFileRequest request, FileService.Callback callback) {
        return utebreak.utedo().utedo(file, request, callback);
    }

    public Response brinotec(ActivateWarrantyTimeConfig config) {
        // ActivateWarrantyTimeConfig reaches syvora.syvora_2 through brinotec and utebyte through
        // utedo.
        return syvora.syvora_2.utedo().utedo(config);
    }

    public Response utedo(DeviceInfoRequest request) {
        return utebyte.utefor().brinotec();
    }

    public Response brinotec(TimeDisplay display) {
        // brinotec(TimeDisplay) goes to syvora.utenew_2, while utedo(TimeDisplay) goes to uteswitch.
        return utenew_2.utedo().utedo(display);
    }

    public Response utedo(int first, int second, int third) {
        return utethis.brinotec().utedo(first, second, third);
    }

    public Response utedo(MotionFrameIndexRequest request) {
        return utethis.brinotec().utedo(request);
    }

    public Response utedo(RecordDetailRequest request) {
        return utefinally.brinotec().utedo(request);
    }

    public Response utedo(RecordRequest request) {
        return utefinally.brinotec().utedo(request);
    }

    /**
     * The frame requests MotionFrameIndexRequest, StateFrameIndex and StatusFrameCountRequest all
     * go to the utethis handler's utedo, which picks its overload from the argument's type.
     */
    public Response utedo(StateFrameIndex index) {
        return utethis.brinotec().utedo(index);
    }

    public Response utedo(StatusFrameCountRequest request) {
        return utethis.brinotec().utedo(request);
    }

    public Response utedo(WarningEventRequest request) {
        return utebreak.utedo().utedo(request);
    }

    public Response utedo(WorkoutPace pace) {
        return utefinally.brinotec().utedo(pace);
    }

    public Response utedo(DeviceResetConfig config) {
        return syvora.brinotec_2.brinotec().utedo(config);
    }

    public Response utedo(String first, String second) {
        return syvora_2.utedo().brinotec(1, first, second);
    }

    /**
     * VersionConfig goes to uteimport's brinotec. UpgradeConfig and DownloadConfig go to its
     * utedo, which also serves brinotec(File) and the no-argument utedo().
     */
    public Response utedo(VersionConfig config) {
        return uteimport.brinotec().brinotec(config);
    }

    public Response utedo(UpgradeConfig config) {
        return uteimport.brinotec().utedo(config);
    }

    public Response utedo(int first, int second) {
        return utefor.utedo_2.utedo().utedo(first, second);
    }

    /**
     * The contacts and SOS query listeners both reach syvora_2's utedo overloads. The listener
     * object is handed over as it is, and this class keeps no reference to it.
     */
    public Response utedo(ContactsQueryListener listener) {
        return syvora_2.utedo().utedo(listener);
    }

    public Response utedo(SosCallQueryListener listener) {
        return syvora_2.utedo().utedo(listener);
    }

    public Response utedo(ReplyDeviceContentInfo info) {
        // ReplyDeviceContentInfo and MessageInfo both go to the utefloat handler's brinotec, while
        // ReplyDeviceContentStatus and NotificationConfig use its utedo.
        return utefloat.utedo().brinotec(info);
    }

    /**
     * The three byte-array overloads reach three handlers: utedo goes to uteclass, utefor to
     * utewhile's utenew, and brinotec to utedouble's syvora.
     */
    public Response utedo(byte[] data) {
        return uteclass.utedo().utedo(data);
    }

    public Response utedo(GpsCoordinates coordinates) {
        return utevoid.brinotec().utedo(coordinates);
    }

    public Response utedo(MessageInfo message) {
        return utefloat.utedo().brinotec(message);
    }

    public Response utedo(AppPermissionSet permissionSet) {
        return utecase.utefor().utedo(permissionSet);
    }

    public Response utedo(List list) {
        return utefor.utenew_2.utedo().utetry(list);
    }

    public Response utedo(AITrainPlanReminderTime reminderTime) {
        return utefor.utedo_2.utedo().utedo(reminderTime);
    }

    public Response utedo(AIWatchStatus status) {
        return utefor.brinotec_2.utedo().utedo(status);
    }

    public Response utedo(AIWatchVoiceContent content) {
        return utefor.brinotec_2.utedo().utedo(content);
    }

    /**
     * ActivityRemind, BloodOxygenRemind, PaceZoneConfig and PhoneState go to the utethis handler's
     * utedo, while MotionGoalConfig and UserPhysicalInfo use its brinotec.
     */
    public Response utedo(ActivityRemind remind) {
        return utethis.brinotec().utedo(remind);
    }

    public Response utedo(MenstrualCapability capability) {
        return utefinal.utedo().utedo(capability);
    }

    public Response utedo(AtmosphereQuery query) {
        return uteextends.brinotec().utedo(query);
    }

    /**
     * AutoBpIntervalInfo, AutoMoodIntervalInfo, AutoStressConfig, HeartRateIntervalConfig and
     * WarningEventRequest all go to the utebreak handler's utedo, which tells them apart by type.
     * HeartRateZonConfig uses its brinotec.
     */
    public Response utedo(AutoBpIntervalInfo info) {
        return utebreak.utedo().utedo(info);
    }

    public Response utedo(AutoMoodIntervalInfo info) {
        return utebreak.utedo().utedo(info);
    }

    public Response utedo(AutoStressConfig config) {
        return utebreak.utedo().utedo(config);
    }

    public Response utedo(BloodOxygenRemind remind) {
        return utethis.brinotec().utedo(remind);
    }

    public Response utedo(ChatGptAnswerContent content) {
        // ChatGptAnswerContent, ChatGptStatus and ChatGptVoiceContent all go to the utefor-package
        // utenew_2, while the AIWatch status and voice content go to utefor.brinotec_2.
        return utefor.utenew_2.utedo().utedo(content);
    }

    public Response utedo(ChatGptStatus status) {
        return utefor.utenew_2.utedo().utedo(status);
    }

    public Response utedo(ChatGptVoiceContent content) {
        return utefor.utenew_2.utedo().utedo(content);
    }

    /**
     * AppPermissionSet, DeviceActiveInfo, DeviceDebugState, DevicePasswordConfig, ScreenInfoConfig
     * and SoundVibrationConfig all go to the utecase handler's utedo, chosen there by type.
     */
    public Response utedo(DeviceActiveInfo info) {
        return utecase.utefor().utedo(info);
    }

    public Response utedo(DeviceDebugState state) {
        return utecase.utefor().utedo(state);
    }

    public Response utedo(DeviceOperatorConfig config) {
        return utefinally.brinotec().utedo(config);
    }

    public Response utedo(DevicePasswordConfig config) {
        return utecase.utefor().utedo(config);
    }

    public Response utedo(ActivateWarrantyTimeConfig config) {
        return utebyte.utefor().utedo(config);
    }

    public Response utedo(DoNotDisturbInfo info) {
        return utechar.utedo().utedo(info);
    }

    public Response utedo(DownloadConfig config) {
        return uteimport.brinotec().utedo(config);
    }

    public Response utedo(DrinkWaterRemindInfo info) {
        return uteelse.utedo().utedo(info);
    }

    public Response utedo(FutureWeatherConfig config) {
        return uteextends.brinotec().utedo(config);
    }

    public Response utedo(HeadsetAccountConfig config) {
        return syvora.utefor_2.brinotec().utedo(config);
    }

    public Response utedo(HeartRateIntervalConfig config) {
        return utebreak.utedo().utedo(config);
    }

    public Response utedo(HeartRateZonConfig config) {
        return utebreak.utedo().brinotec(config);
    }

    public Response utedo(RemindConfig config) {
        return utebreak.utedo().utedo(config);
    }

    public Response utedo(HonorAccountConfig config) {
        return utecatch.utedo().utedo(config);
    }

    public Response utedo(ImageWatchFaceConfig config) {
        return utedefault.brinotec().brinotec(config);
    }

    public Response utedo(MenstrualCycleData data) {
        return utefinal.utedo().utedo(data);
    }

    public Response utedo(MorningNewsContentSwitch contentSwitch) {
        return uteshort.utedo().brinotec(contentSwitch);
    }

    public Response utedo(MotionGoalConfig config) {
        return utethis.brinotec().brinotec(config);
    }

    public Response utedo(MusicAppPlayInfo info) {
        return utethrow.utedo().brinotec(info);
    }

    /**
     * Goes to the utelong handler, which also takes the SyncFileRequest lists and the
     * FileInfoRequest calls. It returns a Response rather than a Future, even though it takes a
     * callback.
     */
    public Response utedo(MusicPlaylistBean playlist, FileService.Callback callback) {
        return utelong.utedo().utedo(playlist, callback);
    }

    public Response utedo(NotificationConfig config) {
        return utefloat.utedo().utedo(config);
    }

    public Response utedo(PaceZoneConfig config) {
        return utethis.brinotec().utedo(config);
    }

    public Response utedo(PhoneState state) {
        return utethis.brinotec().utedo(state);
    }

    public Response utedo(RegionLockConfig config) {
        return utecatch.utedo().utedo(config);
    }

    public Response utedo(ReplyDeviceContentStatus status) {
        return utefloat.utedo().utedo(status);
    }

    public Response utedo(WorkoutLength length) {
        return utefinally.brinotec().utedo(length);
    }

    public Response utedo(ScreenInfoConfig config) {
        return utecase.utefor().utedo(config);
    }

    public Response utedo(SoundVibrationConfig config) {
        return utecase.utefor().utedo(config);
    }

    public Response utedo(TemperatureParams params) {
        return utestatic.utedo().utedo(params);
    }

    public Response utedo(TimeDisplay display) {
        return uteswitch.utedo().utedo(display);
    }

    /**
     * Every weather-named config reaches uteextends: TodayWeatherConfig through brinotec, and
     * FutureWeatherConfig and WeatherErrorConfig through utedo. utedo(AtmosphereQuery), utegoto(),
     * utereturn(int) and utefor(List) use that handler too.
     */
    public Response utedo(TodayWeatherConfig config) {
        return uteextends.brinotec().brinotec(config);
    }

    public Response utedo(TrackNavigationRecordBean bean) {
        return utevoid.brinotec().brinotec(bean);
    }

    /**
     * Forwards both ints in the given order, together with the bean, to utethrows. Nothing here
     * checks them.
     */
    public Response utedo(int first, int second, TransactionDataBean bean) {
        return utethrows.utedo().utedo(first, second, bean);
    }

    public Response utedo(UserPhysicalInfo info) {
        return utethis.brinotec().brinotec(info);
    }

    public Response utedo(WeatherErrorConfig config) {
        return uteextends.brinotec().utedo(config);
    }

    public Response utedo(WorkOutManageInfo info) {
        return utefinally.brinotec().brinotec(info);
    }

    /**
     * WorkoutAbilityConfig, WorkoutPace, WorkoutLength and DeviceOperatorConfig go to utefinally's
     * utedo, while WorkOutManageInfo and WorkoutRealTimeData use its brinotec.
     * brinotec(WorkoutLength) also uses brinotec, so the two WorkoutLength overloads reach
     * different methods.
     */
    public Response utedo(WorkoutAbilityConfig config) {
        return utefinally.brinotec().utedo(config);
    }

    public Response utedo(WorkoutRealTimeData data) {
        return utefinally.brinotec().brinotec(data);
    }

    public Response utedo(SmartAuthorizationCode code) {
        return syvora.utedo_2.utedo().utedo(code);
    }

    public Response utedo(List list, AIAgentMemoSyncListener listener) {
        return utefor.utenew_2.utedo().utedo(list, listener);
    }

    /**
     * Forwards both ints, the plan and the callback to the utefor-package utedo_2, and returns its
     * Response rather than a Future.
     */
    public Response utedo(int first, int second, AITrainPlanBean bean, FileService.Callback callback) {
        return utefor.utedo_2.utedo().utedo(first, second, bean, callback);
    }

    public Response utedo(List list, AppQuickReplySyncListener listener) {
        return utefloat.utedo().utedo(list, listener);
    }

    public Response utedo(List list, ChatGptMemoSyncListener listener) {
        return utefor.utenew_2.utedo().utedo(list, listener);
    }

    /**
     * ContactsSyncListener and SmsReplySyncListener lists go to syvora_2,
     * AppQuickReplySyncListener to utefloat, and both memo listeners to the utefor-package
     * utenew_2. Each of these takes a raw List first, so the listener type alone picks the target.
     */
    public Response utedo(List list, ContactsSyncListener listener) {
        return syvora_2.utedo().utedo(list, listener);
    }

    public Response utedo(SyncFileRequest request, FileService.Callback callback) {
        // Builds a one-element list so a single request takes the same path as the list overload
        // below. A null request fails with NullPointerException at setFileType, before anything is
        // sent.
        List requests = new ArrayList<>();
        // The list overload sets the type again, so the request still goes out with 0 if either of
        // the two steps is removed on its own.
        request.setFileType(0);
        requests.add(request);
        // Resolves to utedo(List, FileService.Callback) on this class, so the one-element list
        // also goes through that method's loop.
        return utedo(requests, callback);
    }

    /**
     * Changes the caller's request objects in place before forwarding, so after the call each one
     * has had setFileType(0) applied. An empty list skips the loop and is forwarded as it is. A
     * null list or a null element fails with NullPointerException, and an element that is not a
     * SyncFileRequest fails with ClassCastException in the loop.
     */
    public Response utedo(List files, FileService.Callback callback) {
        // every request is sent with file type 0
        for (SyncFileRequest syncFileRequest : (List<SyncFileRequest>) files) {
            syncFileRequest.setFileType(0);
        }
        // Hands the same list object, not a copy, to the utelong handler.
        return utelong.utedo().utedo(files, callback);
    }

    public Response utedo(OfflineMapFileInfo info, FileService.Callback callback) {
        return utewhile.utedo().utedo(info, callback);
    }

    public Response utedo(List list, SmsReplySyncListener listener) {
        return syvora_2.utedo().utedo(list, listener);
    }

    /**
     * Returns the utevoid handler's Future, and passes the raw list on as given.
     */
    public Future utedo(List list, FileService.MultiCallback callback) {
        return utevoid.brinotec().utedo(list, callback);
    }

    public Future utedo(File file, int type, FileService.Callback callback) {
        return utedefault.brinotec().utedo(file, type, callback);
    }

    /**
     * The WatchFaceFile call and the File-with-type call both go to utedefault, which also
     * receives the ApplyWatchFace and ImageWatchFaceConfig calls and the four-argument File
     * upload.
     */
    public Future utedo(WatchFaceFile file, FileService.Callback callback) {
        return utedefault.brinotec().utedo(file, callback);
    }
}
