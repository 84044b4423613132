/*
 * Hands the framework base class JApplication this app's home, login and sticky-service classes
 * and its Realm migration, then adjusts startup and foreground behaviour. onCreate turns debug
 * logging off before the base setup runs, and enables accounts and call logging after it. Each
 * time the app reaches the foreground, it rewrites a fixed set of MtcCallDb options. When the
 * stored uid differs from MtcUe's current uid, it also copies the current uid into MtcUeDb and
 * saves provisioning.
 */
package global.juscall.android.app;

import android.app.Activity;
import android.text.TextUtils;

import com.cyvabex.app.AppState;
import com.cyvabex.app.JApplication;
import com.cyvabex.app.JStickyService;
import com.cyvabex.calllog.CallLogManager;
import com.cyvabex.cloud.lemon.MtcCallDb;
import com.cyvabex.cloud.lemon.MtcProf;
import com.cyvabex.cloud.lemon.MtcUe;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.sdk.AccountHelper;
import com.cyvabex.sdk.DebugLog;

import global.juscall.android.call.CallActivity;
import global.juscall.android.main.MainActivity;
import global.juscall.android.realm.RealmMigration;

public class JusCallApplication extends JApplication
{
    @Override
    public Class<? extends Activity> getHomeActivityClass()
    {
        return MainActivity.class;
    }

    @Override
    public Class<? extends Activity> getLoginActivityClass()
    {
        return CallActivity.class;
    }

    @Override
    public Class<? extends JStickyService> getStickyServiceClass()
    {
        return JusCallService.class;
    }

    @Override
    public AppState getAppState()
    {
        // A new RealmMigration is built on each call; that object also returns 2 from
        // getAppVersionCode.
        return new RealmMigration();
    }

    @Override
    public void onCreate()
    {
        // Set before super.onCreate, so the base class's startup already runs with debug logging
        // off.
        DebugLog.debugEnabled = false;
        super.onCreate();
        AccountHelper.setAccountEnabled(true);
        CallLogManager.getInstance().setCallLogEnabled(true);
    }

    @Override
    public void onForeground()
    {
        super.onForeground();
        loginWhenForeground();

        // TextUtils.equals treats two nulls as equal, so provisioning is saved only when exactly
        // one side is null or the two uids differ.
        if (!TextUtils.equals(MtcUeDb.Mtc_UeDbGetUid(), MtcUe.Mtc_UeGetUid()))
        {
            MtcUeDb.Mtc_UeDbSetUid(MtcUe.Mtc_UeGetUid());
            MtcProf.Mtc_ProfSaveProvision();
        }
    }

    /**
     * Runs on every onForeground, so the same values are applied again each time; six audio codecs
     * are switched off by name.
     */
    private void loginWhenForeground()
    {
        MtcCallDb.Mtc_CallDbSetSrtpCryptoType(0);
        MtcCallDb.Mtc_CallDbSetAudioRed(false);
        MtcCallDb.Mtc_CallDbSetAudioNackEnable(false); // Audio RTP Retransmission.
        MtcCallDb.Mtc_CallDbSetTmmbrEnable(false);
        MtcCallDb.Mtc_CallDbSetAudioRtcpMuxEnable(false); // Multiplex RTP/RTCP.
        MtcCallDb.Mtc_CallDbSetVadEnable(false);
        MtcCallDb.Mtc_CallDbSetRpsiEnable(false);
        MtcCallDb.Mtc_CallDbSetPtime(20);
        MtcCallDb.Mtc_CallDbSetSymNego(true);
        MtcCallDb.Mtc_CallDbSetArsEnable(false);
        MtcCallDb.Mtc_CallDbSetDataTransmission(false); // Data channel.
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("PCMU", false); // PCMU
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("G722", false); // G.722
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("AMR", false); // AMR
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("AMR-WB", false); // AMR-WB
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("opus", false); // Opus
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("PCMA", false); // PCMA
    }
}
