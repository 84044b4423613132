/*
 * Shows a bottom-sheet dialog of share targets and sends a tap to the matching SocialShare method.
 * show inflates the sheet, builds the target list from the config type and the installed apps, and
 * hands it to ShareAdapter, which fills a five-column grid. Each cell's view carries its ShareItem
 * as a tag. ShareAdapter forwards taps to the listener that show sets, which reads the tag,
 * switches on the item id and logs a click event. Type 2 is treated as an invite for the title and
 * the event names, and any other type as a share.
 */
package com.cyvabex.share;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvabex.analytics.EventLogger;
import com.cyvabex.appstate.AppInstallChecker;
import com.cyvabex.appstate.DeviceHelper;
import com.cyvabex.res.R;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.theme.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class ShareSheet {
    /**
     * Needs an Activity that can host a dialog. The click listener captures activity and config
     * and reuses them for every tap while the sheet is open.
     */
    public static void show(final Activity activity, final ShareConfig config) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.sns_message, null);
        dialog.setContentView(view);
        // expand the bottom sheet from a posted task
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());
        // BottomSheetBehavior.from needs the content view's parent to be the sheet container
        // created by setContentView, so this must come after that call. The STATE_EXPANDED change
        // runs later, as a task on MtcDelegate.handler, not during this call.
        MtcDelegate.handler.post(() -> expand(behavior));
        // FLAG_TRANSLUCENT_STATUS exists from API 19, so it is added only there, and only when the
        // dialog has a window.
        if (DeviceHelper.isKitKatOrLater()) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }

        // Only type 2 counts as an invite here; it picks the title and the event names logged on
        // show and on click.
        final boolean isInvite = config.getType() == 2;
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(isInvite ? R.string.Invite : R.string.Share);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_bottom_sheet);
        // With five columns and only WhatsApp installed, the list is WhatsApp, SMS, Email and
        // More, which fills four cells of a single row.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 5));
        recyclerView.setHasFixedSize(true);
        ShareAdapter adapter = new ShareAdapter(activity, buildShareItems(activity, config));
        recyclerView.setAdapter(adapter);
        // Logged once per show call, before the dialog appears, with the config text as the "from"
        // value.
        EventLogger.logEvent(isInvite ? "inviteShow" : "shareShow", "from", config.getText());
        // Attached after setAdapter, but ShareAdapter reads the listener only when a cell is
        // tapped, so any order before the first tap works.
        adapter.setOnItemClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is the ShareItem that bindItem set on the tapped cell; a null tag ends
                // the tap with no share and no log.
                ShareAdapter.ShareItem shareItem = (ShareAdapter.ShareItem) v.getTag();
                if (shareItem == null) {
                    return;
                }
                // Stays empty for an unknown id, which skips both the share call and the click
                // event below.
                String to = "";
                // Cases match the ShareItem constants, so adding a target needs a constant, an
                // entry in buildShareItems and a case here.
                switch (shareItem.getId()) {
                    case ShareAdapter.ShareItem.FACEBOOK:
                        to = "facebook";
                        SocialShare.shareFacebook(activity, config);
                        break;
                    case ShareAdapter.ShareItem.MESSENGER:
                        to = "messenger";
                        SocialShare.shareMessenger(activity, config);
                        break;
                    case ShareAdapter.ShareItem.TWITTER:
                        to = "twitter";
                        SocialShare.shareTwitter(activity, config);
                        break;
                    case ShareAdapter.ShareItem.WHATSAPP:
                        to = "whatsapp";
                        SocialShare.shareWhatsApp(activity, config);
                        break;
                    case ShareAdapter.ShareItem.SMS:
                        to = "messages";
                        SocialShare.shareSms(activity, config);
                        break;
                    case ShareAdapter.ShareItem.INSTAGRAM:
                        to = "instagram";
                        SocialShare.shareInstagram(activity, config);
                        break;
                    case ShareAdapter.ShareItem.EMAIL:
                        to = "mail";
                        SocialShare.shareEmail(activity, config);
                        break;
                    case ShareAdapter.ShareItem.MORE:
                        to = "more";
                        SocialShare.shareMore(activity, config);
                        break;
                    default:
                        break;
                }
                // Logged right after the share call returns, whether or not it opened anything;
                // only the Facebook and Messenger callbacks in SocialShare log an outcome.
                if (!TextUtils.isEmpty(to)) {
                    EventLogger.logEvent(isInvite ? "inviteClick" : "shareClick", "from", config.getText(), "to", to);
                }
            }
        });
        dialog.show();
    }

    private static void expand(BottomSheetBehavior behavior) {
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * WhatsApp, Messenger, Facebook, Instagram and Twitter are added only when AppInstallChecker
     * reports them installed, and SMS, Email and More are always added. The list therefore holds 3
     * to 8 items, with SMS right after WhatsApp.
     */
    private static List<ShareAdapter.ShareItem> buildShareItems(Context context, ShareConfig config) {
        List<ShareAdapter.ShareItem> shareItems = new ArrayList<>();
        // Both branches add the same entries in the same order, so invite and share lists differ
        // only if one branch is changed.
        if (config.getType() == 2) {
            if (AppInstallChecker.isWhatsAppInstalled(context)) {
                shareItems.add(new ShareAdapter.ShareItem(R.drawable.share_invite_whatsapp,
                        R.string.WhatsApp, ShareAdapter.ShareItem.WHATSAPP));
            }
            shareItems.add(new ShareAdapter.ShareItem(R.drawable.share_invite_message,
                    R.string.Sms, ShareAdapter.ShareItem.SMS));
            if (AppInstallChecker.isMessengerInstalled(context)) {
                shareItems.add(new ShareAdapter.ShareItem(R.drawable.share_invite_messenger,
                        R.string.Messenger, ShareAdapter.ShareItem.MESSENGER));
            }
            if (AppInstallChecker.isFacebookInstalled(context)) {
                shareItems.add(new ShareAdapter.ShareItem(R.drawable.share_invite_facebook,
                        R.string.Facebook, ShareAdapter.ShareItem.FACEBOOK));
            }
            if (AppInstallChecker.isInstagramInstalled(context)) {
                shareItems.add(new ShareAdapter.ShareItem(R.drawable.share_invite_instagram,
                        R.string.Instagram, ShareAdapter.ShareItem.INSTAGRAM));
            }
            if (AppInstallChecker.isTwitterInstalled(context)) {
                shareItems.add(new ShareAdapter.ShareItem(R.drawable.share_invite_twitter,
                        R.string.Twitter, ShareAdapter.ShareItem.TWITTER));
            }
        } else {
            if (AppInstallChecker.isWhatsAppInstalled(context)) {
                shareItems.add(new ShareAdapter.ShareItem(R.drawable.share_invite_whatsapp,
                        R.string.WhatsApp, ShareAdapter.ShareItem.WHATSAPP));
            }
            shareItems.add(new ShareAdapter.ShareItem(R.drawable.share_invite_message,
                    R.string.Sms, ShareAdapter.ShareItem.SMS));
            if (AppInstallChecker.isMessengerInstalled(context)) {
                shareItems.add(new ShareAdapter.ShareItem(R.drawable.share_invite_messenger,
                        R.string.Messenger, ShareAdapter.ShareItem.MESSENGER));
            }
            if (AppInstallChecker.isFacebookInstalled(context)) {
                shareItems.add(new ShareAdapter.ShareItem(R.drawable.share_invite_facebook,
                        R.string.Facebook, ShareAdapter.ShareItem.FACEBOOK));
            }
            if (AppInstallChecker.isInstagramInstalled(context)) {
                shareItems.add(new ShareAdapter.ShareItem(R.drawable.share_invite_instagram,
                        R.string.Instagram, ShareAdapter.ShareItem.INSTAGRAM));
            }
            if (AppInstallChecker.isTwitterInstalled(context)) {
                shareItems.add(new ShareAdapter.ShareItem(R.drawable.share_invite_twitter,
                        R.string.Twitter, ShareAdapter.ShareItem.TWITTER));
            }
        }
        // Added for every type with no install check, so Email and More are always the last two
        // cells.
        shareItems.add(new ShareAdapter.ShareItem(R.drawable.share_invite_mail,
                R.string.Email, ShareAdapter.ShareItem.EMAIL));
        shareItems.add(new ShareAdapter.ShareItem(R.drawable.share_invite_more,
                R.string.More, ShareAdapter.ShareItem.MORE));
        return shareItems;
    }

    /**
     * Feeds the ShareItem list to the RecyclerView and is the click listener of every cell,
     * passing taps on to the listener given to setOnItemClickListener.
     */
    static class ShareAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private Context context;
        private List<ShareItem> items;

        private View.OnClickListener clickListener;

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so the id follows list order rather than the item.
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
            // The cast holds because createItemView returns an ItemHolder for every view type.
            bindItem((ItemHolder) v, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        ShareAdapter(Context context, List<ShareItem> items) {
            this.context = context;
            this.items = items;
        }

        static class ItemHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView label;

            public ItemHolder(View itemView) {
                super(itemView);
                // Looks up the sns_item image and text views once per holder, so bindItem can
                // reuse them on each bind.
                icon = (ImageView) itemView.findViewById(R.id.image);
                label = (TextView) itemView.findViewById(R.id.text);
            }
        }

        /**
         * Pairs an icon and a label resource with an id; the ids 0 to 7 are what ShareSheet's
         * click switch matches on.
         */
        static class ShareItem {
            static final int FACEBOOK = 0;
            static final int MESSENGER = 1;
            static final int TWITTER = 2;
            static final int WHATSAPP = 3;
            static final int SMS = 4;
            static final int INSTAGRAM = 5;
            static final int EMAIL = 6;
            static final int MORE = 7;

            int iconRes;
            int labelRes;
            int id;

            ShareItem(int iconRes, int labelRes, int id) {
                this.iconRes = iconRes;
                this.labelRes = labelRes;
                this.id = id;
            }

            public int getId() {
                return this.id;
            }
        }

        public ItemHolder createItemView(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // viewType is ignored because every cell uses sns_item. attachToRoot is false because
            // RecyclerView attaches the view itself.
            View itemView = inflater.inflate(R.layout.sns_item, parent, false);
            ViewCompat.setBackground(itemView, ThemeHelper.createRippleBackground());
            return new ItemHolder(itemView);
        }

        public void bindItem(ItemHolder holder, int position) {
            ShareItem item = items.get(position);
            holder.icon.setImageResource(item.iconRes);
            // Both the icon and the cell carry the item as a tag, but only the cell gets the click
            // listener, so ShareSheet reads the tag set on itemView.
            holder.icon.setTag(item);
            holder.label.setText(item.labelRes);
            holder.itemView.setTag(item);
            // Set on every bind, so a recycled cell points at this adapter and its tag points at
            // the item now at this position.
            holder.itemView.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty and gives zero cells.
            return items == null ? 0 : items.size();
        }

        public void setOnItemClickListener(View.OnClickListener listener) {
            clickListener = listener;
        }

        @Override
        public void onClick(View v) {
            // Without a listener, a tap does nothing.
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        }

    }

}
