/*
 * Static helpers for the signed-in user and the server. The user is kept as JSON in Pref under
 * USER and is read and rewritten whole whenever coins change. API clients are built from the
 * BASE_URL string resource and return RxJava2 Observables. The device's ANDROID_ID identifies the
 * caller to the server.
 */
package com.seldazo.go.Common;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.seldazo.go.Model.UserModel;
import com.seldazo.go.R;
import com.seldazo.go.Retrofit.IMySub4SubAppAPI;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class Functions {

    private static final String USER = "USER";

    // The signed-in user as kept in Pref; an empty user while none is kept.
    public static UserModel parseUserModelFromJson(Context context) {
        // Pref gives null when nothing is stored, and Gson turns a null string into a null object,
        // which is why the fallback below is needed.
        UserModel user = new Gson().fromJson(new Pref(context).getStringValue(USER), UserModel.class);
        return user != null ? user : new UserModel();
    }

    public static void updateCoins(Context context, int points) {
        UserModel user = parseUserModelFromJson(context);
        // The update is read, add, then write back, so points may be negative. For example, a
        // balance of 100 plus 20 points stores 120. With no stored user, the new balance equals
        // the points alone.
        user.setBalance(user.getBalance() + points);
        new Pref(context).saveValue(USER, new Gson().toJson(user));
    }

    /**
     * A new Retrofit client is built on every call. Retrofit requires BASE_URL to end in a slash,
     * and no request is sent until the returned Observable is subscribed.
     */
    public static IMySub4SubAppAPI getAPI(Context context) {
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(IMySub4SubAppAPI.class);
    }

    /**
     * The progress display is returned without being shown, so the caller must call show() and
     * later dismiss() it.
     */
    public static KProgressHUD buildProgress(Context context) {
        return KProgressHUD.create(context).setLabel("Please wait");
    }

    public static String getUId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // What one view earns: one point per second watched.
    public static String getCampaignPoints(int count, int time, int type) {
        // Only time affects the result, so count and type don't change it; for example, a
        // 20-second campaign gives "20".
        return String.valueOf(time);
    }
}
