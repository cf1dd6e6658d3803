/*
 * Names three image slots; their ordinals are 0, 1 and 2.
 */
package com.lanlelor.android.raw;

/**
 * Which of the three image slots a picked image goes to.
 */
public enum AddImageEnum {
    ImageOne,
    ImageTwo,
    ImageThree
}
