/*
 * Reports whether saving the profile succeeded, under two interchangeable method names per
 * outcome. Because each default only forwards to its partner, an implementation that overrides
 * neither method of a pair recurses until a StackOverflowError.
 */
package com.lanlelor.android.raw.listeners;

/**
 * Result of saving the user's profile after a login. Screens implement one of the two pairs of
 * names; each name of a pair calls the other, so a caller may use either. An implementer must
 * override at least one method of each pair.
 */
public interface ParseUserUpdateListener {

    default void onUserUpdateSuccess(boolean isForNewUser) {
        parseUserUpdateSuccessful(isForNewUser);
    }

    default void parseUserUpdateSuccessful(boolean newUserSignup) {
        onUserUpdateSuccess(newUserSignup);
    }

    default void onUserUpdateFailure(Object error) {
        parseUserUpdateFailure(error);
    }

    default void parseUserUpdateFailure(Object error) {
        onUserUpdateFailure(error);
    }
}
