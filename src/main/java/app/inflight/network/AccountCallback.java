/*
 * Stores the fetched account in the App object, or records an error message on the current
 * account, after logging through the base callback.
 */
package app.inflight.network;

import com.dratetro.telekom.android.smartconnector.Account;
import com.dratetro.telekom.android.smartconnector.App;
import com.telekom.premiumwifi.R;

import retrofit2.Call;
import retrofit2.Response;

public final class AccountCallback extends LoggingCallback<Account> {

    public final App app;

    public AccountCallback(App app) {
        this.app = app;
    }

    @Override
    public void onResponse(Call<Account> call, Response<Account> response) {
        super.onResponse(call, response);
        if(response.isSuccessful()) {
            app.setAccount(response.body());
        } else {
            // An HTTP error keeps the existing account and only sets error_account_invalid on it,
            // so getAccount must return an account here.
            app.getAccount().setErrorMessage(app.getString(R.string.error_account_invalid));
        }
    }

    @Override
    public void onFailure(Call<Account> call, Throwable t) {
        app.getAccount().setErrorMessage(app.getString(R.string.error_account_no_network));
        super.onFailure(call, t);
    }

}
