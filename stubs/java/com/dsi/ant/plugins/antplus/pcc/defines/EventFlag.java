/*
 * Stand-in for the ANT+ Android plugin library (served by no registry): only the members the app
 * uses. See pcc.AntPlusHeartRatePcc for what the stand-in simulates.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * Flags that come with an event. The app reads none, and the simulated strap's events carry an
 * empty set.
 */
public enum EventFlag {
}
