/*
 * Collects int codes for the kinds of data report the device pushes, which the doc comments tie to
 * IndicationReportCallback. Every member is a public static final int with a constant initializer,
 * so Java inlines each value into the classes that use it, and code compiled against an old value
 * keeps that value until it is recompiled. All values are distinct from one another. Declaration
 * order does not follow numeric order, so related codes are best found by their shared high byte
 * rather than by position.
 */
package com.yc.nadalsdk.constants;

/**
 * 数据上报回调数据类型
 */
public final class NotifyType {

    /**
     * 入电操作 挂断/接听
     * IndicationReportCallback
     */
    public static final int INCOMING_CALL_OPERATION = 0x401;

    /**
     * 入电拒接
     * IndicationReportCallback
     */
    public static final int INCOMING_CALL_REJECT = 0x402;

    /**
     * 来电请求
     * IndicationReportCallback
     */
    public static final int PHONE_STATE_REQUEST = 0x072a;

    /**
     * 健身，跑步等运动数据更新
     * IndicationReportCallback
     */
    public static final int FITNESS_DATA_UPDATE = 0x070f;

    /**
     * 设备检查升级请求
     * IndicationReportCallback
     */
    public static final int DEVICE_CHECK_UPGRADE_REQUEST = 0x090f;

    /**
     * 版本升级确认请求，固件接收到指令后会返回启动数据存储失败或者OTA升级网络下载失败
     * IndicationReportCallback
     */
    public static final int OTA_GET_DOWNLOAD_NETWORK = 0x0910;

    /**
     * 版本升级确认，固件接收到指令后返回OTA固件做状态查询
     * IndicationReportCallback
     */
    public static final int OTA_CONFIRM_DOWNLOAD = 0x0911;

    /**
     * 设备查询支持的功能
     * IndicationReportCallback
     */
    public static final int QUERY_SUPPORT_CAPABILITY = 0x0197;

    /**
     * 拍照控制，拍照，开启拍照预览
     * IndicationReportCallback
     */
    public static final int CAMERA_CONTROL = 0x0129;

    /**
     * 手机日程信息更新
     * IndicationReportCallback
     */
    public static final int HANDSET_INFO_NOTIFY = 0x0110;

    /**
     * 查找手机，发送找手机指令后会有提示声
     * IndicationReportCallback
     */
    public static final int FIND_MY_PHONE = 0x0b01;

    /**
     * 查找手表
     * IndicationReportCallback
     */
    public static final int FIND_WEAR_STATE = 0x0145;
    /**
     * Sits in the 0x01xx block with CAMERA_CONTROL, HANDSET_INFO_NOTIFY, CHECK_APP_PERMISSION and
     * FIND_WEAR_STATE. It is two below FIND_WEAR_STATE's 0x0145, and no constant here uses 0x0144.
     */
    public static final int SCREEN_AUTO_LIGHT = 0x0143;

    /**
     * 数据订正 请求获取数据订正(同步或上传)
     * <p>
     * IndicationReportCallback
     */
    public static final int HTTP_CONFIRM_AND_RE_TRANS = 0x3802;

    /**
     * 发送 APK 安装状态
     * IndicationReportCallback
     */
    public static final int CHECK_APP_PERMISSION = 0x0138;

    /**
     * 获取星历数据
     * IndicationReportCallback
     */
    public static final int EPHEMERIS_REQUIRED = 0x1F01;

    /**
     * 获取气压高度数据
     * IndicationReportCallback
     */
    public static final int ATMOS_PRESSURE_REQUIRED = 0x0F03;

    /**
     * 获取天气数据
     * IndicationReportCallback
     */
    public static final int WEATHER_DATA_REQUIRED = 0x0f04;

    /**
     * 文件传输回应，包含设备同步过来的数据变化
     * IndicationReportCallback
     */
    public static final int FILE_UPLOAD_REQUIRED = 0x2801;

