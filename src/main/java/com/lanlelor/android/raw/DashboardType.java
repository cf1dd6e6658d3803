/*
 * Selects which of three lists the dashboard shows; the constants carry no data.
 */
package com.lanlelor.android.raw;

/**
 * What the dashboard screen lists.
 */
public enum DashboardType {
    NORMAL_USER,
    OLD_CLOSED_REQUESTS,
    PROFESSIONAL_INBOX
}
