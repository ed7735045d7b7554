package com.zentalia.statistics.utils;

/**
 * Has no constants, so null is the only value a ReportType variable can hold.
 */
public enum ReportType {
}