    /**
     * 文件管理回应，设备回复当前接收的文件大小
     * IndicationReportCallback
     */
    public static final int FILE_MANAGER_REQUIRED = 0x1C01;
    /**
     * This is the only code in the class with high byte 0x21. Its place between
     * FILE_MANAGER_REQUIRED and the 0x32 menstrual group follows no numeric order.
     */
    public static final int GET_SYNERGY_NOTIFY_FEATURE = 0x2102;
    /**
     * Eight below HANDSET_INFO_NOTIFY's 0x0110, it is the lowest value in the 0x01xx block of this
     * class.
     */
    public static final int DEVICE_BATTERY_REPORT = 0x0108;

    /**
     * 获取APP请求实时更新菜单经期时间
     * IndicationReportCallback
     */
    public static final int GET_APP_MENSTRUAL_MODIFY_TIME = 0x3202;

    /**
     * 获取设备上的经期每日码流
     * IndicationReportCallback
     */
    public static final int GET_MENSTRUAL_CYCLE_DATA = 0x3203;

    /**
     * 获取设备上的缓存历史经期数据的请求帧
     * IndicationReportCallback
     */
    public static final int GET_MENSTRUAL_REQUEST_FRAME = 0x3206;

    /**
     * 读取设备返回给APP的请求帧
     * IndicationReportCallback
     */
    public static final int GET_MENSTRUAL_REPORT_FRAME_DATA = 0x3207;

    /**
     * 获取设备存储的经期历史数据帧数量
     * IndicationReportCallback
     */
    public static final int GET_MENSTRUAL_REPORT_FRAME_NUM = 0x3208;

    /**
     * 发送 eSIM 验证
     * IndicationReportCallback
     */
    public static final int ESIM_AUTHENTICATION = 0x1d02;

    /**
     * eSim配置 删除Profile通知
     * IndicationReportCallback
     */
    public static final int ESIM_DELETE_PROFILE_NOTIFY = 0x1d09;

    /**
     * 发送 eSIM 添加配置文件结果
     * IndicationReportCallback
     */
    public static final int ESIM_ADD_PROFILE_RESULT = 0x1d05;

    /**
     * 发送 eSIM 确认添加配置文件结果
     * IndicationReportCallback
     */
    public static final int ESIM_CONFIRM_RESULT = 0x1d04;

    /**
     * 获取私钥信息
     * IndicationReportCallback
     */
    public static final int GET_PRIVATE_KEY = 0xd201;


    /**
     * 查询目录CRC32
     * IndicationReportCallback
     */
    public static final int QUERY_DIRECTORY_CRC32_NOTIFY = 0x0285;
    /**
     * 获取大陆时间APP与设备同步/不同步开关
     * IndicationReportCallback
     */
    public static final int TIME_FOLLOWS_APP_SWITCH = 0x025d;
    /**
     * 获取语言APP与设备同步/不同步开关
     * IndicationReportCallback
     */
    public static final int LANGUAGE_FOLLOWS_APP_SWITCH = 0x025e;
    /**
     * 个人JL OTA选择模式
     * IndicationReportCallback
     */
    public static final int JL_OTA_SECOND_MODE = 0x025f;
    /**
     * 体感游戏通知
     * IndicationReportCallback
     */
    public static final int MOTION_SENSING_GAME_NOTIFY = 0x0260;


    /**
     * 手机网络状态
     */
    public static final int PHONE_NET_STATUS = 0x3705;

    /**
     * 开始 HTTP 请求
     * IndicationReportCallback
     */
    public static final int HTTP_REQUEST = 0x3801;

    /**
     * 停止 Http 请求
     * IndicationReportCallback
     */
    public static final int HTTP_REQUEST_CANCEL = 0x3803;

    /**
     * APP 操作进度上报
     * IndicationReportCallback
     */
    public static final int APP_OPERATION_PROGRESS = 0x2a02;

    /**
     * 设备状态请求(步数和当前分钟数)
     * IndicationReportCallback
     */
    public static final int DEVICE_EVENT_REPORT = 0xa0b;

