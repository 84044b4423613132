package global.juscall.android.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.resources.R;
import com.cyvabex.settings.VersionActivity;
import com.cyvabex.theme.ThemeHelper;

public class AboutActivity extends BaseTapJoySessionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setTranslucentWindow(this, ThemeHelper.getAboutBackgroundId());
        setContentView(R.layout.activity_about);

        TextView versionText = (TextView) findViewById(R.id.tv_about_version);
        // The version name gets a "v " prefix, so a version name of 2.3.1 shows as "v 2.3.1".
        versionText.setText("v " + VersionActivity.VersionFragment.getVersionName(this));

        TextView copyRightText = (TextView) findViewById(R.id.tv_copyright);
        copyRightText.setText(R.string.copyright);
    }

    public void onVersionClick(View v) {
        startActivity(new Intent(AboutActivity.this, VersionActivity.class));
    }

    public void onLegalClick(View v) {
        // Each link is an implicit ACTION_VIEW intent on a URL taken from string resources, so any
        // app that handles that URL opens it; startActivity throws ActivityNotFoundException if no
        // app can.
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.legal_url))));
    }

    public void onTermsClick(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_url))));
    }

    public void onPrivacyClick(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url))));
    }

}
