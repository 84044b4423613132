package com.cyvabex.appstate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyvabex.res.R;

import global.juscall.android.main.IntroDialogHelper;

/**
 * Sign-in to the companion calling app whose store page is cyvabex_market_url: the user is signed
 * in once that app is on the device, and a number's account is linked when that app opens its
 * call uri.
 */
public class SignInHelper {

    private static final SignInHelper instance = new SignInHelper();

    public static SignInHelper getInstance() {
        return instance;
    }

    public boolean isSignedIn(Context context) {
        return AppUtils.isPackageInstalled(context, getPackageName(context));
    }

    /**
     * Opens the companion app's store page.
     */
    public void requestSignIn(Activity activity) {
        IntroDialogHelper.openMarket(activity);
    }

    public boolean isAccountLinked(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(getPackageName(context));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Has the companion app call a linked number's uri.
     */
    public void call(Context context, String uri) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(getPackageName(context)));
    }

    /**
     * The package named by the store page's id parameter.
     */
    private static String getPackageName(Context context) {
        return Uri.parse(context.getString(R.string.cyvabex_market_url)).getQueryParameter("id");
    }
}
