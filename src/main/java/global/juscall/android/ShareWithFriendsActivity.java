/*
 * Shows the user's promotion code from UidHasher, copies it to the clipboard on request, and
 * offers Facebook and Twitter share cards with credit amounts from RemoteConfig. Starting a share
 * saves a per-type, per-user timestamp in the default SharedPreferences and sets sharePending.
 * When the screen resumes, it records one share payment and hides each card whose last share is
 * less than a day old. Activity results carrying the Facebook share request code are passed on to
 * the Facebook CallbackManager.
 */
package global.juscall.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.res.R;
import com.cyvabex.share.ShareConfig;
import com.cyvabex.share.SocialShare;
import com.cyvabex.theme.ThemeHelper;

import global.juscall.android.purchase.PaymentRecorder;
import global.juscall.android.util.RemoteConfig;
import global.juscall.android.util.UidHasher;

public class ShareWithFriendsActivity extends BaseTapJoySessionActivity {
    private CallbackManager callbackManager = CallbackManager.Factory.create();
    private String promotionCode;

    /**
     * Set by startShare and consumed on the next onResume, so each started share leads to at most
     * one recordShare.
     */
    private boolean sharePending;
    private CardView facebookCard;
    private CardView twitterCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_with_friends);
        AppUtils.setupToolbarWithTitle(this, getString(R.string.Share_with_friends));
        promotionCode = UidHasher.getUidHash();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume, so a card that was just used is hidden when the user comes
        // back from the share screen.
        updateShareVisibility();

        // Only the flag is checked, so the share is recorded whenever the activity resumes after
        // startShare, whatever the share screen did.
        if (sharePending) {
            recordShare();
            sharePending = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results carrying the Facebook share request code reach the CallbackManager.
        if (requestCode == com.facebook.internal.CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode())
        {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onCopy(View view) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // getSystemService can return null. In that case nothing is copied and no toast is shown.
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText("text", promotionCode));
            Toast.makeText(this, R.string.Copy_successfully, Toast.LENGTH_SHORT).show();
        }
    }

    private void initViews() {
        facebookCard = (CardView) findViewById(R.id.share_facebook_cardview);
        twitterCard = (CardView) findViewById(R.id.share_twitter_cardview);
        TextView codeTextView = (TextView) findViewById(R.id.tv_promotion_code);
        codeTextView.setText(promotionCode);
        // Both cards show the same getShareCreditUnits value. The copy-code text uses the separate
        // invite-friends amount.
        String twitterCredits = String.valueOf(RemoteConfig.getInstance().getShareCreditUnits());
        ((TextView) findViewById(R.id.tv_twitter_get)).setText(getString(R.string.Get_c_format, twitterCredits));
        String facebookCredits = String.valueOf(RemoteConfig.getInstance().getShareCreditUnits());
        ((TextView) findViewById(R.id.tv_facebook_get)).setText(getString(R.string.Get_c_format, facebookCredits));
        String codeContent = String.valueOf(RemoteConfig.getInstance().getInviteFriendsCreditUnits());
        TextView codeContentView = ((TextView) findViewById(R.id.tv_share_code_content));
        codeContentView.setText(getString(R.string.Copy_and_paste_your_promotion_code, codeContent));

        findViewById(R.id.share_facebook_inner).setBackgroundDrawable(ThemeHelper.createVerifyHelpButtonBackground());
        findViewById(R.id.share_twitter_inner).setBackgroundDrawable(ThemeHelper.createVerifyHelpButtonBackground());
        findViewById(R.id.btn_copy).setBackgroundDrawable(ThemeHelper.createRaisedButtonWithShadow());

        // Hides any card that is still within its one-day cooldown from an earlier visit.
        updateShareVisibility();
    }

    private void updateShareVisibility() {
        facebookCard.setVisibility(isShareCooldownOver("facebook") ? View.VISIBLE : View.GONE);
        twitterCard.setVisibility(isShareCooldownOver("twitter") ? View.VISIBLE : View.GONE);
    }
    public void onShareFacebook(View view) {
        // startShare runs before the share is launched, so the timestamp and the pending flag are
        // already set when onResume runs after the return.
        startShare("facebook");
        SocialShare.shareFacebook(this, new ShareConfig.Builder().setText("shareWithFriendsActivity").build());
    }

    public void onShareTwitter(View view) {
        startShare("twitter");
        SocialShare.shareTwitter(this, new ShareConfig.Builder().setText("shareWithFriendsActivity").build());
    }

    // Starts the type's day-long cooldown, and the share is recorded when this screen resumes
    private void startShare(String type) {
        // The key joins the type and the current uid, so each account keeps its own cooldown for
        // each network.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong("key_share_" + type + MtcUeDb.Mtc_UeDbGetUid(), System.currentTimeMillis()).apply();
        sharePending = true;
    }

    private void recordShare() {
        PaymentRecorder.recordSharePayment(null);
    }

    // A share option is offered again once a day has passed since its last share by this user
    private boolean isShareCooldownOver(String type) {
        // A missing key reads as 0, so a type never shared gives a difference far above a day and
        // its card is shown.
        long lastShareTime = PreferenceManager.getDefaultSharedPreferences(this)
                .getLong("key_share_" + type + MtcUeDb.Mtc_UeDbGetUid(), 0);
        // The check is strictly greater, so exactly 24 hours later the
        // option is still hidden. A clock moved backwards makes the difference negative and keeps
        // the card hidden.
        return System.currentTimeMillis() - lastShareTime > DateUtils.DAY_IN_MILLIS;
    }

}
