/*
 * Runs the bank-linking step of activation as a stack of fragments in contentLayout, each new step
 * added over the last and pushed on the back stack. The activity implements the fragments'
 * callback interfaces. A chosen bank leads to a choice of method when it supports login, and
 * otherwise straight to the cheque path, which starts CameraActivity for a result. Manual entry
 * then runs routing number, account number, verification. The numbers are kept in fields between
 * steps, and only the routing number survives recreation. Completion marks the bank account added
 * and hands over to ActivationPasswordActivity with CardActivity as its target.
 */
package com.sydera.kash_android.activation;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.api.mixpanel.MixpanelUtils;
import com.sydera.kash_android.AddBankAccountNumberFragment;
import com.sydera.kash_android.AddBankAccountRoutingFragment;
import com.sydera.kash_android.AddBankAccountStartFragment;
import com.sydera.kash_android.AddBankAccountVerificationFragment;
import com.sydera.kash_android.BankLoginFragment;
import com.sydera.kash_android.BankSelectionFragment;
import com.sydera.kash_android.BankSelectionMethodFragment;
import com.sydera.kash_android.CameraActivity;
import com.sydera.kash_android.CardActivity;
import com.sydera.kash_android.R;
import com.sydera.kash_android.model.SupportedBank;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationBankActivity
        extends Activity
        implements
            BankSelectionFragment.IBankSelection,
            BankSelectionMethodFragment.IBankSelectionMethod,
            BankLoginFragment.IBankLogin,
            AddBankAccountVerificationFragment.IBankAccountConfirmation,
            AddBankAccountRoutingFragment.IRoutingNumber,
            AddBankAccountNumberFragment.IAccountNumber {

    /**
     * The request code under which addViaCheque starts the camera.
     */
    public static final int CAMERA_RESULT = 1;

    /**
     * Saved-state key for mRoutingNumber.
     */
    private static final String ROUTING_NUMBER = "routingNumber";

    /**
     * Written by onRoutingNumber and read later by onAccountNumber, which runs from a separate
     * fragment step, so it is saved and restored across recreation.
     */
    private String mRoutingNumber;
    private String mAccountNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_bank);

        // A recreated activity gets its fragments back from the fragment manager, and the routing
        // number of the manual steps from the saved state.
        if (savedInstanceState == null) {
            // Only on first creation; on recreation the fragment manager restores the stack, and
            // adding again would put a second bank list on top.
            chooseBank();
        } else {
            // Yields null if the flow never reached the routing step before the state was saved.
            mRoutingNumber = savedInstanceState.getString(ROUTING_NUMBER);
        }

        // Tracked on every onCreate, recreations included.
        trackBankLinking();
    }

    private void chooseBank() {
        BankSelectionFragment fragment = new BankSelectionFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.contentLayout, fragment);
        // add keeps the earlier fragments under the new one, and the back-stack entry lets
        // popBackStack remove just this step.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void addViaCheque() {
        AddBankAccountStartFragment fragment = new AddBankAccountStartFragment();
        fragment.setOnNextButtonPressedListener(new AddBankAccountStartFragment.OnNextButtonPressedListener() {
            @Override
            public void onNextButtonPressed(HashMap<String, String> bankSettings) {
                // The bankSettings map is not used; the camera screen is started with no extras.
                android.content.Intent intent = new android.content.Intent(ActivationBankActivity.this, CameraActivity.class);
                // The outcome comes back through onActivityResult under CAMERA_RESULT.
                startActivityForResult(intent, CAMERA_RESULT);
            }
        });
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.contentLayout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or other result leaves the current step on screen.
        if (requestCode == CAMERA_RESULT && resultCode == RESULT_OK) {
            boolean manualEntry = data.getBooleanExtra("manualEntry", false);
            // manualEntry is checked first, so when both extras are true the manual routing path
            // wins.
            if (manualEntry) {
                AddBankAccountRoutingFragment fragment = new AddBankAccountRoutingFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.contentLayout, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
            else {
                boolean cameraCapture = data.getBooleanExtra("cameraCapture", false);
                if (cameraCapture) {
                    // A camera capture skips the routing, account and verification fragments and
                    // goes straight to completion.
                    onConfirmationComplete();
                }
            }
        }
    }

    private void addViaLogin(SupportedBank bank) {
        BankLoginFragment fragment = new BankLoginFragment();

        Bundle arguments = new Bundle();
        // Fragment arguments are kept across recreation, so the chosen bank outlives the activity
        // being rebuilt.
        arguments.putParcelable("bank", bank);
        fragment.setArguments(arguments);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.contentLayout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void selectAddMethod(SupportedBank bank) {
        BankSelectionMethodFragment fragment = new BankSelectionMethodFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable("bank", bank);
        fragment.setArguments(arguments);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.contentLayout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void verifyBankInfo(String routingNumber, String accountNumber, boolean instantlyVerify) {
        AddBankAccountVerificationFragment fragment = new AddBankAccountVerificationFragment();
        Bundle arguments = new Bundle();
        arguments.putString("routingNumber", routingNumber);
        arguments.putString("accountNumber", accountNumber);
        arguments.putBoolean("instantlyVerify", instantlyVerify);
        fragment.setArguments(arguments);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.contentLayout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // The first back-stack entry is the bank list, so it is never popped, and back on that
        // screen neither pops nor finishes. For example, bank list, method, login gives a count of
        // 3, and back drops it to 2, showing the method screen.
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onBankSelected(SupportedBank bank) {
        trackBankSelection(bank.getName());

        List<SupportedBank.EntryType> entryTypes = bank.getEntryTypes();
        // Banks offering a Login entry type get the method choice; all others go straight to the
        // cheque path.
        if (entryTypes.contains(SupportedBank.EntryType.Login)) {
            selectAddMethod(bank);
        }
        else {
            addViaCheque();
        }
    }

    @Override
    public void onChequeSelected() {
        addViaCheque();
    }

    @Override
    public void onLoginSelected(SupportedBank bank) {
        addViaLogin(bank);
    }

    @Override
    public void onBack() {
        // A fragment's own back action follows the same rule as the system back key.
        onBackPressed();
    }

    @Override
    public void onBankInfo(String routingNumber, String accountNumber, boolean instantlyVerify) {
        mRoutingNumber = routingNumber;
        mAccountNumber = accountNumber;
        // instantlyVerify is passed through unchanged; the manual account-number path always
        // passes false.
        verifyBankInfo(routingNumber, accountNumber, instantlyVerify);
    }

    @Override
    public void onConfirmationComplete() {
        Settings settings = KashApplication.getSettings();
        // The state is stored before the password screen starts.
        settings.setKashState(Settings.KashState.BankAccountAdded);

        Intent intent = new Intent(this, ActivationPasswordActivity.class);
        // The Class object travels as a Serializable extra; ActivationPasswordActivity reads it
        // back and starts it once a PIN is set. This activity is not finished here.
        intent.putExtra("targetIntent", CardActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The account number is not saved, since it goes straight into the verification fragment's
        // arguments.
        outState.putString(ROUTING_NUMBER, mRoutingNumber);
    }

    @Override
    public void onRoutingNumber(String routingNumber) {
        mRoutingNumber = routingNumber;

        AddBankAccountNumberFragment fragment = new AddBankAccountNumberFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.contentLayout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onAccountNumber(String accountNumber) {
        // Pairs the account number with the routing number from the previous step, which is null
        // if that step never ran.
        onBankInfo(mRoutingNumber, accountNumber, false);
    }

    // Analytics

    private void trackBankLinking() {
        MixpanelUtils.getInstance(this).track("app-activate-bank-linking");
    }

    private void trackBankSelection(String bank) {

        // A failed put is only logged, and the event is still sent, possibly without the bank
        // property.
        JSONObject properties = new JSONObject();
        try {
            properties.put("bank", bank);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        MixpanelUtils.getInstance(this).track("app-select-bank", properties);
    }
}
