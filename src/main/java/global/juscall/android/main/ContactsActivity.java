/*
 * Hosts ContactsFragment in the activity_contacts layout. start launches the activity with
 * FLAG_ACTIVITY_CLEAR_TOP, so an existing instance in the task is brought forward and the
 * activities above it are cleared. onCreate adds the fragment only on a fresh start, because after
 * recreation the fragment manager restores it.
 */
package global.juscall.android.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyvabex.appbase.BaseActionBarActivity;
import com.cyvabex.resources.R;

public class ContactsActivity extends BaseActionBarActivity {

    public static void start(Context context) {
        Intent starter = new Intent(context, ContactsActivity.class);
        starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        if (savedInstanceState == null) {
            ContactsFragment fragment = new ContactsFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content, fragment)
                    .commit();
        }
    }
}
