/*
 * Central constants for this French edition: asset path prefixes, server endpoints, request
 * parameter names, stored preference keys, broadcast action names, integer codes for prayer types,
 * settings modes and month states, plus shared date formatters. The date formatters are the only
 * members that run code when the class loads. They read the edition locale at that moment, so they
 * use whatever CommonsBase.EDITION_LOCALE holds when Commons is first initialised.
 */
package com.ralrilia.ralrilia.us;

import java.text.SimpleDateFormat;

/**
 * Edition-wide constants. EDITION_LOCALE is inherited from CommonsBase, so Commons.EDITION_LOCALE
 * is the same field that Ralrilia.onCreate may reassign.
 */
public class Commons extends CommonsBase{
    // base setting
    public static final int SETTINGS_DEFAULT_FONT_SIZE = 2;
    /**
     * Index into the PRAYER_BACKGROUND_* arrays below, so the default 0 selects ivory.
     */
    public static final int SETTINGS_DEFAULT_BACKGROUND_COLOR = 0;

    // events
    public static final int DIALOG_CLOSED_CODE = 5379;

    public static final String HTML_PREFIX = "html/";
    /**
     * Hard-coded to the FR media channel, which matches EDITION_CODE in CommonsBase. Another
     * edition needs this path and COVER_PREFIX changed together.
     */
    public static final String RESOURCES_PREFIX = "mediaChannels/ANDROID/FR/";
    public static final String PDF_PREFIX = "pdf/";
    public static final String MP3_PREFIX = "mp3/";
    /**
     * Format pattern with two %s slots, filled in order by String.format. The first goes before
     * "images/" and the second after it.
     */
    public static final String COVER_PREFIX = "mediaChannels/ANDROID/FR/%s/images/%s";
    public static final String IMAGES_PREFIX = "images/";
    public static final String SERVER_URL = "https://api.content-server.example:8443";
    /**
     * Concatenated at compile time, so this always has SERVER_URL as its prefix.
     */
    public static final String SERVER_RESOURCES_URL = SERVER_URL + "/ralrilia/resources/";

    public static final String FORGOT_PASSWORD_ACTION = "forgotpassword";
    public static final String SMALL_COVER_POSTFIX = "_small";
    public static final String LOGIN_CODE_OK = "00";

    /**
     * Negative sentinel kept apart from real month ids such as CURRENT_MONTH_ID.
     */
    public static final long UNCLASSIFIED_MONTH_DOWNLOAD = -1;
    public static final long CURRENT_MONTH_ID = 19;


    /**
     * Built with the default locale. The formatters below use the edition locale.
     */
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * EDITION_LOCALE is read once, when this class is initialised. Later assignments to it do not
     * reach an existing formatter unless the field itself is replaced, which is possible because
     * these fields are not final.
     */
    public static SimpleDateFormat STAT_YEAR_MONTH_DAY_FORMAT = new SimpleDateFormat("yyyyMMdd", Commons.EDITION_LOCALE);
    public static SimpleDateFormat STAT_YEAR_MONTH_FORMAT = new SimpleDateFormat("yyyyMM", Commons.EDITION_LOCALE);
    /**
     * "MMMM" yields the full month name in the edition locale, so March 2024 prints as "mars 2024"
     * under Locale.FRANCE.
     */
    public static SimpleDateFormat MONTH_YEAR_FORMAT = new SimpleDateFormat("MMMM yyyy", Commons.EDITION_LOCALE);
    public static SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("MMMM", Commons.EDITION_LOCALE);
    /**
     * "EEEE" yields the full weekday name, for example "lundi" under Locale.FRANCE.
     */
    public static SimpleDateFormat DAY_OF_WEEK_FORMAT = new SimpleDateFormat("EEEE", Commons.EDITION_LOCALE);

    // table keys
    public static final String PARAM_MONTH_ID = "month_id";
    public static final String PARAM_YEAR = "year";
    public static final String PARAM_MONTH = "month";
    public static final String PARAM_DATE = "date";

    public static final String PARAM_HOUR = "hour";
    public static final String PARAM_DAY = "day";
    public static final String PARAM_IS_FORCE = "is_force";
    public static final String PARAM_FILE = "file";
    public static final String PARAM_LOGIN = "login";
    public static final String PARAM_PASSWORD = "password";

    public static final String PARAM_MODE = "mode";
    public static final String PARAM_PROMO_CODE = "promo_code";

    public static final String PARAM_MIN_TIMESTAMP = "min_timestamp";
    public static final String PARAM_MAX_TIMESTAMP= "max_timestamp";
    public static final String PARAM_STAT_INFO = "stat_info";

    public static final String PARAM_RALRILIA_PRAYER_ID_ARRAY = "ralrilia_prayer_id_array";

