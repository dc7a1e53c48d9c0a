package com.dratetro.telekom.android.smartconnector.networking;

import androidx.annotation.Keep;

import l.e.a.d_2;

import m.c.e_2;
import retrofit2.Call;
import retrofit2.http.Path;

public interface IDMWebservice {
    @Keep
    final class VpnAccount {

        public String csaid;
        public String username;
        public String password;
        public Long validfrom;
        public Long validto;

        public String getCsaid() {
            return csaid;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        /**
         * validfrom is a boxed Long, so a null value throws NullPointerException when it is
         * unboxed here. The same holds for validto below.
         */
        public d_2 getValidfrom() {
            return d_2.ofEpochMilli(validfrom);
        }

        public d_2 getValidto() {
            return d_2.ofEpochMilli(validto);
        }

    }

    @e_2("IDMWebservice/{token}")
    Call<VpnAccount> getVpnAccount(@Path("token") String token);

}
