/*
 * Builds the navigation drawer header from a data-binding layout and keeps the login state and
 * email in observable fields that the layout binds to. createView refreshes the state, removes any
 * existing first drawer header, adds the new view and binds this controller and Environment.env to
 * it. refreshState runs again on every login, registration, logout or user-data notification, so
 * bound views update without rebuilding the header. The click handlers open the configured email
 * URL or the environment's login URL.
 */
package com.ralnotor.troposphere.core.controllers;

import android.text.TextUtils;
import android.view.View;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.haymarketheaderview.databinding.HaymarketBasementMenuHeaderViewBinding;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

@TroposphereController
public class HaymarketHeaderViewController extends BrandHeaderViewController {

    /**
     * Optional; when unset, a click on the email does nothing, because jumpToUrl ignores empty
     * URLs.
     */
    @ConfigString(isOptional = true, path = "email_action_url")
    private String mEmailActionUrl;

    private ObservableBoolean mIsLoggedIn = new ObservableBoolean();
    private ObservableField<String> mEmail = new ObservableField<>();

    public HaymarketHeaderViewController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void createView() {
        refreshState();

        final NavigationView navigationView = manager.getLayoutManager().getNavigationView();

        // Removes the first header only, so repeated createView calls replace the header instead
        // of stacking headers.
        if (navigationView.getHeaderCount() > 0) {
            navigationView.removeHeaderView(navigationView.getHeaderView(0));
        }

        HaymarketBasementMenuHeaderViewBinding binding = HaymarketBasementMenuHeaderViewBinding.inflate(getLayoutInflater());
        view = binding.getRoot();

        binding.setController(this);
        binding.setEnv(Environment.env);

        navigationView.addHeaderView(view);
    }

    @NotificationMethod(
            messages = {
                    "haymarket.login",
                    "haymarket.registration",
                    "haymarket.logout",
                    "haymarket.user_data_updated",
                    "thought_industries.login",
                    "thought_industries.registration",
                    "thought_industries.logout",
            }
    )
    public void refreshState() {
        // Values are read from Environment.env every time; the bound views follow them through
        // these observables.
        mIsLoggedIn.set(Environment.env.optBoolean("is_logged_in"));
        mEmail.set(Environment.env.searchString("user_email"));
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
    }

    public void onEmailClick(View view) {
        jumpToUrl(mEmailActionUrl);
    }

    public void onLoginClick(View view) {
        jumpToUrl(Environment.env.optString("login_url"));
    }

    private void jumpToUrl(String url) {
        // Null and empty URLs are ignored, so no jump happens.
        if (TextUtils.isEmpty(url)) return;

        manager.handleUrl(url);
    }

    public ObservableBoolean isLoggedIn() {
        return mIsLoggedIn;
    }

    public ObservableField<String> getEmail() {
        return mEmail;
    }
}
