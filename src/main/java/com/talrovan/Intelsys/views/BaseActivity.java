/*
 * Gives activities shared behavior for logout, API errors, keyboard hiding and the options menu.
 * logout clears cached config and restarts the login screen in a fresh task, and handleApiError
 * calls it on authentication failures. Rx subscriptions started by the menu code are collected in
 * disposables and disposed in onDestroy, so results that arrive after destruction no longer reach
 * the activity. Subclasses call configureOptionsMenu when building their menu and rely on
 * onOptionsItemSelected for the shared items.
 */
package com.talrovan.Intelsys.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talrovan.Intelsys.ApiClient;
import com.talrovan.Intelsys.AppKt;
import com.talrovan.Intelsys.ClientConfig;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.views.settings.SettingsActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getName();

    /**
     * Every menu subscription is added here. After onDestroy disposes the container, RxJava
     * disposes anything added to it at once.
     */
    public CompositeDisposable disposables = new CompositeDisposable();

    static {
        // Runs once when the class loads, enabling vector drawables from resources for every
        // activity built on this class.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    protected void logout() {
        ClientConfig.clearCache();
        Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
        // These flags empty the back stack, so pressing back on the login screen cannot return to
        // authenticated screens, and finish ends this activity as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    protected void handleApiError(Throwable e) {
        Log.e(TAG, "handling api error", e);
        // Only authentication failures show a toast and log out. Other errors are only logged, so
        // the caller must update its own UI.
        if (e instanceof ApiClient.BadAuthException) {
            Toast.makeText(getApplicationContext(), R.string.api_auth_problem, Toast.LENGTH_SHORT)
                    .show();
            logout();
        }
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to pass, so the method only logs a
        // warning.
        if (getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        else
            Log.w(TAG, "could not hide soft keyboard because current focus is null");
    }


    public void configureOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_support);
        if (item != null) {
            // The support item is shown and enabled together, based on the support info for the
            // "denotter" flavor.
            if (SupportActivity.getFlavorSupportInfo("denotter").enabled) {
                item.setVisible(true);
                item.setEnabled(true);
            } else {
                item.setVisible(false);
                item.setEnabled(false);
            }
        }
        AppKt.getPrefs();
        MenuItem distanceAdmin = menu.findItem(R.id.action_distance_admin);
        if (distanceAdmin != null) {
            // The item is shown or hidden once the config value arrives, on the main thread, so
            // the menu never waits for the network.
            ClientConfig.getDistanceAdminEnabled()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> disposables.add(disposable))
                    .subscribe(distanceAdminEnabled -> {
                        if (distanceAdminEnabled) {
                            distanceAdmin.setVisible(true);
                            distanceAdmin.setEnabled(true);
                        } else {
                            distanceAdmin.setVisible(false);
                            distanceAdmin.setEnabled(false);
                        }
                    }, e -> {
                        // ClientConfig logged and reported the failure; the item keeps its state.
                    });
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Ids not matched below fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.authenticated_menu_action_privacy_policy:
                // doOnSubscribe registers the subscription so that onDestroy disposes it. An empty
                // URL, or a config that could not be loaded, shows an error toast, on the main
                // thread. Exceptions such as having no app for ACTION_VIEW are caught, shown and
                // reported.
                ClientConfig.getPrivacyPolicyUrl()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> disposables.add(disposable))
                        .subscribe((url) -> {
                            try {
                                if (!url.equals("")) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_SHORT)
                                        .show();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }, e -> Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_SHORT)
                                .show());
                // Returns at once, while the URL is fetched and opened later on the main thread.
                return true;

            case R.id.action_support:
                Intent intent = new Intent(getApplicationContext(), SupportActivity.class);
                startActivity(intent);
                return true;

            case R.id.action_settings:
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Disposing before super.onDestroy stops pending config callbacks from touching the menu
        // or starting activities once destruction begins.
        disposables.dispose();
        super.onDestroy();
    }
}
