/*
 * Shows an introduction dialog with a custom header of an image and a title, a description and two
 * buttons. Try-it-now calls openMarket, which views the market link and falls back to the website
 * link when no app can open the first one. Later has no listener, so that button only closes the
 * dialog. openMarket is public and works without the dialog.
 */
package global.juscall.android.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvabex.res.R;

public class IntroDialogHelper {

    public static void showIntroDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Setup custom title view
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because setCustomTitle attaches the view to the dialog.
        View titleView = inflater.inflate(R.layout.dialog_custom_head, null);
        ((ImageView) titleView.findViewById(R.id.iv_dialog_title)).setImageResource(R.drawable.bg_dialog_intro_cyvabex);
        ((TextView) titleView.findViewById(R.id.tv_dialog_title)).setText(R.string.CyvaBex);
        builder.setCustomTitle(titleView);

        builder.setMessage(R.string.CyvaBex_introduction_description);
        // The lambda captures only the context; the dialog and button values are passed on but not
        // used.
        builder.setPositiveButton(R.string.Try_it_now, (dialog, whichButton) -> onTryItNowClicked(context, dialog, whichButton));
        builder.setNegativeButton(R.string.Later, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Only opens the market; the dialog closes on its own after a button click.
     */
    private static void onTryItNowClicked(Context context, DialogInterface dialog, int whichButton) {
        openMarket(context);
    }

    /**
     * Tries to open a market activity, if not available then to website.
     * @param context The context is used to start market activity
     */
    public static void openMarket(Context context) {
        String urlString = context.getString(R.string.cyvabex_market_url);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(urlString));
        try {
            // startActivity throws ActivityNotFoundException when no installed app can view this
            // link, and that moves on to the website link.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Market may be not available, so use website instead.
            urlString = context.getString(R.string.cyvabex_website_url);
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(urlString));
            try {
                // If the website link also has no handler, the error is swallowed, so nothing
                // opens and nothing is reported.
                context.startActivity(intent);
            } catch (ActivityNotFoundException e1) {
                // Nothing else to try, just ignore it.
            }
        }
    }
}
