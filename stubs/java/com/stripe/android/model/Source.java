// Stand-in for Stripe's Source (com.stripe.android.model), written from the app's callers: a
// card source; the stand-in's cards never ask for 3D Secure.
package com.stripe.android.model;

public class Source {
    private final String id;
    private final SourceTypeModel sourceTypeModel;

    public Source(String id) {
        this(id, SourceTypeModel.Card.ThreeDSecureStatus.NotSupported);
    }

    public Source(String id, SourceTypeModel.Card.ThreeDSecureStatus threeDSecureStatus) {
        this.id = id;
        this.sourceTypeModel = new SourceTypeModel.Card(threeDSecureStatus);
    }

    public String getId() {
        return id;
    }

    public SourceTypeModel getSourceTypeModel() {
        return sourceTypeModel;
    }
}
