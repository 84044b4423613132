package global.juscall.android.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import global.juscall.android.main.Models;
import global.juscall.android.util.RemoteConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Credits in scaled units, the balance the screens are told of, and call rates by carrier prefix
 * from the price list in the remote config defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditManagerTest {

    private int refreshed;

    @Subscribe
    public void onEvent(Models.CreditsRefreshedEvent event) {
        refreshed++;
    }

    @Test
    public void creditsAreScaledAndTheBalanceIsAnnounced() {
        assertEquals(0.0125f, CreditManager.scaledToCredit(125), 0f);
        assertEquals(1.5f, CreditManager.parseCredit("1.5"), 0f);
        assertEquals(-1f, CreditManager.parseCredit("n/a"), 0f);
        assertEquals(-1f, CreditManager.parseCredit(null), 0f);
        assertEquals(10f, CreditManager.getProductCredit("global.juscall.android.product.14.dollars"), 0f);
        assertEquals(1f, CreditManager.getProductCredit("other"), 0f);

        EventBus.getDefault().register(this);
        CreditManager.setCredit(2.5f);
        CreditManager.addCredit(0.0012f);
        EventBus.getDefault().unregister(this);
        assertEquals(2, refreshed);
        assertEquals(25012, CreditManager.getCreditCount());
    }

    @Test
    public void theRateIsTheLongestMatchingCarrierPrefixsHighestPrice() {
        Context context = RuntimeEnvironment.getApplication();
        // Canada's landline and mobile share prefixes: the higher (mobile) price applies.
        assertEquals(120, CreditManager.getScaledRate(context, "+1 416-555-1234"));
        // Other +1 numbers match only the US prefix "1".
        assertEquals(100, CreditManager.getScaledRate(context, "+1 212-555-1234"));
        assertEquals(500, CreditManager.getScaledRate(context, "+44 7700 900123"));
        assertEquals(200, CreditManager.getScaledRate(context, "+44 20 7946 0000"));
        assertEquals(0, CreditManager.getScaledRate(context, "+86 138 0013 8000"));

        CreditManager.setCredit(1.2f);
        assertEquals(100, CreditManager.getFreeCallCount(context, "+14165551234"));
        assertEquals(24, CreditManager.getFreeCallCount(context, "+447700900123"));
        assertEquals(0, CreditManager.getFreeCallCount(context, "+8613800138000"));
        // China is listed only for a phone on its whitelist; with no phone, it is not.
        assertFalse(RemoteConfig.getInstance().isCountryListed("+8613800138000"));
    }
}
