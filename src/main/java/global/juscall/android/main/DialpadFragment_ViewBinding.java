/*
 * Connects DialpadFragment to its layout. The constructor looks up each required view in the
 * inflated source, stores typed views into the fragment's fields, and attaches listeners that
 * forward clicks and long clicks to the fragment's handler methods. References to the clickable
 * views stay in this object so unbind can detach those same listeners. unbind runs once: it clears
 * the fragment's fields, removes every listener and drops all references, and a second call
 * throws.
 */
package global.juscall.android.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvabex.resources.R;
import com.cyvabex.widget.DigitsEditText;

public class DialpadFragment_ViewBinding implements Unbinder {
    /**
     * Null after unbind, which is how a second unbind is detected.
     */
    private DialpadFragment target;

    /**
     * Views that received listeners, kept only so unbind can remove them; the country row and the
     * delete key are also stored into fragment fields.
     */
    private View viewLayoutCountry;
    private View viewDelete;
    private View viewDialpad0;
    private View viewDialpad1;
    private View viewDialpad2;
    private View viewDialpad3;
    private View viewDialpad4;
    private View viewDialpad5;
    private View viewDialpad6;
    private View viewDialpad7;
    private View viewDialpad8;
    private View viewDialpad9;
    private View viewStar;
    private View viewPound;
    private View viewFab;

