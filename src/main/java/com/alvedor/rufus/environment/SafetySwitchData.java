package com.alvedor.rufus.environment;

/**
 * Has no fields, so an instance carries no data beyond its type.
 */
public class SafetySwitchData {
}
