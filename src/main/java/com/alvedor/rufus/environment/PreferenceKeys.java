/*
 * Holds string constants grouped into a top-level holder and two nested holders, SharedSettings
 * and User, which callers read as qualified static fields such as
 * PreferenceKeys.SharedSettings.MODE. None of these classes has state or behaviour. Every
 * constructor is private and throws AssertionError, so no instance can be made. Each field is a
 * static final String set from a literal, which makes it a compile-time constant that the compiler
 * copies into every class that reads it. A changed value therefore reaches a reader only once that
 * reader is recompiled.
 */
package com.alvedor.rufus.environment;

/**
 * Being final with a throwing private constructor, the class can be neither subclassed nor
 * instantiated; its two top-level fields sit outside both nested groups and are reached directly
 * as PreferenceKeys fields.
 */
public final class PreferenceKeys {
    public static final String SHARED_PREF_USER_CACHED_PASSWORDS = "UserCachedPasswords";
    public static final String SHARED_PREF_USER_EMAIL_TO_ID = "userEmailToId";

    /**
     * Throwing instead of leaving the body empty means even a reflective call that bypasses
     * private access fails rather than producing an instance.
     */
    private PreferenceKeys() {
        throw new AssertionError();
    }


    /**
     * Declared without static, SharedSettings is an inner class; it may still hold these fields
     * only because they are constant variables. Any instance would also need an enclosing
     * PreferenceKeys, which can never exist, so the throwing constructor below is a second
     * barrier.
     */
    public final class SharedSettings {
        public static final String ACTIVE_TIME = "prefRufusActiveTime";
        public static final String ANDROID_VERSION = "prefAndroidV";
        public static final String AUTO_CONNECT_HR_MONITOR = "prefAutoConnectHRMonitor";
        public static final String AUTO_LOGIN = "prefAutoLoginUser";
        public static final String BATTERY_TYPE = "prefRufusBattery";

        public static final String CONNECTION_TYPE = "prefConnectionType";
        public static final String CONTROLLER_VERSION = "prefControllerFirmwareV";

        public static final String CORE_COMMIT_VERSION = "prefRufusCoreCommitV";
        public static final String CORE_VERSION = "prefRufusCoreV";
        public static final String DATE_LAST_ACTIVITY = "prefDateLastActivity";
        public static final String DATEFORMAT = "prefDateFormat";

        public static final String DEFAULT_ANT_DEVICE = "prefDefaultAntDevice";
        public static final String DEFAULT_BLUETOOTH_DEVICE = "prefDefaultBluetoothDevice";
        public static final String DEFAULT_BT_SMART_DEVICE = "prefDefaultBTSmartDevice";
        public static final String DEFAULT_MOCKUP_DEVICE = "prefDefaultMockupDevice";
        public static final String ENABLE_DEBUG_OUTPUT = "prefEnableDebugOutput";
        public static final String ENABLE_DEVELOPER_SETTINGS = "prefEnableDeveloperSettings";
        public static final String ENABLE_GPS = "prefEnableGPS";
        public static final String ENABLE_GPS_ROUTE = "prefEnableGPSRoute";
        public static final String ENABLE_RSSI = "prefEnableRSSI";

        public static final String GOOGLE_MAPS = "prefGoogleMaps";
        public static final String GUI_VERSION = "prefSoftwareGuiV";
        /**
         * A field name and its text need not agree: HEARTRATE_CONTROL_MODE holds
         * "prefHeartRateControlResponse" and GUI_VERSION holds "prefSoftwareGuiV", so when tracing
         * where a value is used, search for the literal as well as the field name.
         */
        public static final String HEARTRATE_CONTROL_MODE = "prefHeartRateControlResponse";
        public static final String HEART_RATE_PLOT_MAX = "prefHeartRatePlotMax";
        public static final String HEART_RATE_PLOT_MIN = "prefHeartRatePlotMin";
        public static final String IS_DRY_RUN = "prefIsDryRun";

        public static final String LANGUAGE = "prefLanguage";
        public static final String LAST_LOGIN_USER_EMAIL = "prefAutoLoginUserEmail";
        public static final String LAST_LOGIN_USER_PASSWORD = "prefAutoLoginUserPassword";
        public static final String MAX_SPEED_CONSTRAINT = "prefMaxSpeedConstraint";
        public static final String MIN_SPEED_CONSTRAINT = "prefMinSpeedConstraint";
        public static final String MODE = "prefMode";
        public static final String NIGHT_MODE = "prefNightMode";

        public static final String PLOT_DISTANCE_RANGE = "prefPlotDistanceRange";
        public static final String PLOT_TIME_RANGE = "prefPlotTimeRange";
        public static final String PULSE_CONSTRAINT = "prefPulseConstraint";
        public static final String REMOTE_CONTROL_RESPOSE_TIME = "prefRemoteControlResponse";
        public static final String REST_HEART_BEAT = "prefUserRestHeartBeat";
        public static final String SERIAL_NUMBER = "prefRufusSerialNumber";

