package global.juscall.android.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.resources.AppResources;
import com.cyvabex.settings.VersionActivity;
import com.cyvabex.theme.ThemeHelper;

public class AboutActivity extends BaseTapJoySessionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setTranslucentWindow(this, ThemeHelper.getAboutBackgroundId());
        setContentView(AppResources.Layout.activity_about);

        TextView versionText = (TextView) findViewById(AppResources.Id.tv_about_version);
        versionText.setText("v " + VersionActivity.VersionFragment.getVersionName(this));

        TextView copyRightText = (TextView) findViewById(AppResources.Id.tv_copyright);
        copyRightText.setText(AppResources.StringRes.copyright);
    }

    public void onVersionClick(View v) {
        startActivity(new Intent(AboutActivity.this, VersionActivity.class));
    }

    public void onLegalClick(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(AppResources.StringRes.legal_url))));
    }

    public void onTermsClick(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(AppResources.StringRes.terms_url))));
    }

    public void onPrivacyClick(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(AppResources.StringRes.privacy_url))));
    }

}
