/*
 * Retrofit callback for a questionnaire request whose constructor, success handler and failure
 * handler all do nothing, so the response and any error are discarded and the fragment passed in
 * is not kept.
 */
package app.account.ui;

import com.dratetro.telekom.android.smartconnector.networking.ManagedConnectivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback for sending a questionnaire; ignores the result.
 */
public class EmptyQuestionnaireCallback implements Callback<ManagedConnectivity.QuestionnaireResponse> {
    public EmptyQuestionnaireCallback(QuestionnaireFragment fragment) {
    }

    @Override
    public void onResponse(Call<ManagedConnectivity.QuestionnaireResponse> call,
            Response<ManagedConnectivity.QuestionnaireResponse> response) {
    }

    @Override
    public void onFailure(Call<ManagedConnectivity.QuestionnaireResponse> call, Throwable t) {
    }
}
