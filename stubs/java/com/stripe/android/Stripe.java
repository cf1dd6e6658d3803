// Stand-in for Stripe's legacy client (com.stripe.android.Stripe), written from the app's callers
// (CardInfoActivity). Payments are a service that is not reachable here: every card is declined
// (onError) unless a test's own call to setTestCardsApproved(true) approves them, in which case
// sources come back without 3D Secure (3D Secure required for Stripe's test card 4000000000003063)
// and tokens are issued. Callbacks run on the main Looper.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Source;
import com.stripe.android.model.SourceParams;
import com.stripe.android.model.SourceTypeModel;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {
    private static boolean cardsApproved = false;

    /** Test hook: true makes cards pass, false (the default) declines them. */
    public static void setTestCardsApproved(boolean approved) {
        cardsApproved = approved;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String publishableKey;

    public Stripe(Context context, String publishableKey) {
        this.publishableKey = publishableKey;
    }

    public void createSource(SourceParams params, ApiResultCallback<Source> callback) {
        // Local checks plus the test hook decide here; the real client sends the card to Stripe's
        // API, which decides.
        boolean approved = cardsApproved && params.getCard().validateCard();
        main.post(() -> {
            if (approved) callback.onSuccess(new Source("src_" + UUID.randomUUID().toString().replace("-", ""),
                    "4000000000003063".equals(params.getCard().getNumber())
                            ? SourceTypeModel.Card.ThreeDSecureStatus.Required : SourceTypeModel.Card.ThreeDSecureStatus.NotSupported));
            else callback.onError(new Exception("Your card was declined."));
        });
    }

    public void createToken(com.stripe.android.model.Card card, ApiResultCallback<Token> callback) {
        boolean approved = cardsApproved && card.validateCard();
        main.post(() -> {
            if (approved) callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "")));
            else callback.onError(new Exception("Your card was declined."));
        });
    }
}