    /**
     * ECG_PPG-检测room的单次测量心电数据
     * IndicationReportCallback
     */
    public static final int ECG_ATRIAL_SINGLE_DATA_NOTIFY = 0x2305;

    /**
     * ChatGPT 状态通知
     * IndicationReportCallback
     */
    public static final int CHAT_GPT_STATUS_NOTIFY = 0x0261;

    /**
     * 跳转绑定界面
     * IndicationReportCallback
     */
    public static final int DEVICE_PAIRED_STATE_NOTIFY = 0x025c;

    /**
     * 获取 V1 类型 方案 ID
     * IndicationReportCallback
     */
    public static final int APP_ICON_CONFIG = 0xd105;

    /**
     * 获取 V2 类型 方案 Id
     * IndicationReportCallback
     */
    public static final int APP_ICON_LIST_CONFIG = 0xd104;

    /**
     * 获取一触模式是否打开
     * IndicationReportCallback
     */
    public static final int GET_ONE_TOUCH_ABILITY = 0x270c;

    /**
     * 获取表盘设备上报
     * IndicationReportCallback
     */
    public static final int GET_WATCH_FACE_DEVICE_REPORT = 0x2705;

    /**
     * 语言翻译类型通知
     * IndicationReportCallback
     */
    public static final int AI_TRANSLATE_LAN_TYPE_NOTIFY = 0x0282;

    /**
     * 语言翻译试听通知
     * IndicationReportCallback
     */
    public static final int AI_TRANSLATE_LAN_PLAY_NOTIFY = 0x0283;

    /**
     * 语音助手配置通知
     * IndicationReportCallback
     */
    public static final int VOICE_ASSISTANT_CONFIG_NOTIFY = 0x0284;

    /**
     * 通讯录联系人
     * IndicationReportCallback
     */
    public static final int CONTACT_SYNC_TYPE = 0x0305;
    /**
     * 日程删除上报
     * IndicationReportCallback
     */
    public static final int TRANSACTION_DEVICE_ACTIVE_DELETE_NOTIFY = 0x0293;
    /**
     * 日程闹钟修改上报
     * IndicationReportCallback
     */
    public static final int TRANSACTION_DEVICE_ACTIVE_CHANGE_NOTIFY = 0x0294;
    /**
     * APP日程设定或修改上报
     * IndicationReportCallback
     */
    public static final int TRANSACTION_APP_SET_OR_CHANGE_NOTIFY = 0x0295;
    /**
     * APP日程删除上报
     * IndicationReportCallback
     */
    public static final int TRANSACTION_APP_ACTIVE_DELETE_NOTIFY = 0x0296;
    /**
     * 查询音乐播放状态
     * IndicationReportCallback
     */
    public static final int MUSIC_APP_STATUS = 0x2501;
    /**
     * 设备音乐文件信息
     * IndicationReportCallback
     */
    public static final int MUSIC_DEVICE_FILE_INFO = 0x2509;
    /**
     * 音乐设备控制
     * IndicationReportCallback
     */
    public static final int MUSIC_DEVICE_CONTROL = 0x2503;
    /**
     * VOICE_OPERATOR_NOTIFY and VOICE_CONTENT_NOTIFY take consecutive codes 0x3101 and 0x3102.
     * These are the only two values here with high byte 0x31.
     */
    public static final int VOICE_OPERATOR_NOTIFY = 0x3101;
    public static final int VOICE_CONTENT_NOTIFY = 0x3102;
    /**
     * GPS_DEVICE_PARAM and GPS_NETWORK_PARAM are the only codes with high byte 0x18. They use low
     * bytes 0x02 and 0x06, and nothing here takes 0x1803 to 0x1805.
     */
    public static final int GPS_DEVICE_PARAM = 0x1802;
    public static final int GPS_NETWORK_PARAM = 0x1806;

