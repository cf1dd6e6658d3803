/*
 * Declares an empty class that holds no fields, methods or behavior.
 */
package com.lanlelor.android.utils;

public class PlistMerger
{
}
