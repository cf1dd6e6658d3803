/*
 * Three fixed constants, whose declaration order sets each ordinal().
 */
package com.lanlelor.android.utils.pushhandler;

public enum PushDeepLink
{
    Request,
    GeneralMessage,
    ProIntroduction;
}
