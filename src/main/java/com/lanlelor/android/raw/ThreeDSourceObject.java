/*
 * Four public text fields with no constructor logic, getters or validation.
 */
package com.lanlelor.android.raw;

public class ThreeDSourceObject {
    public String url;
    public String returnUrl;
    public String status;
    public String failureReason;
}