    /**
     * 读取音乐文件内容上报
     * IndicationReportCallback
     */
    public static final int REPORT_READ_MUSIC_FILE_CONTENT_NOTIFY = 0x0288;

    /**
     * Together with REPORT_READ_MUSIC_FILE_CONTENT_NOTIFY at 0x0288, this and the next constant
     * make three consecutive music codes, 0x0288, 0x0289 and 0x028a.
     */
    public static final int REPORT_READ_MUSIC_PLAYLIST_NOTIFY = 0x0289;
    public static final int REPORT_DELETE_MUSIC_PLAYLIST_NOTIFY = 0x028a;

    /**
     * 接收到设备电子卡激活通知
     * IndicationReportCallback
     */
    public static final int ELECTRONIC_CARD_ACTIVATION = 0x1A03;

    /**
     * 健身模块
     * IndicationReportCallback
     */
    public static final int WORKOUT_OPERATOR_REPORT = 0x1702;

    /**
     * 健身模块-运动总结
     * IndicationReportCallback
     */
    public static final int WORKOUT_SUMMARY_REPORT = 0x1709;


    /**
     * 健身模块-运动中管理数据上报
     * IndicationReportCallback
     */
    public static final int WORKOUT_MANAGE_DATE_REPORT = 0x170a;

    /**
     * 健身模块-运动中实时数据上报
     * IndicationReportCallback
     */
    public static final int WORKOUT_REAL_TIME_DATE_REPORT = 0x1711;

    /**
     * HEART_RATE_REPORT and HEART_RATE_RRI_REPORT are the only codes with high byte 0x19, at low
     * bytes 0x03 and 0x05.
     */
    public static final int HEART_RATE_REPORT = 0x1903;
    public static final int HEART_RATE_RRI_REPORT = 0x1905;

    /**
     * 设备复位通知
     * IndicationReportCallback
     */
    public static final int DEVICE_RESET_NOTIFY = 0x3c04;

    /**
     * WEAR_ENGINE_MESSAGE_NOTIFY and WEAR_ENGINE_NOTIFY_TEMPLATE share high byte 0x35 at 0x3502
     * and 0x3503. WEAR_ENGINE_P2P_MESSAGE is alone under 0x34, so the three names do not share one
     * prefix.
     */
    public static final int WEAR_ENGINE_MESSAGE_NOTIFY = 0x3502;
    public static final int WEAR_ENGINE_NOTIFY_TEMPLATE = 0x3503;
    public static final int WEAR_ENGINE_P2P_MESSAGE = 0x3401;

    /**
     * 表盘及数据文件文件接收传送回调
     * IndicationReportCallback
     */
    public static final int DEVICE_FILE_NOTIFY = 0x2c07;

    /**
     * 设备主动上报Modem Log 结果标志
     * IndicationReportCallback
     */
    public static final int MODEM_LOG_REPORT = 0x0a11;

    /**
     * 手机开启/关闭亮屏时间同步
     * IndicationReportCallback
     */
    public static final int DEVICE_SCREEN_ON_DURATION_NOTIFY = 0x265;

    /**
     * 设备语言切换
     * IndicationReportCallback
     */
    public static final int DEVICE_SET_LANGUAGE_NOTIFY = 0x264;

    /**
     * 活动提醒
     * IndicationReportCallback
     */
    public static final int ACTIVITY_REMIND_NOTIFY = 0x0262;

    /**
     * 当前分钟运动数据
     * IndicationReportCallback
     */
    public static final int MOTION_CURRENT_MINUTE_NOTIFY = 0x263;

    /**
     * 血氧持续测量开关
     * IndicationReportCallback
     */
    public static final int CONTINUOUS_BLOOD_OXYGEN_NOTIFY = 0x266;

    /**
     * 心率最低值提醒
     * <p>
     * IndicationReportCallback
     */
    public static final int HEART_RATE_LOWEST_REMIND_NOTIFY = 0x269;

