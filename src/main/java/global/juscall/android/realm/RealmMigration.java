/*
 * Moves a Realm schema forward one version at a time: from 0 it creates the CallLog table, and
 * from 1 the Contacts table. Each step raises oldVersion, so the next check runs in the same call.
 * If versions remain unhandled after both steps, it throws an IllegalStateException naming both
 * versions. getAppVersionCode returns 2, the version reached after the last step.
 */
package global.juscall.android.realm;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmSchema;

import java.util.Locale;

import com.cyvabex.app.AppState;

public class RealmMigration implements AppState
{
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion)
    {
        RealmSchema schema = realm.getSchema();

        if (oldVersion == 0)
        {
            schema.create("CallLog")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("callId", String.class)
                    .addField("timestamp", long.class)
                    .addField("startTime", long.class)
                    .addField("endTime", long.class)
                    .addField("accountType", String.class)
                    .addField("accountId", String.class)
                    .addField("incoming", boolean.class)
                    .addField("state", int.class)
                    .addField("type", int.class)
                    .addField("reason", int.class)
                    .addField("name", String.class)
                    .addField("read", boolean.class)
                    .addField("flagged", boolean.class)
                    .addField("priority", int.class)
                    .addField("groupId", int.class, FieldAttribute.INDEXED)
                    ;
            // Incrementing here lets a database at version 0 fall through to the version 1 step in
            // the same pass.
            oldVersion++;
        }

        if (oldVersion == 1)
        {
            schema.create("Contacts")
                    .addField("contactId", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("name", String.class)
                    .addField("pinyin", String.class)
                    .addField("number", String.class);
            oldVersion++;
        }

        // A call with oldVersion already at 2 or more skips both steps and reaches here; it throws
        // only when newVersion is larger, for example from 2 to 3.
        if (oldVersion < newVersion)
        {
            throw new IllegalStateException(String.format(Locale.ENGLISH,
                    "Migration missing from v%d to v%d", oldVersion, newVersion));
        }
    }

    @Override
    public int getAppVersionCode()
    {
        return 2;
    }
}
