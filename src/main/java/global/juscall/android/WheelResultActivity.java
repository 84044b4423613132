/*
 * Shows the result of a credit reward, either the number of credits won or a "no luck" message,
 * using the extras that launch puts in the intent. The button handler onShowAd logs the click,
 * shows an ad unless the origin is 3 or 4, and, when forceAdd is set, records an award capped
 * through CreditsStore. When that award succeeds, it posts EventBus events chosen by the origin
 * value. The activity finishes right after starting the request, without waiting for the callback.
 */
package global.juscall.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvabex.ads.AdManager;
import com.cyvabex.analytics.EventLogger;
import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.res.R;
import com.cyvabex.theme.ThemeHelper;

import global.juscall.android.main.Models;
import global.juscall.android.purchase.CreditManager;
import global.juscall.android.purchase.PaymentRecorder;
import global.juscall.android.util.CreditsStore;

import org.greenrobot.eventbus.EventBus;

public class WheelResultActivity extends BaseTapJoySessionActivity {

    /**
     * All five fields are filled from intent extras in initViews, and source is derived from from
     * in onCreate.
     */
    private int credits;
    private String type;
    private String source;
    private int from;
    private boolean forceAdd;

    /**
     * On phones the calling activity is locked to portrait before this screen starts. The extra
     * keys here must match the ones initViews reads.
     */
    public static void launch(Activity activity, int credits, String type, int from,
                              boolean forceAdd) {
        if (!AppUtils.isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Intent intent = new Intent(activity, WheelResultActivity.class);
        intent.putExtra("get_credits", credits);
        intent.putExtra("type", type);
        intent.putExtra("from", from);
        intent.putExtra("forceAdd", forceAdd);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareWindow();
        setContentView(R.layout.activity_wheel_result);
        // initViews must come first, because it sets from, which the source mapping below reads.
        initViews();

        // 1 maps to wheel and 2 to taskCenter. Any other value, including 3 and 4, is logged as
        // checkin.
        if (from == 1) {
            source = "wheel";
        } else if (from == 2) {
            source = "taskCenter";
        } else {
            source = "checkin";
        }
        EventLogger.logEvent("creditsResultCreate",
                "type", type,
                "from", source);
    }

    @Override
    protected boolean isTapjoyEnabled() {
        return false;
    }

    @Override
    protected boolean isBillingEnabled() {
        return false;
    }

    public void onShowAd(View view) {
        EventLogger.logEvent("creditsResultClick",
                "type", type,
                "from", source,
                "adLoaded", String.valueOf(AdManager.getInstance(this).isLoaded()));
        // Origins 3 and 4 never show the ad, and every other origin calls show whether or not an
        // ad is loaded. The load state is only logged.
        if (from != 4 && from != 3) {
            AdManager.getInstance(this).show();
        }
        if (forceAdd) {
            // The award is the credit count converted by CreditManager.scaledToCredit and then
            // passed to CreditsStore.getAllowedCredits together with today's credits. That result,
            // not the raw count, is what gets recorded.
            float allowedCredits = CreditsStore.getAllowedCredits(CreditsStore.getTodayCredits(this),
                    CreditManager.scaledToCredit(credits));
            EventLogger.logEvent("promotion",
                    "type", type,
                    "from", source);
            PaymentRecorder.recordAwardPayment(allowedCredits, type, null,
                    new PaymentRecorder.ResultCallback() {
                        @Override
                        public void onSuccess() {
                            EventLogger.logEvent("promotionResult",
                                    "type", WheelResultActivity.this.type,
                                    "from", WheelResultActivity.this.source,
                                    "reason", "Ok");
                            // Only origins 1 to 4 post events. Origins 2 and 3 post a task event
                            // carrying the unscaled credit count and a web reload, origin 4 only
                            // the reload, and any other origin nothing.
                            if (WheelResultActivity.this.from == 1) {
                                EventBus.getDefault().post(new Models.WheelCreditsDoneEvent());
                            } else if (WheelResultActivity.this.from == 2
                                    || WheelResultActivity.this.from == 3) {
                                EventBus.getDefault().post(new Models.TaskCreditsDoneEvent(WheelResultActivity.this.type,
                                        WheelResultActivity.this.credits));
                                EventBus.getDefault().post(new Models.ReloadCreditsWebEvent());
                            } else if (WheelResultActivity.this.from == 4) {
                                EventBus.getDefault().post(new Models.ReloadCreditsWebEvent());
                            }

                            // When the allowed amount comes back as 0 or less, the award is still
                            // recorded but no toast is shown.
                            if (allowedCredits > 0) {
                                Toast.makeText(WheelResultActivity.this, R.string.Add_free_credits_successfully, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure() {
                            EventLogger.logEvent("promotionResult",
                                    "type", WheelResultActivity.this.type,
                                    "from", WheelResultActivity.this.source,
                                    "reason", "Fail");
                        }
                    });
        }
        // This runs straight after the request is started, so the callbacks above fire after
        // finish. They still read this instance's fields.
        finish();
    }

    private void initViews() {
        // A missing from extra defaults to 1, which is logged as wheel. A missing credit count
        // defaults to 0, which shows the no-luck state.
        from = getIntent().getIntExtra("from", 1);
        credits = getIntent().getIntExtra("get_credits", 0);
        type = getIntent().getStringExtra("type");
        forceAdd = getIntent().getBooleanExtra("forceAdd", false);
        // Decides the text, the image and whether the count is visible. With credits 0 the screen
        // shows "No luck this time" and the fail image, and the count is hidden. With credits 5 it
        // shows the formatted 5, the ok image and a visible "5".
        boolean gotCredits = credits > 0;

        findViewById(R.id.btn_ok).setBackgroundDrawable(ThemeHelper.createRaisedButtonWithShadow());
        ((TextView) findViewById(R.id.tv_get_credits)).setText(gotCredits ?
                getString(R.string.Get_credits_format, String.valueOf(credits)) :
                getString(R.string.No_luck_this_time));

        int imageId = gotCredits ? R.drawable.bg_get_credits_ok : R.drawable.bg_get_credits_fail;
        ImageView image = (ImageView) findViewById(R.id.iv_bg);
        image.setImageResource(imageId);

        TextView creditsView = (TextView) findViewById(R.id.tv_credits);
        creditsView.setText(String.valueOf(credits));
        creditsView.setVisibility(gotCredits ? View.VISIBLE : View.GONE);
    }
}