    /**
     * 心率持续测量
     * <p>
     * IndicationReportCallback
     */
    public static final int CONTINUOUS_HEART_RATE_NOTIFY = 0x26f;

    /**
     * 心情系数持续测量(单位分钟)
     * <p>
     * IndicationReportCallback
     */
    public static final int MOOD_INTERVAL_NOTIFY = 0x26d;


    /**
     * 血氧持续测量
     * <p>
     * IndicationReportCallback
     */
    public static final int OXYGEN_INTERVAL_NOTIFY = 0x26b;

    /**
     * 压力持续测量(单位分钟)
     * <p>
     * IndicationReportCallback
     */
    public static final int STRESS_INTERVAL_NOTIFY = 0x26c;

    /**
     * ai app 状态
     */
    public static final int AI_WATCH_STATUS_NOTIFY = 0x276;

    /**
     * ai 语音控制
     */
    public static final int AI_WATCH_VOICE_DATA_NOTIFY = 0x277;


    /**
     * 自动血压测量
     * <p>
     * IndicationReportCallback
     */
    public static final int AUTO_BP_INTERVAL_NOTIFY = 0x26e;

    /**
     * 血氧低值提醒
     * <p>
     * IndicationReportCallback
     */
    public static final int BLOOD_OXYGEN_LOWEST_REMIND_NOTIFY = 0x267;

    /**
     * 心率高值提醒
     * <p>
     * IndicationReportCallback
     */
    public static final int HEART_RATE_HIGHEST_REMIND_NOTIFY = 0x268;

    /**
     * 心率间隔心率
     */
    public static final int HEART_RATE_INTERVAL_NOTIFY = 0x26a;

    /**
     * 自动血压测量开关
     */
    public static final int AUTO_BP_SWITCH_NOTIFY = 0x272;

    /**
     * 自动情绪测量开关
     */
    public static final int AUTO_MOOD_SWITCH_NOTIFY = 0x271;

    /**
     * 上报自动压力测量开关
     * IndicationReportCallback
     */
    public static final int AUTO_STRESS_SWITCH_NOTIFY = 0x270;

    /**
     * 压测结果通知
     */
    public static final int STRESS_TEST_RESULT_NOTIFY = 0x274;

    /**
     * Gpt 控制
     */
    public static final int GPT_VOICE_DATA_NOTIFY = 0x275;

    /**
     * 喝水提醒
     */
    public static final int DRINK_WATER_REMIND_NOTIFY = 0x278;

    /**
     * AI 智能体类型通知
     */
    public static final int AI_AGENT_TYPE_NOTIFY = 0x27c;


    /**
     * 体感游戏状态通知
     */
    public static final int MOTION_SENSING_GAME_STATUS_NOTIFY = 0x27a;

    /**
     * 午休免打扰通知
     */
    public static final int LUNCH_BREAK_NO_REMIND_NOTIFY = 0x279;

    /**
     * 运动识别通知
     */
    public static final int MOTION_RECOGNITION_NOTIFY = 0x27e;


    /**
     * 免打扰
     */
    public static final int DO_NOT_DISTURB_NOTIFY = 0x273;


    /**
     * 设备密码
     */
    public static final int DEVICE_PASSWORD_NOTIFY = 0x27d;
    /**
     * 查询屏幕信息
     */
    public static final int SCREEN_INFO_NOTIFY = 0x27f;

    /**
     * 提示音效
     */
    public static final int SOUND_VIBRATION_NOTIFY = 0x280;

    /**
     * 设备闹钟变化通知
     */
    public static final int DEVICE_ALARM_CHANGE_NOTIFY = 0x287;
    /**
     * 0x27b lies between MOTION_SENSING_GAME_STATUS_NOTIFY at 0x27a and AI_AGENT_TYPE_NOTIFY at
     * 0x27c. With it, every value from 0x025c through 0x0296, 59 codes, is taken by exactly one
     * constant here, so a new code in that range would collide with an existing one.
     */
    public static final int WORLD_CLOCK_NOTIFY = 0x27b;

