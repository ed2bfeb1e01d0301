/*
 * Profile screen showing the stored user's name and email, with buttons to change the password,
 * log out or open language selection. clickHandler routes taps by view id and passes unknown ids
 * to the base class. The network callbacks enable or disable the password and logout buttons and
 * toggle their offline labels as connectivity changes.
 */
package com.jalvotec.consumer.activities.myprofile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvotec.common.widgets.CapsLetterSpacingTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.utils.Utils;

public class MyProfileActivity extends BaseScioAwareActivity {

    private Button change_password, logout;
    private CapsLetterSpacingTextView title;
    private TextView name, email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        change_password = (Button) viewById(R.id.change_password);
        logout = (Button) viewById(R.id.logout);
        title = (CapsLetterSpacingTextView) viewById(R.id.title);
        name = (TextView) viewById(R.id.name);
        email = (TextView) viewById(R.id.email);
        // Example: first name Ann and last name Lee give Ann Lee; an empty or null first name
        // leaves just the last name with no leading space.
        String first_name = getPrefs().getUserModel().getFirstName();
        String last_name = getPrefs().getUserModel().getLastName();
        boolean hasFirstName = first_name != null && !first_name.isEmpty();
        String full_name = (hasFirstName ? first_name + " " : "") + last_name;

        name.setText(full_name);
        email.setText(getPrefs().getUserEmail());

        // Per-configuration setup of the profile screen is left to AppletConfigurations after the
        // layout is inflated.
        AppletConfigurations.setupProfileScreen(this);
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.change_password:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.logout:
                Utils.performLogout(this);
                break;
            // languageWrapper has no field; it is matched only by id when its click reaches this
            // handler.
            case R.id.languageWrapper:
                startActivity(new Intent(this, LanguageActivity.class));
                break;
            default:
                super.clickHandler(v);
        }

    }

    @Override
    public boolean onNetworkConnectionRestored() {
        // Reverses onNetworkConnectionLost: both buttons become clickable and black again and
        // their offline labels are hidden.
        super.onNetworkConnectionRestored();
        // enable buttons
        change_password.setEnabled(true);
        change_password.setTextColor(getResources().getColor(R.color.black));
        viewById(R.id.change_password_offline).setVisibility(View.GONE);

        logout.setEnabled(true);
        logout.setTextColor(getResources().getColor(R.color.black));
        viewById(R.id.logout_offline).setVisibility(View.GONE);
        return false;
    }

    @Override
    public boolean onNetworkConnectionLost() {
        // Password change and logout are blocked offline: both buttons are disabled, greyed out
        // and show an offline label.
        super.onNetworkConnectionLost();
        //disable buttons
        change_password.setEnabled(false);
        change_password.setTextColor(getResources().getColor(R.color.grey_disabled));
        viewById(R.id.change_password_offline).setVisibility(View.VISIBLE);

        logout.setEnabled(false);
        logout.setTextColor(getResources().getColor(R.color.grey_disabled));
        viewById(R.id.logout_offline).setVisibility(View.VISIBLE);


        return false;
    }
}
