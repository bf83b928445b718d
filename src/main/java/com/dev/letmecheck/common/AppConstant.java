/*
 * Holds the string keys and integer codes shared across the app: JSON field names read from server
 * replies, settings keys, request parameter names, fragment and location message codes, and the
 * server base URL with its endpoint paths. The class is final, so it can't be subclassed, and
 * every member is static. REQUEST_MCSS_URL is the only member that is not final, so it can be
 * reassigned at runtime, and readers such as TemplateWebActivity.isServerUrl see the new value on
 * their next call.
 */
package com.dev.letmecheck.common;

public final class AppConstant {

    /**
     * MCSS 状态码 、 状态信息 字段
     */
    public final static String RESPONSE_STATUS      = "status";
    /**
     * These are reply field names in two parallel pairs, status/msg and errorCode/errorMsg, with
     * the payload under data; they name keys, not the values found under them.
     */
    public final static String RESPONSE_MSG         = "msg";
    public final static String RESPONSE_STATUS_ERROR= "errorCode";
    public final static String RESPONSE_MSG_ERROR   = "errorMsg";
    public final static String RESPONSE_RESULT      = "data";
    public final static String RESPONSE_MSG_SUCCESS = "success";

    /**
     * 设置SP
     */
    public final static String SETTINGS_SERVADDR   = "getAddr";
    /**
     * Keys for stored settings; each names an entry, and the strings stored under them are
     * separate from these names.
     */
    public final static String SETTINGS_USERINFO   = "getUserInfo";
    public final static String SETTINGS_ISMEMORY   = "isMemory";

    /**
     * String flags; values read back from storage or the network are distinct String objects, so
     * compare them with equals rather than ==.
     */
    public static final String YES                  = "yes";
    public static final String NO                   = "no";
    public static final String NULL                   = "";

    /**
     * MCSS 网络传参 (公共参数 = 请求参数)
     */
    public final static String PARAM_TYPE               = "requestType";
    /**
     * Parameter names sent with requests; renaming one changes what the server receives, so the
     * values must stay exactly as the server expects.
     */
    public final static String PARAM_LOGIN_CLIENT_PLATFORM	= "clientPlatform";
    public final static String PARAM_LOGIN_CLIENT_VERSION	= "versionNo";
    public final static String PARAM_LOGIN_CLIENT_INFO		= "clientInfo";
    public final static String PARAM_LOGIN_CLIENT_IOS		= "iosServiceToken";
    public final static String PARAM_SESSIONID              = "sessionId";

    public final static String PARAM_LOGIN_ID               = "loginId";
    public final static String PARAM_LOGIN_PASSWD           = "password";
    public final static String PARAM_LOGIN_DEVICETOKEN       = "deviceToken";
    public final static String PARAM_SEVADDR                = "sevAddr";

    public final static String PARAM_TAGTYPE               = "tagType";
    public final static String PARAM_COLLECTTYPE            = "collectType";


    /**
     * 微信
     */
    public final static String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     *  Fragment 记号
     */
    public static final int HOME_FRAGMENT_CODE = 0;
    /**
     * Fragment codes are identifiers, not positions: the values skip numbers (0, 1, 3, 4, then 10
     * and up), so they can't be used as indexes into a list of fragments.
     */
    public static final int HISTORY_FRAGMENT_CODE = 1;
    public static final int COLLECTION_FRAGMENT_CODE = 3;
    public static final int MORE_FRAGMENT_CODE = 11;
    public static final int MY_FRAGMENT_CODE = 4;
    public static final int LUCKY_FRAGMENT_CODE = 12;

    public static final int ABOUT_HELP_FRAGMENT_CODE    = 12;
    public static final int ABOUT_SAFETY_FRAGMENT_CODE  = 10;

    public static final int RULE_FRAGMENT_CODE  = 10;
    public static final int GIFT_FRAGMENT_CODE  = 13;


    /**
     * Config
     */
    public static class Config {
        // 位置 - 最小时间
        public static final int LOCATION_LISTEN_MIN_TIME        = 5000;
        // 位置 - 最小距离
        public static final int LOCATION_LISTEN_MIN_DISTANCE    = 1000;
    }


