/*
 * Shows a screen that hosts BankAccountVerificationFragment, seeded with the bank account id and
 * bank name stored in Settings. The fragment is added only on first creation. The back button
 * plays a custom transition.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;

public class VerifyAccountActivity extends Activity {
    /**
     * The tag the fragment is added under, so it can be looked up in the fragment manager by this
     * name.
     */
    private static final String VERIFICATION_FRAGMENT_TAG = "com.sydera.kash.v2.VerifyAccountActivity.BankAccountVerificationFragment";

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_account);

        // A recreated activity gets the fragment back from the fragment manager.
        if (savedInstanceState != null) {
            return;
        }

        // Setup bank account verification fragment
        Settings settings = KashApplication.getSettings();
        BankAccountVerificationFragment verificationFragment = new BankAccountVerificationFragment();
        Bundle args = new Bundle();
        // The fragment gets its data through these argument keys, which are read from Settings at
        // the moment of first creation.
        args.putString("account_id", settings.getBankAccountId());
        args.putString("account_name", settings.getBankName());
        verificationFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.contentLayout, verificationFragment, VERIFICATION_FRAGMENT_TAG);
        fragmentTransaction.commit();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This is set after the activity finishes, so it replaces the default back animation. The
        // screen underneath does not move, and this one leaves using from_left.
        this.overridePendingTransition(R.anim.no_op, R.anim.from_left);
    }
}
