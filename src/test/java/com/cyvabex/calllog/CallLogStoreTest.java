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

import java.time.Duration;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The call log as the app keeps it: the SDK's call events drive CallLogManager, which writes each
 * call on its own thread; the screens find an account's calls newest first and the calls tab
 * deletes them.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogStoreTest {

    private static final String NUMBER = "+911122223333";

    @Test
    public void callsAreLoggedFoundByAccountNewestFirstAndDeleted() throws Exception {
        signUpAndLogIn("+14155550123");
        CallLogManager.getInstance().registerListener(); // as the app does in the foreground
        call(NUMBER);
        call("+14155550100");
        call(NUMBER);

        Realm realm = RealmProvider.getRealm();
        RealmResults<CallLog> logs = await(() -> {
            RealmResults<CallLog> found = byAccount(realm, NUMBER);
            return found.size() == 2 && found.first().getState() == 1 ? found : null;
        });
        assertTrue(logs.get(0).getTimestamp() > logs.get(1).getTimestamp());
        assertTrue(logs.get(0).getRecordId() > logs.get(1).getRecordId());
        assertFalse(logs.get(0).isIncoming());

        // Deleted as the calls tab deletes an account's row.
        realm.executeTransaction(r -> {
            for (CallLog log : logs.toArray(new CallLog[0])) {
                logs.deleteFromRealm(logs.indexOf(log));
            }
        });
        assertEquals(0, byAccount(realm, NUMBER).size());
        assertEquals(1, realm.where(CallLog.class).findAll().size());
        realm.close();
    }

    private static RealmResults<CallLog> byAccount(Realm realm, String number) {
        String uri = MtcUser.Mtc_UserFormUri(1, number);
        return realm.where(CallLog.class)
                .equalTo("accountType", MtcUser.Mtc_UserGetIdTypeX(uri))
                .equalTo("accountId", MtcUser.Mtc_UserGetId(uri))
                .sort("timestamp", Sort.DESCENDING)
                .findAll();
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

    /** A call that rings, is answered, talks a second and is hung up. */
    private static void call(String number) throws InterruptedException {
        Thread.sleep(5); // distinct timestamps
        int sessionId = MtcCall.Mtc_CallJ(MtcUser.Mtc_UserFormUri(1, number), 0L, "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        MtcCall.Mtc_CallTerm(sessionId, 1000, "");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for CallLogManager's thread until the supplier finds what it looks for. */
    private static <T> T await(Supplier<T> found) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(10);
        }
        fail("not found");
        return null;
    }
}