    /**
     * 异步获取位置消息
     */
    public static final int LOCATION_WAIT_CODE          = 784000;
    /**
     * Location message codes run consecutively from 784000, far above the small what values used
     * elsewhere (1 and 2 in TemplateThread, 0 to 100 for web progress), so they can share a
     * Handler without being mistaken for those.
     */
    public static final int LOCATION_SUCCESS_CODE       = 784001;
    public static final int LOCATION_ERROR_CODE         = 784002;
    public static final int LOCATION_REMOVE_LISTEN_CODE = 784003;

    /**
     * MCSS Server Method
     */
    public static String REQUEST_MCSS_URL = "http://mobile.example";

    public final static String REQUEST_LOGIN                    = "/a/login";           // 登陆
    public final static String REQUEST_LOGOUT                   = "/a/logout";          // 登出
    public final static String REQUEST_CHANGE_NICKNAME          = "/a/changeNickname";  // 修改昵称
    public final static String REQUEST_CHANGE_PWD               = "/a/changePwd";       // 修改密码
    public final static String REQUEST_SIGNIN                   = "/a/signIn";          // 签到
    public final static String REQUEST_COLLECT                  = "/a/myCollect";       // 自己的收藏夹
    public final static String REQUEST_VIEW_COLLECT             = "/a/collect";         // 收藏
    public final static String REQUEST_ACTIVITY                 = "/a/activity";        // 活动
    public final static String REQUEST_CHANGEPHOTO              = "/a/changePhoto";     // 修改头像
    public final static String REQUEST_VIEW                     = "/view";
    public final static String REQUEST_NEWVERSIONINFO           = "/newVersionInfo";    // 版本信息
    public final static String REQUEST_VERSIONCHECK             = "/versionCheck";      // 是否更新
    public final static String REQUEST_GETIMG                   = "/getImage";          // 获取图片
    public final static String REQUEST_SCOREDETAIL              = "/a/scoreDetail";     // 积分
    public final static String REQUEST_SCORERULE                = "/a/scoreRule";       // 积分 - 规则
    public final static String REQUEST_PERSONAL                 = "/a/personal";        // 用户信息
    public final static String REQUEST_SECURITYCENTER           = "/securityCenter";    // 安全中心
    public final static String REQUEST_SPECIALSCAN              = "/specialScan";       // 特殊二维码
    public final static String REQUEST_ADIMGDOWNLOAD            = "/adImgDownload";     // 广告图片
    public final static String REQUEST_TERMSOFSERVICE           = "/termsOfService";    // 服务条款
    public final static String REQUEST_VALIDATECODE             = "/validateCode";      // 验证码
    public final static String REQUEST_LOGINRANDOM              = "/loginRandom";       // 验证码

    /**
     * The forgot-password and register flows each use three paths: two steps plus a separate path
     * for sending the confirmation code.
     */
    public final static String REQUEST_FORGET_STEP1             = "/forgetPwd/step1";                 // 忘记密码 step1
    public final static String REQUEST_FORGET_STEP2             = "/forgetPwd/step2";                 // 忘记密码 step2
    public final static String REQUEST_FORGET_SENDRANDOMCODE    = "/forgetPwd/sendRandomCode";        // 忘记密码 确认码获取

    public final static String REQUEST_REGISTER_STEP1           = "/register/step1";                  // 注册 step1
    public final static String REQUEST_REGISTER_STEP2           = "/register/step2";                  // 注册 step2
    public final static String REQUEST_REGISTER_SENDRANDOMCODE  = "/register/sendRandomCode";         // 注册 确认码获取

    public final static String REQUEST_QUERYADVERTISEMENT       = "/queryAdvertisement";            // 广告查询
    public final static String REQUEST_ANSWERQUESTIONS          = "/answerQuestions";               // 回答问题

    public final static String REQUEST_PRIZE                    = "/a/userAwardList";               // 奖品 - 获取
    public final static String REQUEST_PRIZE_ADRRESS            = "/a/userAddr";               // 奖品 - 地址
    public final static String REQUEST_PRIZE_D                  = "/a/userAwardDetail";                 // 奖品 - 详情

    public final static String REQUEST_SCAN_HISTORY             = "/a/scanHistory";                 // 被扫历史
}
