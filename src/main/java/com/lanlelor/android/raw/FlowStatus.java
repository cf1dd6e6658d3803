package com.lanlelor.android.raw;

/**
 * State of a background flow (signup campaigns).
 */
public enum FlowStatus {
    IDLE,
    IN_PROGRESS,
    FINISHED
}
