package com.cyvabex.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvabex.cloud.lemon.MtcCall;
import com.cyvabex.cloud.lemon.MtcCli;
import com.cyvabex.cloud.lemon.MtcUe;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.database.CallLog;
import com.cyvabex.database.RealmProvider;
import com.cyvabex.sdk.MtcNotify;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The call log as the app keeps it: CallLogManager records calls on its own thread, and the
 * screens read them through RealmProvider by account, newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogStoreTest {

    private static final String NUMBER = "+911122223333";

    private volatile CountDownLatch added;

    private final CallLogManager.CallLogListener listener = new CallLogManager.CallLogListener() {
        @Override
        public void onCallLogAdded(CallLog callLog) {
            added.countDown();
        }

        @Override
        public void onCallLogChanged(CallLog callLog) {
        }
    };

    @Before
    public void setUp() throws Exception {
        signUpAndLogIn("+14155550123");
        CallLogManager.getInstance().getListeners().add(listener);
    }

    @After
    public void tearDown() {
        CallLogManager.getInstance().getListeners().remove(listener);
    }

    @Test
    public void callsAreFoundByAccountNewestFirstAndACancelledCallIsDeleted() throws Exception {
        logOutgoingCall(NUMBER);
        logOutgoingCall("+14155550100");
        logOutgoingCall(NUMBER);

        String uri = MtcUser.Mtc_UserFormUri(1, NUMBER);
        Realm realm = RealmProvider.getRealm();
        RealmResults<CallLog> logs = realm.where(CallLog.class)
                .equalTo("accountType", MtcUser.Mtc_UserGetIdTypeX(uri))
                .equalTo("accountId", MtcUser.Mtc_UserGetId(uri))
                .sort("timestamp", Sort.DESCENDING)
                .findAll();
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).getTimestamp() > logs.get(1).getTimestamp());
        assertTrue(logs.get(0).getRecordId() > logs.get(1).getRecordId());
        assertFalse(logs.get(0).isIncoming());
        int latestId = logs.first().getRecordId();

        // A call cancelled before it was answered (1203, with call logging off) is discarded.
        logs.addChangeListener(results -> { });
        int cancelled = logOutgoingCall(NUMBER);
        awaitOnMainThread(() -> logs.size() == 3);
        CallLog cancelledLog = logs.first();
        CallLogManager.getInstance().onCallStateChanged(cancelled, 1203);
        awaitOnMainThread(() -> logs.size() == 2);

        assertFalse(cancelledLog.isValid());
        assertEquals(latestId, logs.first().getRecordId());
        realm.close();
    }

    /** Signs a number up and logs it in through the SDK, as the sign-up screens do. */
    private static void signUpAndLogIn(String number) throws Exception {
        String[] answer = new String[1];
        int cookie = MtcNotify.addCallback((name, nfyCookie, info) -> answer[0] = info);
        MtcUe.Mtc_UeRequestClientAuthCode(2, cookie, 1, number, 600);
        shadowOf(Looper.getMainLooper()).idle();
        String code = new JSONObject(answer[0]).getString("MtcUeAuthCodeKey");
        MtcUe.Mtc_UeCreateWithAuthCode(0, code, 1, number, "secret1");
        MtcCli.Mtc_CliOpen(number);
        MtcUeDb.Mtc_UeDbSetIdType(1);
        MtcUeDb.Mtc_UeDbSetPhone(number);
        MtcUeDb.Mtc_UeDbSetPassword("secret1");
        MtcCli.Mtc_CliStart();
        MtcCli.Mtc_CliLogin(0, "");
    }

    /** Places a call and has CallLogManager log it as outgoing; returns the call's session. */
    private int logOutgoingCall(String number) throws InterruptedException {
        Thread.sleep(5); // distinct timestamps
        int sessionId = MtcCall.Mtc_CallJ(MtcUser.Mtc_UserFormUri(1, number), 0L, "{}");
        added = new CountDownLatch(1);
        CallLogManager.getInstance().onCallEnded(sessionId);
        assertTrue("call log added", added.await(5, TimeUnit.SECONDS));
        return sessionId;
    }

    private static void awaitOnMainThread(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met");
    }
}
