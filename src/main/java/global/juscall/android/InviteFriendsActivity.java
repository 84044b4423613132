/*
 * Shows the user's invite code, which is the hashed uid, along with a summary of the credit units
 * an invite earns according to remote config. The share button opens the share sheet.
 */
package global.juscall.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.res.R;
import com.cyvabex.share.ShareConfig;
import com.cyvabex.share.ShareSheet;
import com.cyvabex.theme.ThemeHelper;

import global.juscall.android.util.RemoteConfig;
import global.juscall.android.util.UidHasher;

public class InviteFriendsActivity extends BaseTapJoySessionActivity {

    private String inviteCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        AppUtils.setupToolbarWithTitle(this, getString(R.string.Invite_friends));
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it can serve as a button click handler. The share sheet is opened with type
     * 2 and the "invite_friends" text.
     */
    public void onShare(View view) {
        ShareSheet.show(this, new ShareConfig.Builder().setText("invite_friends").setType(2).build());
    }

    private void setupViews() {
        TextView inviteCodeView = (TextView) findViewById(R.id.id_code);
        // The code is computed once, when the views are set up, and stored in inviteCode.
        inviteCode = UidHasher.getUidHash();
        inviteCodeView.setText(inviteCode);
        Button btnShare = (Button) findViewById(R.id.btn_share);
        btnShare.setBackgroundDrawable(ThemeHelper.createRaisedButtonWithShadow());
        TextView tvSummary = (TextView) findViewById(R.id.tv_summary);
        tvSummary.setText(getString(R.string.Share_your_promotion_code_description, String.valueOf(RemoteConfig.getInstance().getInviteFriendsCreditUnits())));
    }

}
