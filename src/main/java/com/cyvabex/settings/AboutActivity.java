package com.cyvabex.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvabex.appbase.BaseActionBarActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.res.R;
import com.cyvabex.theme.ThemeHelper;

public class AboutActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// The translucent window is set up before setContentView.
    	AppUtils.setTranslucentWindow(this, ThemeHelper.getAboutBackgroundId());
        setContentView(R.layout.about);
        
        TextView textView = (TextView) findViewById(R.id.tv_about_version);
        // The version reuses VersionActivity's helper and is shown with a "v " prefix.
        textView.setText("v " + VersionActivity.VersionFragment.getVersionName(this));
        
        textView = (TextView) findViewById(R.id.tv_copyright);
        textView.setText(R.string.copyright);
    }
    
    /**
     * Public handlers taking a View match the signature Android needs to bind them from a layout
     * onClick attribute.
     */
    public void onVersionClick(View view) {
    	startActivity(new Intent(this, VersionActivity.class));
    }
    
    public void onLegalClick(View view) {
    	// The URL comes from a string resource, so each build can point elsewhere without code
    	// changes.
    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.legal_url))));
    }
    
    public void onTermsClick(View view) {
    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_url))));
    }
    
    public void onPrivacyClick(View view) {
    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url))));
    }

}