    /**
     * Each lookup fails if the id is missing from source, and the description string names the
     * field or methods that needed the view, for the error message.
     */
    public DialpadFragment_ViewBinding(final DialpadFragment target, View source) {
        this.target = target;

        View view;
        // Fields without handlers are cast to their declared types as they are found.
        target.mEdtPhoneNumber = Utils.findRequiredViewAsType(source, R.id.dialpad_txt, "field 'mEdtPhoneNumber'", DigitsEditText.class);
        target.mTextViewPriceCountry = Utils.findRequiredViewAsType(source, R.id.dialpad_country, "field 'mTextViewPriceCountry'", TextView.class);
        target.mTvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'mTvName'", TextView.class);
        target.mIvFlag = Utils.findRequiredViewAsType(source, R.id.dialpad_flag, "field 'mIvFlag'", ImageView.class);
        // Country row: a tap opens the country picker through startCountryListActivity.
        view = Utils.findRequiredView(source, R.id.dialpad_layout_country, "field 'mLayoutCountry' and method 'startCountryListActivity'");
        target.mLayoutCountry = view;
        viewLayoutCountry = view;
        // DebouncingOnClickListener drops taps that come in quick succession before it calls
        // doClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.startCountryListActivity();
            }
        });
        // The delete key has two roles: a tap removes one character through onClickDialpad, and a
        // long press runs clearNumber.
        view = Utils.findRequiredView(source, R.id.dialpad_delete, "field 'mImageViewDelete', method 'onClickDialpad', and method 'clearNumber'");
        // Looked up as a plain View first because it also needs listeners, then cast to ImageView
        // for the field.
        target.mImageViewDelete = Utils.castView(view, R.id.dialpad_delete, "field 'mImageViewDelete'", ImageView.class);
        viewDelete = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickDialpad(p0);
            }
        });
        // Long-click listeners are not debounced; the fragment returns true, which marks the long
        // press as consumed so no click follows.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View p0) {
                return target.clearNumber();
            }
        });
        // The 0 key also takes a long press, which enters "+" through keyPressPlus.
        view = Utils.findRequiredView(source, R.id.dialpad_0, "method 'onClickDialpad' and method 'keyPressPlus'");
        viewDialpad0 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickDialpad(p0);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View p0) {
                return target.keyPressPlus();
            }
        });
        // Keys 1 to 9, star and pound all share onClickDialpad, which tells them apart by view id.
        viewDialpad1 = Utils.findRequiredView(source, R.id.dialpad_1, "method 'onClickDialpad'");
        viewDialpad1.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickDialpad(p0);
            }
        });
        viewDialpad2 = Utils.findRequiredView(source, R.id.dialpad_2, "method 'onClickDialpad'");
        viewDialpad2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickDialpad(p0);
            }
        });
        viewDialpad3 = Utils.findRequiredView(source, R.id.dialpad_3, "method 'onClickDialpad'");
        viewDialpad3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickDialpad(p0);
            }
        });
        viewDialpad4 = Utils.findRequiredView(source, R.id.dialpad_4, "method 'onClickDialpad'");
        viewDialpad4.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickDialpad(p0);
            }
        });
        viewDialpad5 = Utils.findRequiredView(source, R.id.dialpad_5, "method 'onClickDialpad'");
        viewDialpad5.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickDialpad(p0);
            }
        });
        viewDialpad6 = Utils.findRequiredView(source, R.id.dialpad_6, "method 'onClickDialpad'");
        viewDialpad6.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickDialpad(p0);
            }
        });
        viewDialpad7 = Utils.findRequiredView(source, R.id.dialpad_7, "method 'onClickDialpad'");
        viewDialpad7.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickDialpad(p0);
            }
        });
        viewDialpad8 = Utils.findRequiredView(source, R.id.dialpad_8, "method 'onClickDialpad'");
        viewDialpad8.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickDialpad(p0);
            }
        });
        viewDialpad9 = Utils.findRequiredView(source, R.id.dialpad_9, "method 'onClickDialpad'");
        viewDialpad9.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickDialpad(p0);
            }
        });
        viewStar = Utils.findRequiredView(source, R.id.dialpad_star, "method 'onClickDialpad'");
        viewStar.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickDialpad(p0);
            }
        });
        viewPound = Utils.findRequiredView(source, R.id.dialpad_pound, "method 'onClickDialpad'");
        viewPound.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickDialpad(p0);
            }
        });
        // The call button runs onClickFab, and no fragment field holds it.
        view = Utils.findRequiredView(source, R.id.fab, "method 'onClickFab'");
        viewFab = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickFab();
            }
        });
    }

    @Override
    public void unbind() {
        DialpadFragment target = this.target;
        // Calling unbind twice throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before anything else so that the check above catches any later call.
        this.target = null;

        // The view fields are nulled so the fragment holds no views after unbind.
        target.mEdtPhoneNumber = null;
        target.mTextViewPriceCountry = null;
        target.mTvName = null;
        target.mIvFlag = null;
        target.mLayoutCountry = null;
        target.mImageViewDelete = null;

        // Listeners are detached from the views saved in the constructor, including the long-click
        // listeners on delete and 0.
        viewLayoutCountry.setOnClickListener(null);
        viewLayoutCountry = null;
        viewDelete.setOnClickListener(null);
        viewDelete.setOnLongClickListener(null);
        viewDelete = null;
        viewDialpad0.setOnClickListener(null);
        viewDialpad0.setOnLongClickListener(null);
        viewDialpad0 = null;
        viewDialpad1.setOnClickListener(null);
        viewDialpad1 = null;
        viewDialpad2.setOnClickListener(null);
        viewDialpad2 = null;
        viewDialpad3.setOnClickListener(null);
        viewDialpad3 = null;
        viewDialpad4.setOnClickListener(null);
        viewDialpad4 = null;
        viewDialpad5.setOnClickListener(null);
        viewDialpad5 = null;
        viewDialpad6.setOnClickListener(null);
        viewDialpad6 = null;
        viewDialpad7.setOnClickListener(null);
        viewDialpad7 = null;
        viewDialpad8.setOnClickListener(null);
        viewDialpad8 = null;
        viewDialpad9.setOnClickListener(null);
        viewDialpad9 = null;
        viewStar.setOnClickListener(null);
        viewStar = null;
        viewPound.setOnClickListener(null);
        viewPound = null;
        viewFab.setOnClickListener(null);
        viewFab = null;
    }
}