    /**
     * 设备删除联系人通知
     */
    public static final int DEVICE_DELETE_CONTACTS_NOTIFY = 0x286;

    /**
     * 设备活动状态通知
     */
    public static final int DEVICE_ACTIVE_STATE_NOTIFY = 0x281;

    /**
     * 设备回复状态
     */
    public static final int DEVICE_REPLY_STATUS_NOTIFY = 0x28b;

    /**
     * 设备回复的语音数据
     */
    public static final int DEVICE_REPLY_VOICE_DATA_NOTIFY = 0x28c;

    /**
     * 设备回复的指令编号和内容
     */
    public static final int DEVICE_REPLY_MESSAGE_ID_CONTENT_NOTIFY = 0x28d;

    /**
     * 设备回复的指令编号、内容和表情
     */
    public static final int DEVICE_REPLY_MESSAGE_ID_CONTENT_EMOJI_NOTIFY = 0x28e;

    /**
     * 心率警报状态
     */
    public static final int HEART_RATE_ALARM_STATUS_NOTIFY = 0x28f;


    /**
     * 晨间简报 开启状态变化时上报
     */
    public static final int MORNING_NEWS_ENABLE_NOTIFY = 0x291;

    /**
     * 晨间简报 内容开关变化时上报
     */
    public static final int MORNING_NEWS_CONTENT_SWITCH_NOTIFY = 0x292;


    /**
     * 体温测量结果通知
     */
    public static final int TEMPERATURE_TEST_RESULT_NOTIFY = 0x290;

    /**
     * P2PUUID Socket 数据连接通知
     */
    public static final int SOCKET_CONNECT = 0x3701;
    /**
     * SOCKET_SEND_DATA, SOCKET_RECEIVE_DATA and SOCKET_CLOSE_CONNECT follow SOCKET_CONNECT's
     * 0x3701 in steps of one. PHONE_NET_STATUS at 0x3705 completes the 0x37 group, so 0x3701
     * through 0x3705 are all taken.
     */
    public static final int SOCKET_SEND_DATA = 0x3702;
    public static final int SOCKET_RECEIVE_DATA = 0x3703;
    public static final int SOCKET_CLOSE_CONNECT = 0x3704;

    /**
     * WEB_SOCKET数据通知
     */
    public static final int WEB_SOCKET_CONNECT = 0x3901;
    /**
     * In the 0x39 group the values used are 0x3901, 0x3902, 0x3904 and 0x3905.
     */
    public static final int WEB_SOCKET_SEND = 0x3902;

    /**
     * WEB_SOCKET_CLOSE at 0x3905 is declared before WEB_SOCKET_DATA_CONFIRM at 0x3904. Declaration
     * order here has no bearing on the values.
     */
    public static final int WEB_SOCKET_CLOSE = 0x3905;
    public static final int WEB_SOCKET_DATA_CONFIRM = 0x3904;

    /**
     * The four smart-glasses codes run 0x0385 through 0x0388, with DEVICE_RESET declared last at
     * 0x386. Writing 0x385 with three digits and 0x0387 with four changes nothing, since leading
     * zeros do not alter a hex int. CONTACT_SYNC_TYPE at 0x0305 is the only other 0x03xx code
     * here.
     */
    public static final int SMART_GLASSES_STATE_NOTIFY = 0x385;
    public static final int SMART_GLASSES_IMAGE_DATA_NOTIFY = 0x0387;
    public static final int SMART_GLASSES_IMAGE_AUDIO_NOTIFY = 0x0388;

    /**
     * Declared after the image and audio codes, it still takes 0x386, which falls between
     * SMART_GLASSES_STATE_NOTIFY at 0x385 and SMART_GLASSES_IMAGE_DATA_NOTIFY at 0x0387.
     */
    public static final int SMART_GLASSES_DEVICE_RESET_NOTIFY = 0x386;
}
