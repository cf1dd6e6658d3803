// Stand-in for Stripe's SourceTypeModel (com.stripe.android.model), written from the app's
// callers: a card source's 3D Secure support.
package com.stripe.android.model;

public abstract class SourceTypeModel {

    /**
     * This stub's Card keeps only the 3D Secure status; Stripe's also holds brand, last four
     * digits and expiry.
     */
    public static class Card extends SourceTypeModel {

        public enum ThreeDSecureStatus {
            Required("required"), Optional("optional"), NotSupported("not_supported"),
            Recommended("recommended"), Unknown("unknown");

            private final String code;

            ThreeDSecureStatus(String code) {
                this.code = code;
            }

            @Override
            public String toString() {
                return code;
            }
        }

        private final ThreeDSecureStatus threeDSecureStatus;

        Card(ThreeDSecureStatus threeDSecureStatus) {
            this.threeDSecureStatus = threeDSecureStatus;
        }

        public ThreeDSecureStatus getThreeDSecureStatus() {
            return threeDSecureStatus;
        }
    }
}
