/*
 * Shows one contact or call-log number with its avatar, local time, flag and per-minute rate, and
 * offers two ways to call it. The mode comes from the extra set by startFromCall or
 * startFromContact. From a call URI, it queries all matching CallLog rows in Realm, keeps them
 * current through a change listener and shows them in an entry card. From a contact, it uses the
 * passed number and name and hides that card. The app-call button checks country support and user
 * type before showing options, and the call itself goes through CallDetailsPermissionHelper back
 * into startCall.
 */
package global.juscall.android.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvabex.app.JApplication;
import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.appstate.SignInHelper;
import com.cyvabex.calllog.CallLogFormatter;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.contact.ContactHelper;
import com.cyvabex.contact.ContactInfo;
import com.cyvabex.database.CallLog;
import com.cyvabex.database.RealmProvider;
import com.cyvabex.resources.R;
import com.cyvabex.model.CountryManager;
import com.cyvabex.sdk.AccountHelper;
import com.cyvabex.theme.ThemeHelper;

import global.juscall.android.contacts.AvatarLoader;
import global.juscall.android.main.IntroDialogHelper;
import global.juscall.android.main.Models;
import global.juscall.android.purchase.CreditManager;
import global.juscall.android.util.RemoteConfig;
import global.juscall.android.widget.CallDetailsEntryCardView;
import global.juscall.android.widget.CircleAvatarView;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class CallDetailsActivity extends BaseTapJoySessionActivity
        implements View.OnClickListener
{
    /**
     * Set once in onCreate from the intent. realm, latestCall, callLogList and callLogResults are
     * set only when it is true.
     */
    private boolean isFromCall;
    private Realm realm;
    private CallLog latestCall;
    private ArrayList<CallLog> callLogList;
    /**
     * In call mode this is the latest log's accountId, otherwise the extra_number extra; rate,
     * flag, time and both call paths use it.
     */
    private String number;
    private String displayName;
    private RealmResults<CallLog> callLogResults;
    private View juscallLayout;
    private View cyvabexLayout;
    private CallDetailsEntryCardView entryCardView;

    public static void startFromCall(Context context, String callUri)
    {
        Intent intent = new Intent(context, CallDetailsActivity.class);
        intent.putExtra("extra_uri", callUri);
        intent.putExtra("extra_is_from_call", true);
        context.startActivity(intent);
    }

    public static void startFromContact(Context context, String number, String name)
    {
        Intent intent = new Intent(context, CallDetailsActivity.class);
        intent.putExtra("extra_number", number);
        intent.putExtra("extra_name", name);
        intent.putExtra("extra_is_from_call", false);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_details);
        isFromCall = getIntent().getBooleanExtra("extra_is_from_call", false);
        // Only the call-log mode gets a toolbar title; the contact mode shows an empty one.
        AppUtils.setupToolbarWithTitle(this, isFromCall ? getString(R.string.Call_details) : "");
        AppUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bar_color));

        if (isFromCall)
        {
            realm = RealmProvider.getRealm();
            // With no logs for the URI there is nothing to show, so the activity closes before any
            // view is bound.
            if (!loadCallLogs())
            {
                finish();
                return;
            }
        }
        else
        {
            number = getIntent().getStringExtra("extra_number");
        }

        bindViews();
        // In contact mode this does nothing, because updateEntryCard acts only in call mode.
        updateEntryCard();
    }

    @Override
    protected void onDestroy()
    {
        // Only call mode opened a Realm and registered the listener, so only then are they
        // released; the listener is removed before the Realm closes.
        if (isFromCall)
        {
            callLogResults.removeChangeListener(changeListener);
            if (realm != null)
            {
                realm.close();
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Home behaves like Back, but the method still returns super's result rather than
            // true.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.call_details_juscall_layout)
        {
            if (RemoteConfig.getInstance().isCountryListed(number))
            {
                // A user type of "2" gets CreditManager's fake-user dialog instead of the call
                // options.
                if (TextUtils.equals("2", CreditManager.getUserType()))
                {
                    CreditManager.showFakeUserDialog(this);
                }
                else
                {
                    // The two method references receive the dialog's clicks. onJusCallClick passes
                    // latestCall, which is null in contact mode, so startCall then falls back to
                    // number.
                    CreditManager.showCallOptions(this, number, this::onJusCallClick, this::onCloseClick);
                }
            }
            else
            {
                showUnsupportedCountryDialog();
            }
        }
        else if (id == R.id.call_details_cyvabex_layout)
        {
            callViaCyvaBex();
        }
    }

    private void onJusCallClick(View v)
    {
        CallDetailsPermissionHelper.startCallWithPermission(this, latestCall);
    }

    /**
     * The activity finishes first, then a Models.ShowCreditsTabEvent is posted.
     */
    private void onCloseClick(View v)
    {
        finish();
        EventBus.getDefault().post(new Models.ShowCreditsTabEvent());
    }

    void startCall(CallLog callLog)
    {
        // With a log, the callee is the log's accountId and the name is formatted from the log.
        // Without one (contact mode), number and the intent's displayName are used.
        String callUri = MtcUser.Mtc_UserFormUri(1, callLog != null ? callLog.getAccountId() : number);
        String name = callLog != null ? CallLogFormatter.getLogDisplayName(realm, callLog) : displayName;
        String fromPage = isFromCall ? "CallLogDetails" : "ContactsDetails";
        AccountHelper.openCallUi(this, callUri, name, false, fromPage);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to CallDetailsPermissionHelper, which ignores any request code
        // other than its own.
        CallDetailsPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Realm calls this whenever the query's results change, so the cached list, latestCall and
     * entry card follow new or deleted logs.
     */
    private void onCallLogsChanged(RealmResults results)
    {
        updateCallLogs();
        updateEntryCard();
    }

    private boolean loadCallLogs()
    {
        String callUri = getIntent().getStringExtra("extra_uri");
        // Logs must match both the account type and the id parsed from the URI, and are sorted
        // newest first, so first() is the latest call.
        callLogResults = realm.where(CallLog.class)
                .equalTo("accountType", MtcUser.Mtc_UserGetIdTypeX(callUri))
                .equalTo("accountId", MtcUser.Mtc_UserGetId(callUri))
                .sort("timestamp", Sort.DESCENDING)
                .findAll();

        // The listener is added even when no logs match; onDestroy still removes it after the
        // finish that follows in onCreate.
        callLogResults.addChangeListener(changeListener);

        int size = callLogResults.size();
        if (size != 0)
        {
            updateCallLogs();
            // number comes from the newest log's accountId, not from the URI itself.
            number = latestCall.getAccountId();
        }

        return size != 0;
    }

    private void updateCallLogs()
    {
        // A fresh list is built on each change, copying the live results into a plain ArrayList
        // for the card.
        callLogList = new ArrayList<>(callLogResults.size());
        latestCall = callLogResults.first();
        callLogList.addAll(callLogResults);
    }

    private void bindViews()
    {
        CircleAvatarView avatarView = (CircleAvatarView) findViewById(R.id.call_details_avatar);
        TextView nameText = (TextView) findViewById(R.id.call_details_name);
        TextView numberText = (TextView) findViewById(R.id.call_details_number);
        TextView timeText = (TextView) findViewById(R.id.call_details_time);
        ImageView countryFlagImage = (ImageView) findViewById(R.id.call_details_flag);
        ImageView juscallImage = (ImageView) findViewById(R.id.call_details_juscall_image);
        TextView juscallText = (TextView) findViewById(R.id.call_details_juscall_rate);
        juscallLayout = findViewById(R.id.call_details_juscall_layout);
        cyvabexLayout = findViewById(R.id.call_details_cyvabex_layout);
        entryCardView = (CallDetailsEntryCardView) findViewById(R.id.call_details_entry_card_view);

        if (!isFromCall)
        {
            entryCardView.setVisibility(View.GONE);
        }

        // In call mode the name comes from the latest log, which is loaded before this runs; in
        // contact mode it comes from the extra_name extra.
        displayName = isFromCall ? latestCall.getName() : getIntent().getStringExtra("extra_name");
        ContactInfo contactInfo = ContactHelper.findContact(this, number);
        // A device contact gets its real avatar; otherwise the view draws a placeholder from the
        // name.
        if (contactInfo != null)
        {
            AvatarLoader.loadAvatar(contactInfo.getId(), displayName, avatarView);
        }
        else
        {
            avatarView.setAvatarBitmap(null);
            avatarView.setName(displayName);
        }

        nameText.setText(displayName);

        // When the name is just the number, the number line is hidden and the name is centred
        // vertically in its place.
        if (TextUtils.equals(displayName, number))
        {
            numberText.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nameText.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_VERTICAL, R.id.call_details_name);
            nameText.setLayoutParams(params);
        }
        else
        {
            numberText.setVisibility(View.VISIBLE);
            numberText.setText(number);
        }

        // Time and flag are both derived from the number's dial code, so they reflect the callee's
        // country.
        timeText.setText(CountryManager.getLocalTimeForDialCode(CountryManager.getDialCodeOfNumber(number)));
        countryFlagImage.setImageResource(getCountryFlagRes());
        juscallImage.setImageDrawable(ThemeHelper.createRectDrawable(
                R.drawable.ic_call_details_voice_call, R.color.theme_default_primary));
        // The rate shown is CreditManager's scaled rate for this number, inserted as an integer
        // string into the per-minute text.
        int callRate = CreditManager.getScaledRate(this, number);
        juscallText.setText(getString(R.string.Price_minute_format, String.valueOf(callRate)));
        juscallLayout.setOnClickListener(this);
        cyvabexLayout.setOnClickListener(this);

        updateBackgrounds();
    }

    private void updateEntryCard()
    {
        if (isFromCall)
        {
            // callLogList stays null until loadCallLogs finds logs, so the card is not filled
            // before then.
            if (callLogList != null)
            {
                entryCardView.setCallLogs(callLogList);
            }
        }
    }

    private void updateBackgrounds()
    {
        juscallLayout.setBackgroundDrawable(ThemeHelper.createVerifyHelpButtonBackground());
        cyvabexLayout.setBackgroundDrawable(ThemeHelper.createVerifyHelpButtonBackground());
    }

    /**
     * Maps the number to its dial code, then to an ISO code, then to a flag resource from remote
     * config.
     */
    private int getCountryFlagRes()
    {
        String dialCode = CountryManager.getDialCodeOfNumber(number);
        String isoCode = CountryManager.getIsoCodeForDialCode(JApplication.instance, dialCode);
        return RemoteConfig.getInstance().getCountryFlagResId(isoCode);
    }

    private void showUnsupportedCountryDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String countries = RemoteConfig.getInstance().getCountryNamesText(this);
        builder.setMessage(getString(R.string.Country_not_supported_description, countries));
        builder.setPositiveButton(R.string.OK, null);
        builder.create().show();
    }

    private void callViaCyvaBex()
    {
        String callUri = MtcUser.Mtc_UserFormUriX("phone", number);
        // Three outcomes: if not signed in, the user is asked to sign in; if signed in but not
        // linked for this URI, the intro dialog is shown; otherwise the call is placed.
        if (!SignInHelper.getInstance().isSignedIn(this))
        {
            SignInHelper.getInstance().requestSignIn(this);
        }
        else
        {
            if (!SignInHelper.getInstance().isAccountLinked(this, callUri))
            {
                IntroDialogHelper.showIntroDialog(this);
            }
            else
            {
                SignInHelper.getInstance().call(this, callUri);
            }
        }
    }

    /**
     * Held in a field so that onDestroy can remove the same instance; it is initialised with the
     * object, before onCreate runs.
     */
    private RealmChangeListener<RealmResults<CallLog>> changeListener = this::onCallLogsChanged;
}
