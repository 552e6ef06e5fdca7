/*
 * Lets the user pick one of the accounts returned by CredentialsService, then switches the SDK to
 * that account and opens login. onCreate clears any existing client code, shows a progress dialog
 * and fills the list through a CredentialAdapter once the credentials arrive. Tapping a row sets
 * the client code from the credential's keyword, reloads settings through DrarivioApplication and
 * waits on its settings listener. The progress dialog is state shared by all four callbacks: each
 * one returns early when it is null and dismisses it otherwise.
 */
package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.adapters.CredentialAdapter;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Credential;
import com.drarivio.sdk.services.CredentialsService;
import com.drarivio.sdk.services.Drarivio;

import java.util.List;

/**
 * Registers itself as the adapter's click listener, so taps on list rows arrive in onItemClick
 * with the Credential for that row.
 */
public class CredentialSelectionActivity extends DrarivioBaseActivity implements DrarivioArrayAdapter.AdapterClickListener<Credential>
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        setPageName("Select an Account");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credential_selection);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        setProgressDialog(ProgressDialog.show(this, "Please wait...", "Loading accounts...", true));
        
        // If we have a client code already, reset the user so a new account can be selected
        if (Drarivio.getClientCode() != null)
        {
            Drarivio.clearUser();
        }
        
        CredentialsService.getCredentials(new com.drarivio.sdk.services.Callback<List<Credential>>()
        {
            @Override
            public void onSuccess(List<Credential> credentials)
            {
                // When getProgressDialog returns null, the result is dropped and the list is never
                // filled.
                if (getProgressDialog() == null)
                {
                    return;
                }
                getProgressDialog().dismiss();
                
                ListView list = (ListView)findViewById(android.R.id.list);
                CredentialAdapter adapter = new CredentialAdapter(CredentialSelectionActivity.this, credentials);
                adapter.setClickListener(CredentialSelectionActivity.this);
                list.setAdapter(adapter);
            }

            @Override
            public void onFailure(Throwable t)
            {
                if (getProgressDialog() == null)
                {
                    return;
                }
                getProgressDialog().dismiss();
                // Only the common checks run here, and nothing else is shown if they do not handle
                // the error.
                CallbackFailureChecker.checkCommonFailures(CredentialSelectionActivity.this, t);
            }
        });
    }
    
    @Override
    public void onItemClick(View view, final Credential credential)
    {
        // The user is cleared again even though onCreate may already have done so, because the
        // client code is replaced right after.
        Drarivio.clearUser();
        Drarivio.setClientCode(credential.getKeyword());
     
        // loadSettings resets the application's loaded flag and stored error before the listener
        // is set. Because of that order, setSettingsListener cannot report a stale result from an
        // earlier load. It fires once the new load finishes, or at once if the load has already
        // completed.
        setProgressDialog(ProgressDialog.show(this, "Please wait...", "Loading account...", true));
        
        // Initialize settings
        ((DrarivioApplication)getApplication()).loadSettings();
        ((DrarivioApplication)getApplication()).setSettingsListener(new com.drarivio.sdk.services.Callback<Void>()
        {
            @Override
            public void onSuccess(Void results)
            {
                if (getProgressDialog() == null)
                {
                    return;
                }
                getProgressDialog().dismiss();
                
                // The login intent carries the chosen keyword, and putExtras copies every extra
                // this activity was started with onto it.
                Intent intent = LoginActivity.buildIntent(CredentialSelectionActivity.this, credential.getKeyword());
                intent.putExtras(getIntent());
                startActivity(intent);
            }

            @Override
            public void onFailure(Throwable t)
            {
                if (getProgressDialog() == null)
                {
                    return;
                }
                getProgressDialog().dismiss();
                
                // Check for common failures
                boolean handled = CallbackFailureChecker.checkCommonFailures(CredentialSelectionActivity.this, t);
                // An error the common checks did not handle shows an alert with the exception
                // text, and pressing OK ends the whole process through System.exit.
                if (!handled)
                {
                    try 
                    {
                        new AlertDialog.Builder(CredentialSelectionActivity.this)
                            .setTitle(R.string.error_no_internet_title)
                            .setMessage("We are having a problem connecting to the server.  Please try again later.\n" + t.toString())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) 
                                {
                                    System.exit(0);
                                }
                            })
                            .show();
                    }
                    catch (Exception e) {}
                }
            }
        });
    }
}