    public static final String PARAM_IS_NEW_MONTH_CHECKING = "is_new_month_checking";

    /**
     * The two removal flags are separate keys, so a caller can set either one alone.
     */
    public static final String PARAM_REMOVE_DAYS_AND_PRAYERS = "remove_days_and_prayers";
    public static final String PARAM_REMOVE_FULLY_RESOURCES= "remove_fully_resources";
    public static final String PARAM_IS_SPECIAL_MENU = "is_special_menu";

    public static final String PARAM_EVENT_NAME = "event_name";
    public static final String PARAM_EVENT_VALUE= "event_value";

    public static final String PARAM_RALRILIA_PRAYER_ID = "ralrilia_prayer_id";
    //other
    public static final String PARAM_NOTIFICATION_ID= "notification_id";
    public static final String PARAM_TITLE = "title";

    public static final float FONT_SIZE_SCALE = 0.2f;

    public static final int TRUE = 1;
    public static final int FALSE = 0;

    public static final int DEFAULT_SPLASH_SCREEN_TIME = 4000;
    public static final int DEFAULT_COVER_DISPLAY_TIME = 1000;

	/**
	 * Uses a tab for indentation, unlike the rest of the class.
	 */
	public static final String CHANNEL_NAME = "and";

    // prayer types
    public static final int PRAYER_UNDEFINED = -1;
    public static final int PRAYER_HTML = 1;
    public static final int PRAYER_MENU = 2;
    public static final int PRAYER_MP3 = 3;
    public static final int PRAYER_PDF = 4;
    public static final int PRAYER_MENU_MP3 = 5;
    public static final int PRAYER_ART_COMMENTARY = 6;

    // prayer player background
    public static final int[] PRAYER_BACKGROUND_COLOR = {R.color.prayer_background_ivory, R.color.prayer_background_white};
    public static final int[] PRAYER_MORE_BACKGROUND_COLOR = {R.color.prayer_background_white, R.color.more_prayers_background};
    public static final int[] PRAYER_BACKGROUND_TEXT = {R.string.settings_background_color_ivory, R.string.settings_background_color_white};
    public static final String[] PRAYER_BACKGROUND_TEXT_STRING = {"ivory", "white"};
    public static final int[] PRAYER_BACKGROUND_GFX = {R.drawable.ivory_icon, R.drawable.white_icon};

    // shared preferences names and keys
    public static final String PREFS_DATABASE = "database";
    public static final String PREFS_DATA_SAVE = "prefs_data_save";
    /**
     * Lives in the PREFS_DATA_SAVE file, not in PREFS_SAVE like the settings.* keys.
     */
    public static final String PREFS_DATA_SAVE_DEVICE_ID = "prefs_data_save.device_id";
    public static final String PREFS_SAVE = "settings";
    public static final String PREFS_SAVE_ALERT_EVENING = "settings.alert_noon";
    public static final String PREFS_SAVE_ALERT_EVENING_TIME = "settings.alert_noon_time";
    public static final String PREFS_SAVE_ALERT_MORNING = "settings.alert_morning";
    public static final String PREFS_SAVE_ALERT_MORNING_TIME = "settings.alert_morning_time";
    public static final String PREFS_SAVE_ALERT_NIGHT = "settings.alert_evening";
    public static final String PREFS_SAVE_ALERT_NIGHT_TIME = "settings.alert_evening_time";
    public static final String PREFS_SAVE_APP_OPEN_COUNTER = "settings.app_open_counter";
    public static final String PREFS_SAVE_AUTOMATIC_DOWNLOAD = "settings.automatic_download";
    public static final String PREFS_SAVE_BACKGROUND_COLOR = "settings.background_color";
    public static final String PREFS_SAVE_CURRENT_LANGUAGE = "settings.current_language";
    public static final String PREFS_SAVE_FIRST_CREATE_WAS_SKIPPED = "settings.first_create_was_skipped";
    public static final String PREFS_SAVE_FIRST_MONTH = "settings.first_month";
    public static final String PREFS_SAVE_FONT_SIZE = "settings.font_size";
    public static final String PREFS_SAVE_HAD_ANY_SUBSCRIPTION = "settings.had_any_subscription";
    public static final String PREFS_SAVE_LOGIN = "settings.login";
    public static final String PREFS_SAVE_NOTIFICATIONS = "settings.notifications";
    public static final String PREFS_SAVE_PASSWORD = "settings.password";
    public static final String PREFS_SAVE_PURCHASE_TOKEN = "settings.purchase_token";
    public static final String PREFS_SAVE_WARNING = "settings.warning";
    public static final String PREFS_SAVE_WARNING_WIFI = "settings.warning_wifi";

