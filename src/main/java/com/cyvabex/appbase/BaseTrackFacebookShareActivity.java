/*
 * Passes an activity result to SocialShare.onActivityResult when its request code matches either
 * SocialShare request code. Every other result goes only to the AppCompat handling in super.
 */
package com.cyvabex.appbase;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.cyvabex.share.SocialShare;

public class BaseTrackFacebookShareActivity extends AppCompatActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean isShareActivity = requestCode == SocialShare.getShareRequestCode() || requestCode == SocialShare.getMessageRequestCode();
        if (isShareActivity) {
            SocialShare.onActivityResult(requestCode, resultCode, data);
        }
    }
}