        public static final String SETTINGS_LAST_MODIFIED_DATE = "prefSettingsLastModifiedDate";
        public static final String SPEED_CONSTRAINT = "prefSpeedConstraint";
        public static final String SPEED_PLOT_MAX = "prefSpeedPlotMax";
        public static final String SPEED_PLOT_MIN = "prefSpeedPlotMin";
        public static final String SPEED_SMOOTHING_FACTOR = "prefSpeedSmoothingFactor";

        public static final String TIMEFORMAT = "prefTimeFormat";
        public static final String USB_CONNECTION_TYPE = "prefUSBConnectionType";
        public static final String TRAVELED_DISTANCE = "prefRufusTraveledDistance";
        public static final String UNITS = "prefUnits";

        /**
         * Same throwing guard as the outer constructor, so this group too stays a pure namespace
         * for its constants.
         */
        private SharedSettings() {
            throw new AssertionError();
        }
    }

    /**
     * Same inner, constant-only layout as SharedSettings. Its values do not share one naming
     * pattern: AVG_PACE is "avgPace", TRAINING_RUNS is "trainingruns" and CURRENT_TRAINING_RUNS is
     * "current_trainingRun", so a value cannot be worked out from its field name by any rule and
     * must be read here.
     */
    public final class User {
        public static final String ADDRESS1INVOICE = "prefAddress1Invoice";
        public static final String ADDRESS1SHIPPING = "prefAddress1Shipping";
        public static final String ADDRESS2INVOICE = "prefAddress2Invoice";
        public static final String ADDRESS2SHIPPING = "prefAddress2Shipping";
        public static final String AVG_CADENCE = "prefAvgCadence";
        public static final String AVG_PACE = "avgPace";

        public static final String BODYMASSINDEX = "prefBodyMassIndex";

        public static final String CITYINVOICE = "prefCityInvoice";
        public static final String CITYSHIPPING = "prefCityShipping";
        public static final String COMPANYINVOICE = "prefCompanyInvoice";
        public static final String COMPANYSHIPPING = "prefCompanyShipping";
        public static final String COUNTRYINVOICE = "prefAvgLength";
        public static final String COUNTRYINVOICEID = "prefCountryInvoiceId";
        public static final String COUNTRYSHIPPING = "prefCountryShipping";
        public static final String COUNTRYSHIPPINGID = "prefCountryShippingId";
        public static final String CURRENT_TRAINING_RUNS = "current_trainingRun";

        public static final String DATE_OF_BIRTH = "dateOfBirthOfUser";
        public static final String DELETED_TRAINING_RUNS_FOR_UPLOAD = "deleted_trainingruns_forupload";
        public static final String EMAIL = "prefEmail";

        public static final String FITNESSLEVEL = "prefFitnessLevel";
        public static final String GENDER = "genderOfUser";

        public static final String HEART_RATE_USER_MAX = "prefHeartRateUserMax";
        public static final String HEART_RATE_USER_MIN = "prefHeartRateUserMin";
        public static final String HEIGHT = "prefHeight";

        public static final String LAST_6_MONTH_RUN = "last6MonthRun";
        public static final String LAST_MONTH_RUN = "lastMonthRun";
        public static final String LAST_NAME_OF_USER = "lastNameOfUser";
        public static final String LAST_WEEK_RUN = "lastWeekRun";
        public static final String LATEST_RUN = "latestRun";

        public static final String NAME_OF_USER = "nameOfUser";
        public static final String PHONENUM = "prefPhoneNum";
        public static final String POSTALCODEINVOICE = "prefPostalCodeInvoice";
        public static final String POSTALCODESHIPPING = "prefPostalCodeShipping";
        public static final String PREVIOUS_SERVER_SESSION = "prefPrevServerSession";
        public static final String PREVIOUS_SERVER_URL = "prefPrevServerUrl";
        public static final String PROFILE_LAST_MODIFIED_DATE = "prefProfileLastModifiedDate";

        public static final String SKYPEID = "prefSkypeId";
        public static final String STATEINVOICE = "prefStateInvoice";
        public static final String STATEINVOICEID = "prefStateInvoiceId";
        public static final String STATESHIPPING = "prefStateShipping";
        public static final String STATESHIPPINGID = "prefStateShippingId";

        public static final String THIS_MONTH_RUN = "thisMonthRun";
        public static final String THIS_WEEK_RUN = "thisWeekRun";
        public static final String TRAINING_PLANS = "trainingplans";
        public static final String TRAINING_PLAN_SUBSCRIPTION = "trainingPlanSubscription";
        public static final String TRAINING_ROUTES = "trainingroutes";
        public static final String TRAINING_RUNS = "trainingruns";
        public static final String TRAINING_RUNS_FOR_UPLOAD = "trainingruns_forupload";
        public static final String TRAINING_RUNS_UPLOADED = "trainingruns_uploaded";
        public static final String TRAINING_WORKOUTS = "trainingunits";
        public static final String TREND = "runTrend";

        public static final String USERTYPE = "prefUserType";
        public static final String USER_NAME = "prefUserName";

        public static final String WEIGHT = "prefWeight";

        /**
         * Throws like the other constructors in this file, so User can only be used through its
         * static fields.
         */
        private User() {
            throw new AssertionError();
        }
    }
}
