/*
 * Shows call log entries as rows inside a card. setCallLogs rebuilds every row from scratch on
 * each call, and each row shows the entry's formatted time and status text and carries its CallLog
 * as a tag. The click listener is attached to rows only as they are built, so it must be set
 * before setCallLogs to reach them.
 */
package global.juscall.android.widget;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvabex.calllog.CallLogFormatter;
import com.cyvabex.database.CallLog;
import com.cyvabex.database.RealmProvider;
import com.cyvabex.resources.R;
import com.cyvabex.theme.ThemeHelper;

import io.realm.Realm;

import java.util.ArrayList;

public class CallDetailsEntryCardView extends CardView {

    private LinearLayout contentLayout;

    private View.OnClickListener itemClickListener;

    public CallDetailsEntryCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int layoutId = R.layout.log_entry_card_view;
        // Inflating with this view as the root attaches the card layout directly, so the lookup on
        // the result searches the card itself.
        View view = inflater.inflate(layoutId, this);
        contentLayout = (LinearLayout) view.findViewById(R.id.content_area_linear_layout);
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setCallLogs(ArrayList<CallLog> calllogs) {

        // Old rows are removed before the null check, so passing null leaves the card empty.
        contentLayout.removeAllViews();

        if (calllogs == null) {
            return;
        }

        Realm realm = RealmProvider.getRealm();

        final LayoutInflater inflater = LayoutInflater.from(getContext());

        int size = calllogs.size();

        for (int i = 0; i < size; i++) {
            final CallLog callLog = calllogs.get(i);

            // Realm objects become invalid once they are deleted or their Realm is closed, and
            // reading one then throws, so such entries are skipped.
            if (!callLog.isValid()) {
                //Prevent invalid object
                continue;
            }

            // attachToRoot is false, so the row is only built here and is placed into
            // contentLayout below.
            final View view = inflater.inflate(R.layout.log_entry_card_item, this, false);
            view.setBackgroundDrawable(ThemeHelper.createVerifyHelpButtonBackground());

            // The tag lets the single shared click listener tell, through getTag, which call log
            // the clicked row belongs to.
            view.setTag(callLog);

            view.setOnClickListener(itemClickListener);

            TextView timeTv = (TextView) view.findViewById(R.id.log_time);
            timeTv.setText(CallLogFormatter.formatDateTime(callLog.getTimestamp()));

            TextView durationTv = (TextView) view.findViewById(R.id.log_duration);
            durationTv.setText(CallLogFormatter.getStatusText(callLog));

            contentLayout.addView(view);
        }

        realm.close();
    }

}
