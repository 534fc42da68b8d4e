/*
 * Stand-in for the ANT+ Android plugin library (served by no registry): only the members the app
 * uses. See pcc.AntPlusHeartRatePcc for what the stand-in simulates.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * Outcome of an access request or reason a scan stopped.
 */
public enum RequestAccessResult {
    SUCCESS, USER_CANCELLED, CHANNEL_NOT_AVAILABLE, OTHER_FAILURE, DEPENDENCY_NOT_INSTALLED,
    SEARCH_TIMEOUT, BAD_PARAMS, ADAPTER_NOT_DETECTED, UNRECOGNIZED
}
