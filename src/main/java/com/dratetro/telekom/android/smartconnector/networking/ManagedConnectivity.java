package com.dratetro.telekom.android.smartconnector.networking;

import android.content.Context;
import android.os.Build;

import androidx.annotation.Keep;

import com.dratetro.telekom.android.smartconnector.Account;

import app.inflight.network.ServiceFactory;
import app.inflight.network.UserAgentInterceptor;

import java.util.List;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The managed-connectivity web service: SDK keys, contract dates, tokens, device validation,
 * feedback, log upload and the activation mail.
 */
public interface ManagedConnectivity {

    @POST("getSDKKeys")
    Call<SdkKeys> getSDKKeys(@Body Token token);

    @POST("validTimes")
    Call<Account> validTimes(@Body Token token);

    @POST("getJwToken")
    Call<Token> getJwToken(@Body Token token);

    @POST("getInflightAccount")
    Call<InflightAccount> getInflightAccount(@Body Token token);

    @POST("updateDevice")
    Call<DeviceValidation> updateDevice(@Body UserDevice device);

    @POST("sendFeedback")
    Call<QuestionnaireResponse> sendFeedback(@Body QuestionnaireResponse response);

    @Multipart
    @POST("sendLog")
    Call<SuccessResponse> sendLog(@Part("file\"; filename=\"Logs.zip\"") RequestBody file,
                                  @Part("token") RequestBody token);

    @POST("getValidationEmail")
    Call<SuccessResponse> getValidationEmail(@Body Email email);

    /** Makes the service for the base URL the app sets at start (string resource). */
    final class Factory extends ServiceFactory {
        public static String baseUrl;

        public static ManagedConnectivity getManagedConnectivity() {
            return new Factory().create(ManagedConnectivity.class, new UserAgentInterceptor());
        }

        @Override
        public String getBaseUrl() {
            return baseUrl;
        }
    }

    final class Companion {
        public static ManagedConnectivity getManagedConnectivity() {
            return Factory.getManagedConnectivity();
        }
    }

    @Keep
    final class Token {
        public String token;

        public Token(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    @Keep
    final class SdkKeys {
        public String telekomSpeedtest;
        public String ipassLocation;
        public String ipassSmartconnect;

        public String getTelekomSpeedtest() {
            return telekomSpeedtest;
        }

        public String getIpassLocation() {
            return ipassLocation;
        }

        public String getIpassSmartconnect() {
            return ipassSmartconnect;
        }
    }

    @Keep
    final class InflightAccount {
        public String username;
        public String password;

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }

    @Keep
    final class UserDevice {
        public String token;
        public String manufacturer;
        public String model;
        public int osVersion;
        public int appVersion;

        public UserDevice(Context context, String token) {
            this.token = token;
            this.manufacturer = Build.MANUFACTURER;
            this.model = Build.MODEL;
            this.osVersion = Build.VERSION.SDK_INT;
            try {
                this.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                this.appVersion = 0;
            }
        }
    }

    @Keep
    final class DeviceValidation {
        public boolean valid;

        public boolean isValid() {
            return valid;
        }
    }

    @Keep
    final class Email {
        public String email;

        public Email(String email) {
            this.email = email;
        }
    }

    @Keep
    final class SuccessResponse {
        public boolean success;

        public boolean isSuccessful() {
            return success;
        }
    }

    @Keep
    final class QuestionnaireResponse {
        public List<Question> questions;

        public QuestionnaireResponse(List<Question> questions) {
            this.questions = questions;
        }

        @Keep
        public static final class Question {
            public String question;
            public Answer answer;

            public Question(String question, Answer answer) {
                this.question = question;
                this.answer = answer;
            }
        }

        @Keep
        public static final class Answer {
            public Integer id;
            public String text;

            public Answer(Integer id, String text) {
                this.id = id;
                this.text = text;
            }
        }
    }
}