    // offline messaging
    public static final String FCM_TOPICS_MESSAGING_PREFIX = "ralrilia_android_";
    public static final String FCM_MESSAGE = "message";
    public static final String FCM_IMAGE = "image";
    public static final String FCM_URL = "url";

    // broadcast actions
    public static final String BROADCAST_OTHER_RESOURCES_DOWNLOADED = BuildConfig.APPLICATION_ID + "other_resources_downloaded";
    public static final String BROADCAST_ADS_DOWNLOADED = BuildConfig.APPLICATION_ID + "ads_downloaded";
    public static final String BROADCAST_USER_LOGGED = BuildConfig.APPLICATION_ID + "user_logged";
    public static final String BROADCAST_USER_NOT_LOGGED = BuildConfig.APPLICATION_ID + "user_not_logged";

    public static final String BROADCAST_DOWNLOAD_MONTH_ERROR = BuildConfig.APPLICATION_ID + "download_month_error";
    public static final String BROADCAST_CURRENT_MONTH_CHANGED = BuildConfig.APPLICATION_ID + "current_month_changed";

    //Play Market name
    public static final String ANDROID_PUBLISHER_NAME = "Ralrilia";

    // settings defaults
    public static final boolean SETTINGS_NOTIFICATIONS_DEFAULT = true;
    public static final boolean SETTINGS_WARNING_DEFAULT = true;
    public static final boolean SETTINGS_WARNING_WIFI_DEFAULT = true;
    public static final boolean SETTINGS_AUTOMATIC_DOWNLOAD_DEFAULT = false;

    // alert defaults, times in minutes of the day
    public static final boolean SETTINGS_ALERT_MORNING_DEFAULT = false;
    public static final int SETTINGS_ALERT_MORNING_TIME_DEFAULT = 450;
    public static final boolean SETTINGS_ALERT_EVENING_DEFAULT = true;
    public static final int SETTINGS_ALERT_EVENING_TIME_DEFAULT = 1080;
    public static final boolean SETTINGS_ALERT_NIGHT_DEFAULT = false;
    public static final int SETTINGS_ALERT_NIGHT_TIME_DEFAULT = 1260;

    // settings screen modes
    public static final int SETTINGS_LOGIN_MODE = 0;
    public static final int SETTINGS_CREATE_MODE = 1;
    public static final int SETTINGS_LOGIN_CREATE_MODE = 2;
    public static final int SETTINGS_FORCE_CREATE_MODE = 3;

    // loader IDs
    public static final int LOADER_DAYS = 1000;
    public static final int LOADER_MONTHS = 10000;
    public static final int LOADER_PRAYERS = 20000;

    public static final int PLAYER_BACKGROUND_IVORY = 0;
    public static final int PLAYER_BACKGROUND_WHITE = 1;

    public static final String CHANNEL_PRAYER_NOTIFICATIONS = "prayer_channel_notifications";
    public static final String CHANNEL_INFO_NOTIFICATIONS = "info_channel_notifications";

    /**
     * Month state codes run 0 to 4, with download progress rising from no rights to downloaded.
     */
    public static final int MONTH_STATE_NO_RIGHTS = 0;
    public static final int MONTH_STATE_RIGHTS_NOT_DOWNLOADED = 1;
    public static final int MONTH_STATE_RIGHTS_DOWNLOADING = 2;
    public static final int MONTH_STATE_RIGHTS_DOWNLOADED = 3;
    public static final int MONTH_STATE_RIGHTS_DOWNLOADED_CAN_BE_UPDATED = 4;

    public static final int DEFAULT_CONNECTION_TIMEOUT = 16000;
    public static final int DEFAULT_READ_TIMEOUT = 32000;

    /**
     * 15 minutes is 900,000 ms if a caller converts it to milliseconds.
     */
    public static final int MINIMAL_TIME_BETWEEN_DOWNLOADING_RESOURCES = 15; // in minutes

    public static final int ACTION_NONE = 0;
    public static final int ACTION_DOWNLOAD_MONTH = 1;
    public static final int ACTION_RETRY_DOWNLOAD_RESOURCES = 2;

    /**
     * Request codes must differ from one another so that activity results can be told apart.
     */
    public static final int IAB_REQUEST_CODE = 2810;
    public static final int SETTINGS_INVITE_REQUEST_CODE = 1231;

    /**
     * DAY_CODE, the three hour codes and DIALOG_CLOSED_CODE form one run from 5376 to 5380, so
     * each value is unique.
     */
    public static final int DAY_CODE = 5380;
    public static final int HOUR_CODE_MORNING = 5376;
    public static final int HOUR_CODE_EVENING = 5377;
    public static final int HOUR_CODE_NIGHT = 5378;

    public static final int BANNER_AD_WIDTH = 364;
    public static final int BANNER_AD_HEIGHT = 54;
}
