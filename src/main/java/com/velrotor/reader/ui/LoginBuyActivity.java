package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.Bundle;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.AuthenticateFactory;
import com.velrotor.reader.model.network.AuthenticationProvider;
import com.velrotor.reader.model.network.StandardAuthenticationProvider;

/**
 * Shows the provider's login and buy screens. After a successful login it hands its extras
 * (catalog, page, search results) back to the caller with RESULT_OK.
 */
public class LoginBuyActivity extends BaseActivity implements StandardAuthenticationProvider.LoginFragment.OnLoginListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_buy_activity);

        if (savedInstanceState == null) {
            AuthenticationProvider provider = AuthenticateFactory.getAuthenticationProvider();
            getFragmentManager().beginTransaction()
                    .add(R.id.login_container, provider.getLoginFragment())
                    .add(R.id.buy_container, provider.getBuyFragment())
                    .commit();
        }
    }

    @Override
    public void onLoggedIn() {
        setResult(RESULT_OK, new Intent().putExtras(getIntent()));
        finish();
    }
}
