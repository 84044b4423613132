/*
 * Sums up the most recent call to a URI once it ends. It finds the newest matching CallLog in
 * Realm, shows the name, avatar, status text, cost, remaining credits and a banner, and collects a
 * star rating. On load it logs a call-end event with billable minutes, cost and dial code, unless
 * the build is a dev channel or the dial code is "+86". The chosen rating is logged with the dial
 * code when the activity is destroyed.
 */
package global.juscall.android.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cyvabex.analytics.EventLogger;
import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.ads.DiscoverBannerFactory;
import com.cyvabex.calllog.CallLogFormatter;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.database.CallLog;
import com.cyvabex.database.RealmProvider;
import com.cyvabex.database.SyncRecord;
import com.cyvabex.resources.R;
import com.cyvabex.model.CountryManager;

import global.juscall.android.contacts.AvatarLoader;
import global.juscall.android.purchase.CreditManager;
import global.juscall.android.widget.CircleAvatarView;

import io.realm.Realm;
import io.realm.Sort;

public class CallEndedActivity extends BaseTapJoySessionActivity
{
    private CallLog callLog;
    private Realm realm;
    private String countryCode;
    private String callUri;
    /**
     * Starts at 0 and changes only through onRatingChanged; whatever value it holds last is what
     * onDestroy logs.
     */
    private int rating;

    public static void start(Context context, String callUri)
    {
        Intent intent = new Intent(context, CallEndedActivity.class);
        intent.putExtra("extra_uri", callUri);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_ended);
        AppUtils.setupToolbarWithTitle(this, getString(R.string.Call_ended));
        AppUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bar_color));
        // Opened before the lookup and closed in onDestroy, which also runs when the activity
        // finishes early below.
        realm = RealmProvider.getRealm();
        loadCallLog();
        // A call that was never placed has no log to sum up.
        if (callLog == null)
        {
            finish();
            return;
        }
        bindViews();
    }

    @Override
    protected void onDestroy()
    {
        if (realm != null)
        {
            realm.close();
        }
        // Runs even when no log was found; in that case countryCode is null and rating is 0.
        EventLogger.logCallEndedRate(countryCode, rating);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadCallLog()
    {
        callUri = getIntent().getStringExtra("extra_uri");
        callLog = realm.where(CallLog.class)
                .equalTo("accountType", MtcUser.Mtc_UserGetIdTypeX(callUri))
                .equalTo("accountId", MtcUser.Mtc_UserGetId(callUri))
                .sort("timestamp", Sort.DESCENDING)
                .findFirst();
        if (callLog == null)
        {
            return;
        }

        countryCode = CountryManager.getDialCodeOfNumber(callLog.getAccountId());
        if (!AppUtils.isDevChannel(this) && !TextUtils.equals(countryCode, "+86"))
        {
            EventLogger.logCallEnd(getBillableMinutes(), getCallCost(), countryCode);
        }
    }

    private void bindViews()
    {
        CircleAvatarView avatarView = (CircleAvatarView) findViewById(R.id.call_ended_avatar);
        TextView nameText = (TextView) findViewById(R.id.call_ended_name);
        TextView durationText = (TextView) findViewById(R.id.call_ended_duration);
        TextView callCostText = (TextView) findViewById(R.id.call_ended_call_cost_credits);
        TextView remainingText = (TextView) findViewById(R.id.call_ended_remaining_credits);

        ((RatingBar) findViewById(R.id.rating_bar))
                .setOnRatingBarChangeListener(this::onRatingChanged);

        // The avatar uses the synced contact's id when a SyncRecord matches the number exactly;
        // otherwise it is drawn from the log's name.
        SyncRecord syncRecord = realm.where(SyncRecord.class)
                .equalTo("number", callLog.getAccountId()).findFirst();
        if (syncRecord != null)
        {
            AvatarLoader.loadAvatar(syncRecord.getContactId(), callLog.getName(), avatarView);
        }
        else
        {
            avatarView.setAvatarBitmap(null);
            avatarView.setName(callLog.getName());
        }
        nameText.setText(callLog.getName());
        durationText.setText(CallLogFormatter.getStatusText(callLog));
        // The cost shown is billable minutes times the current scaled rate, the same value sent in
        // the end event.
        callCostText.setText(String.valueOf(getCallCost()));
        remainingText.setText(String.valueOf(CreditManager.getCreditCount()));

        final ViewGroup adContentContainer = (ViewGroup) findViewById(R.id.ad_content_container);
        adContentContainer.addView(new DiscoverBannerFactory().createView(this));
    }

    private void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
    {
        // The float rating is truncated, so a half star such as 3.5 is stored as 3.
        this.rating = (int) rating;
    }

    private long getCallCost()
    {
        // The rate is looked up from the id parsed out of the intent's URI, not from the log's
        // accountId. For example, 3 billable minutes at a rate of 5 give 15.
        int rate = CreditManager.getScaledRate(this, MtcUser.Mtc_UserGetId(callUri));
        return getBillableMinutes() * rate;
    }

    // Rounds the call duration up to whole seconds, then to whole minutes.
    private long getBillableMinutes()
    {
        long duration = callLog.getDuration();
        // Example: 61,001 ms gives 61 s plus a partial second, so 62 s, which is 1 full minute
        // with 2 s left and is billed as 2 minutes. Exactly 60,000 ms gives 60 s and 1 minute.
        long seconds = duration / 1000L;
        if (duration % 1000L > 0)
        {
            seconds++;
        }
        long leftoverSeconds = seconds % 60L;
        return seconds / 60L + (leftoverSeconds == 0 ? 0 : 1);
    }
}
