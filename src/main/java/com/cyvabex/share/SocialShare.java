/*
 * Carries out each share target. Facebook and Messenger go through the Facebook SDK's ShareDialog
 * and MessageDialog with a link to the share URL. The other targets start an Android intent with
 * the share text followed by the formatted share URL. One static CallbackManager receives the
 * Facebook results, so the host activity must pass its results to onActivityResult here before the
 * success, cancel or error events get logged. Intent targets that no app handles fall back to an
 * alert dialog.
 */
package com.cyvabex.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.cyvabex.analytics.EventLogger;
import com.cyvabex.res.R;
import global.juscall.android.purchase.PaymentRecorder;
import global.juscall.android.util.UidHasher;

public class SocialShare {
    /**
     * Created once when the class loads and shared by every registered callback; it gets results
     * only through onActivityResult below.
     */
    private static CallbackManager callbackManager;

    static {
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Only a link is shared, with no text, so getShareText and its type check are never reached
     * here. When canShow is false, nothing opens and no result event is logged.
     */
    public static void shareFacebook(Activity activity, final ShareConfig config) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(getShareUrl(activity)))
                .build();
        ShareDialog shareDialog = new ShareDialog(activity);
        final boolean isInvite = config.getType() == 2;
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // PaymentRecorder is called only on a Facebook share success; a Messenger success
                // only logs.
                PaymentRecorder.recordSharePayment(null);
                EventLogger.logEvent(isInvite ? "inviteResult" : "shareResult",
                        "from", config.getText(), "to", "facebook", "result", "Ok");
            }

            @Override
            public void onCancel() {
                EventLogger.logEvent(isInvite ? "inviteResult" : "shareResult",
                        "from", config.getText(), "to", "facebook", "result", "cancel");
            }

            @Override
            public void onError(FacebookException error) {
                // The text of error.toString() goes out as the error_code value.
                EventLogger.logEvent(isInvite ? "inviteResult" : "shareResult",
                        "from", config.getText(), "to", "facebook", "result", "Fail", "error_code", error.toString());
            }
        });
        if (ShareDialog.canShow(content.getClass())) {
            ShareDialog.show(activity, content);
        }
    }

    public static void shareMessenger(Activity activity, final ShareConfig config) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(getShareUrl(activity)))
                .build();
        MessageDialog messengerDialog = new MessageDialog(activity);
        final boolean isInvite = config.getType() == 2;
        messengerDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                EventLogger.logEvent(isInvite ? "inviteResult" : "shareResult",
                        "from", config.getText(), "to", "messenger", "result", "Ok");
            }

            @Override
            public void onCancel() {
                EventLogger.logEvent(isInvite ? "inviteResult" : "shareResult",
                        "from", config.getText(), "to", "messenger", "result", "cancel");
            }

            @Override
            public void onError(FacebookException error) {
                EventLogger.logEvent(isInvite ? "inviteResult" : "shareResult",
                        "from", config.getText(), "to", "messenger", "result", "Fail", "error_code", error.toString());
            }
        });
        if (MessageDialog.canShow(content.getClass())) {
            MessageDialog.show(activity, content);
        }
    }

    /**
     * setPackage limits the intent to the Twitter app, so when that app is missing, startActivity
     * throws ActivityNotFoundException and the no-app dialog appears. An IllegalArgumentException
     * from getShareText is not caught and reaches the caller.
     */
    public static void shareTwitter(Context context, ShareConfig config) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // With type 1 the text is the invite description, a space, then Check_it_out_format
            // filled with the share URL.
            String text = getShareText(context, config) + " "
                    + context.getString(R.string.Check_it_out_format, getShareUrl(context));
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            shareIntent.setType("text/*");
            shareIntent.setPackage("com.twitter.android");
            context.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            showNoAppDialog(context);
        }
    }

    /**
     * Same intent shape as shareTwitter, aimed at the WhatsApp package.
     */
    public static void shareWhatsApp(Context context, ShareConfig config) {
        try {
            Intent whatsAppIntent = new Intent(Intent.ACTION_SEND);
            String text = getShareText(context, config) + " "
                    + context.getString(R.string.Check_it_out_format, getShareUrl(context));
            whatsAppIntent.putExtra(Intent.EXTRA_TEXT, text);
            whatsAppIntent.setType("text/*");
            whatsAppIntent.setPackage("com.whatsapp");
            context.startActivity(whatsAppIntent);
        } catch (ActivityNotFoundException e) {
            showNoAppDialog(context);
        }
    }

    /**
     * Same intent shape as shareTwitter, aimed at the Instagram package.
     */
    public static void shareInstagram(Context context, ShareConfig config) {
        try {
            Intent instagramIntent = new Intent(Intent.ACTION_SEND);
            String text = getShareText(context, config) + " "
                    + context.getString(R.string.Check_it_out_format, getShareUrl(context));
            instagramIntent.putExtra(Intent.EXTRA_TEXT, text);
            instagramIntent.setType("text/*");
            instagramIntent.setPackage("com.instagram.android");
            context.startActivity(instagramIntent);
        } catch (ActivityNotFoundException e) {
            showNoAppDialog(context);
        }
    }

    /**
     * Catches any Exception, so an unknown config type from getShareText also ends in the no-app
     * dialog instead of reaching the caller.
     */
    public static void shareSms(Context context, ShareConfig config) {
        try {
            // smsto: with no number leaves the recipients to the user; the text goes in the
            // sms_body extra, not EXTRA_TEXT.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            String text = getShareText(context, config) + " "
                    + context.getString(R.string.Check_it_out_format, getShareUrl(context));
            sendIntent.putExtra("sms_body", text);
            context.startActivity(sendIntent);
        } catch (Exception e) {
            showNoAppDialog(context);
        }
    }

    public static void shareEmail(Context context, ShareConfig config) {
        try {
            // mailto: with no address leaves the recipient to the user; only the body text is set,
            // with no subject.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            String text = getShareText(context, config) + " "
                    + context.getString(R.string.Check_it_out_format, getShareUrl(context));
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
            context.startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            showNoAppDialog(context);
        }
    }

    public static void shareMore(Context context, ShareConfig config) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String text = getShareText(context, config) + " "
                    + context.getString(R.string.Check_it_out_format, getShareUrl(context));
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            // The chooser lists the apps that accept text/plain, under the Invite_friends_via
            // title; ActivityNotFoundException is still caught.
            context.startActivity(Intent.createChooser(sendIntent,
                    context.getString(R.string.Invite_friends_via)));
        } catch (ActivityNotFoundException e) {
            showNoAppDialog(context);
        }
    }

    /**
     * Must be called from the host activity's onActivityResult; otherwise the Facebook and
     * Messenger callbacks above never run.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code the Facebook SDK uses for share dialog results, so the host can pick those
     * results out before forwarding them.
     */
    public static int getShareRequestCode() {
        return CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode();
    }

    public static int getMessageRequestCode() {
        return CallbackManagerImpl.RequestCodeOffset.Message.toRequestCode();
    }

    /**
     * Type 1 gives the invite description, and type 2 the share description filled with
     * UidHasher's hash. Any other type, such as 0, throws IllegalArgumentException.
     */
    private static String getShareText(Context context, ShareConfig config) {
        int type = config.getType();
        switch (type) {
            case 1:
                return context.getString(R.string.app_label_invite_description);
            case 2:
                return context.getString(R.string.app_label_share_description, UidHasher.getUidHash());
            default:
                break;
        }
        throw new IllegalArgumentException("Illegal ShareConfig type");
    }

    private static String getShareUrl(Context context) {
        return context.getString(R.string.invite_via_share_url);
    }

    /**
     * Shows the message with one OK button that only closes the dialog; the context must be able
     * to host a dialog, as the Activity passed in from ShareSheet can.
     */
    private static void showNoAppDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(context.getResources().getString(R.string.No_application_found_to_handle_this_action))
                .setPositiveButton(R.string.OK, null)
                .show();
    }
}
