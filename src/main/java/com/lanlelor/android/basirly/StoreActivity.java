/*
 * Store screen: after the layout and back button are set up, the free and purchase buttons share
 * one touch listener. Its viewIsClicked runs the base DegradeAlphaTouchListener handling and then
 * branches on the tapped view's id.
 */
package com.lanlelor.android.basirly;

import android.os.Bundle;
import android.view.View;

import com.lanlelor.android.utils.DegradeAlphaTouchListener;

public class StoreActivity extends GeneralActivity {
    private View freeButton;
    private View purchaseStoreButton;

    private DegradeAlphaTouchListener buttonTouchListener = new DegradeAlphaTouchListener() {
        @Override
        public void viewIsClicked(final View view) {
            super.viewIsClicked(view);

            switch (view.getId()) {
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        setupBackButton();

        // Both buttons are looked up after setContentView, so the ids resolve within
        // activity_store.
        freeButton = findViewById(R.id.store_free_button);
        freeButton.setOnTouchListener(buttonTouchListener);

        purchaseStoreButton = findViewById(R.id.store_purchase_store_button);
        purchaseStoreButton.setOnTouchListener(buttonTouchListener);
    }
}
