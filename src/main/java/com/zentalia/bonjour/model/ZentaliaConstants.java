package com.zentalia.bonjour.model;

/**
 * regType "_zentalia._tcp" is the service type name used when browsing for devices.
 */
public class ZentaliaConstants {
    public static final String regType = "_zentalia._tcp";
}
