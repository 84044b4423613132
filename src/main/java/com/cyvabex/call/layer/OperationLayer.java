/*
 * Drives the button and status overlay of a call screen: it binds views inside a container, styles
 * the round call buttons, switches which buttons show for each numeric call state and turns clicks
 * into named events for an OperationListener. attach() must run before nearly every other method,
 * because it binds the CallLayerViews holder that the rest of the class reads. Clicks flow from
 * views to onClick() or onClickDialpad() and then either to sendEvent(), which forwards to the
 * listener, or to local work such as toggling the dialpad or sending DTMF digits for the current
 * call id. Mute and dialpad state live only in the buttons' selected flags, which the is*()
 * getters read back.
 */
package com.cyvabex.call.layer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyvabex.appstate.AppUtils;
import com.cyvabex.cloud.lemon.MtcCall;
import com.cyvabex.res.R;
import com.cyvabex.sdk.DebugLog;
import com.cyvabex.theme.ThemeHelper;
import com.cyvabex.widget.AvatarView;
import com.cyvabex.widget.BackgroundBuilder;
import com.cyvabex.widget.CircleButton;

/**
 * The caller supplies the container through attach(), then drives the layer through
 * updateCallState(), the timer methods and the setters, and receives user actions through the
 * listener.
 */
public class OperationLayer extends CallLayer implements View.OnClickListener {

    /**
     * Used for resources and window metrics, and cast to Activity when the navigation bar height
     * is read, so it must be an Activity.
     */
    private final Context context;
    private ViewGroup container;
    private OperationListener listener;

    /**
     * The call that sendDtmfKey() addresses, so setCallId() must run before any dialpad key is
     * pressed.
     */
    private int callId;
    private int callMode;
    private int callStatus;
    /**
     * Fixed at 0 and never assigned here, so the smaller user padding in setupLayer() is not
     * applied.
     */
    private int layoutStyle = 0;

    private View layerView;
    private CallLayerViews views;

    public OperationLayer(Context context) {
        this.context = context;
        views = new CallLayerViews();
    }

    /**
     * Stores the container and binds and styles every view; calling it again binds again against
     * the new container.
     */
    public void attach(ViewGroup container) {
        this.container = container;
        setupLayer();
    }

    public interface OperationListener {
        void onOperation(String event, String... params);
    }
    public void setListener(OperationListener listener) {
        this.listener = listener;
    }

    /**
     * Binds the views before styling and wiring them, because the style and listener steps read
     * the fields that bind() sets.
     */
    private void setupLayer() {
        layerView = findView(R.id.operation_layer);
        // Any tap on the container that no button consumes reaches this listener and is reported
        // as "page_clicked".
        views.bind(context, container, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEvent("page_clicked");
            }
        });
        if (layoutStyle == 1) {
            views.userContainer.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.call_operation_layer_user_top_small), 0, 0);
        }
        setDialpadButtonVisibility(View.VISIBLE);
        updateButtonIcons();
        bindClickListeners();

        // Bottom padding equal to the navigation bar height keeps the buttons above that bar on
        // KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int nbHeight = AppUtils.getNavigationBarHeight((Activity) context);
            layerView.setPadding(0, 0, 0, nbHeight);
        }
    }

    private void bindClickListeners() {
        views.endButton.setOnClickListener(this);
        views.cancelCenterButton.setOnClickListener(this);
        views.cancelLeftButton.setOnClickListener(this);
        views.redialButton.setOnClickListener(this);
        views.muteButton.setOnClickListener(this);
        views.audioButton.setOnClickListener(this);
        views.statisticButton.setOnClickListener(this);
        views.dialpadButton.setOnClickListener(this);
    }

    /**
     * The three end and cancel buttons all send the same "end" event, so the listener cannot tell
     * them apart. The dialpad button is handled locally and sends nothing.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.call_button_end) {
            sendEvent("end");
        } else if (id == R.id.call_button_cancel_center) {
            sendEvent("end");
        } else if (id == R.id.call_button_cancel_left) {
            sendEvent("end");
        } else if (id == R.id.call_button_redial) {
            sendEvent("redial");
        } else if (id == R.id.call_button_mute) {
            // The mute flag is flipped before the event goes out, so a listener that calls
            // isMuted() sees the new value. The audio button is not flipped here, so the listener
            // has to call setSpeakerSelected() itself.
            views.muteButton.setSelected(!views.muteButton.isSelected());
            sendEvent("mute");
        } else if (id == R.id.call_button_audio) {
            sendEvent("audio");
        } else if (id == R.id.call_statistic) {
            sendEvent("statistic");
        } else if (id == R.id.call_button_dialpad) {
            toggleDialpad();
        }
    }

    /**
     * Every icon is reloaded here. A custom icon set with setAudioIcon() is replaced by the
     * default speaker icon.
     */
    private void updateButtonIcons() {
        styleMenuButton(views.muteButton, loadDrawable(R.drawable.ic_call_mute));
        styleMenuButton(views.audioButton, loadDrawable(R.drawable.ic_call_speaker));
        styleDefaultButton(views.cancelCenterButton, loadDrawable(R.drawable.ic_call_end));
        styleDefaultButton(views.cancelLeftButton, loadDrawable(R.drawable.ic_call_end));
        styleRedialButton(views.redialButton, R.drawable.ic_call_answer);
        styleEndButton(views.endButton, loadDrawable(R.drawable.ic_call_end));
        styleMenuButton(views.dialpadButton, loadDrawable(R.drawable.ic_main_keypads));
    }

    /**
     * Same test as isActive(): an INVISIBLE layer counts as not showing.
     */
    public boolean isShowing() {
        return (layerView.getVisibility() == View.VISIBLE);
    }

    @Override
    public void show() {
        // The event goes out only when a listener is set, so show() or hide() called before
        // setListener() notifies nobody.
        layerView.setVisibility(View.VISIBLE);
        sendEvent("shown");
    }

    @Override
    public void hide() {
        // INVISIBLE rather than GONE keeps the layer's space in the layout while it is hidden.
        layerView.setVisibility(View.INVISIBLE);
        sendEvent("hidden");
    }

    @Override
    public boolean isActive() {
        return (layerView.getVisibility() == View.VISIBLE);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onBackground() {
    }

    /**
     * States 1 and 2 show the in-call controls, state 3 shows redial next to a left cancel, and
     * states 4 to 9 leave only the centre cancel. Any other value leaves every view as it was.
     * Each case sets all six buttons, so the result does not depend on the previous state.
     */
    public void updateCallState(int state) {
        switch (state) {
            case 1:
            case 2:
                views.muteButton.setVisibility(View.VISIBLE);
                views.audioButton.setVisibility(View.VISIBLE);
                views.endButton.setVisibility(View.VISIBLE);
                // INVISIBLE here but GONE in state 3: the centre cancel keeps its layout space
                // while the end button shows.
                views.cancelCenterButton.setVisibility(View.INVISIBLE);
                views.redialButton.setVisibility(View.GONE);
                views.cancelLeftButton.setVisibility(View.GONE);
                setDialpadButtonVisibility(View.VISIBLE);
                break;
            case 3:
                views.muteButton.setVisibility(View.INVISIBLE);
                views.audioButton.setVisibility(View.INVISIBLE);
                views.endButton.setVisibility(View.INVISIBLE);
                views.cancelCenterButton.setVisibility(View.GONE);
                views.redialButton.setVisibility(View.VISIBLE);
                views.cancelLeftButton.setVisibility(View.VISIBLE);
                setDialpadButtonVisibility(View.INVISIBLE);
                // Without this, a dialpad left open during the call would stay over the user area
                // after the call moves on.
                showUserLayout();
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                views.muteButton.setVisibility(View.INVISIBLE);
                views.audioButton.setVisibility(View.INVISIBLE);
                views.endButton.setVisibility(View.INVISIBLE);
                views.cancelCenterButton.setVisibility(View.VISIBLE);
                views.redialButton.setVisibility(View.GONE);
                views.cancelLeftButton.setVisibility(View.GONE);
                setDialpadButtonVisibility(View.INVISIBLE);
                showUserLayout();
                break;
        }
    }

    public boolean onCallEvent(final int callId, final String event, final String params) {
        return false;
    }

    /**
     * Only end, mute, audio and dialpad are affected; the cancel and redial buttons keep their
     * enabled state.
     */
    public void enableButtons(boolean isEnabled) {
        AppUtils.setViewsEnabled(isEnabled, views.endButton, views.muteButton, views.audioButton, views.dialpadButton);
    }

    public void setButtonsEnabled(boolean isEnabled) {
        enableButtons(isEnabled);
    }

    public void startTimer() {
        views.timer.start();
    }

    /**
     * A base of 0 marks that no call time has been set, which resetTimer() restores. Empty text
     * then blanks the field; with a real base it restarts the chronometer, so the elapsed time
     * shows again.
     */
    public void setStateText(CharSequence stateText, boolean showEllipsis, boolean poorNetwork) {
        int color = context.getResources().getColor(R.color.call_state_text_color);
        if ((stateText == null) || TextUtils.isEmpty(stateText)) {
            if (views.timer.getBase() == 0) {
                views.timer.setText("");
            } else {
                views.timer.start();
            }
        } else {
            // The chronometer is stopped first so its next tick does not overwrite the state text.
            // For example, "Calling" with showEllipsis becomes "Calling..."
            views.timer.stop();
            if (showEllipsis) {
                stateText = stateText.toString().concat("...");
            }
            if (poorNetwork) {
                color = context.getResources().getColor(R.color.call_poor_network_bg);
            }
            views.timer.setText(stateText);
        }
        // Applied in both branches, so text drawn in the poor-network colour goes back to the
        // normal colour on the next call.
        views.timer.setTextColor(color);
    }

    /**
     * Puts the timer back to the state that setStateText() treats as no call time: stopped, base 0
     * and blank text.
     */
    public void resetTimer() {
        if (views.timer != null) {
            int color = context.getResources().getColor(R.color.call_state_text_color);
            views.timer.stop();
            views.timer.setBase(0);
            views.timer.setText("");
            views.timer.setTextColor(color);
        }
    }

    public boolean isMuted() {
        return views.muteButton.isSelected();
    }

    public boolean isSpeakerOn() {
        return views.audioButton.isSelected();
    }

    public boolean isDialpadShown() {
        return views.dialpadButton.isSelected();
    }

    public void setSpeakerSelected(boolean selected) {
        views.audioButton.setSelected(selected);
    }

    /**
     * Undoes setAudioIcon() by reloading the tinted default speaker icon.
     */
    public void resetSpeakerIcon() {
        views.audioButton.setImageDrawable(loadDrawable(R.drawable.ic_call_speaker));
    }

    public void setAudioIcon(Drawable icon) {
        views.audioButton.setImageDrawable(icon);
    }

    public void setUserName(String name) {
        views.nameText.setText(name);
        views.avatar.setName(name);
    }

    private View findView(int id) {
        return container.findViewById(id);
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public void setCallMode(int callMode) {
        // Menu button backgrounds depend on isVideoCall(), so buttons are restyled only when a
        // mode change crosses the video boundary after attach(), which styles them itself.
        boolean isVideoBefore = isVideoCall();
        this.callMode = callMode;
        boolean isVideoAfter = isVideoCall();
        if (isVideoBefore != isVideoAfter && container != null) {
            updateButtonIcons();
        }
    }

    /**
     * Modes below 3 count as video: mode 2 gives true, mode 3 gives false.
     */
    private boolean isVideoCall() {
        return callMode < 3;
    }

    public void setBaseTime(long base) {
        views.timer.setBase(base);
    }

    /**
     * Stored only; nothing here reads it.
     */
    public void setCallStatus(int callStatus) {
        this.callStatus = callStatus;
    }

    /**
     * Does not clear the dialpad button's selected flag, so isDialpadShown() can still return true
     * after this runs.
     */
    public void showUserLayout() {
        views.userLayout.setVisibility(View.VISIBLE);
        views.dialpadLayout.setVisibility(View.GONE);
    }

    /**
     * Used for mute, audio and dialpad. Only the default background changes with the call mode,
     * which is why setCallMode() restyles when the mode crosses the video boundary; the disabled,
     * pressed and selected looks are the same for both.
     */
    private void styleMenuButton(CircleButton button, Drawable icon) {
        Resources res = context.getResources();
        int backgroundColor = isVideoCall() ? res.getColor(R.color.call_menu_default_bg_video_normal_color) : res.getColor(R.color.call_menu_default_bg_normal_color);
        BackgroundBuilder builder = new BackgroundBuilder(context)
                .setShape(1)
                .applyDisabled()
                    .setColor(res.getColor(R.color.call_menu_default_bg_disabled_color))
                    .setStroke(res.getColor(R.color.call_menu_default_disabled_stroke_color), 2)
                .applyPressed()
                    .setColor(res.getColor(R.color.call_menu_default_bg_pressed_color))
                    .setStroke(res.getColor(R.color.call_menu_default_stroke_color), 2)
                .applySelected()
                    .setColor(res.getColor(R.color.call_menu_default_bg_selected_color))
                    .setStroke(res.getColor(R.color.call_menu_default_stroke_color), 2)
                .applyDefault()
                    .setColor(backgroundColor)
                    .setStroke(res.getColor(R.color.call_menu_default_stroke_color), 2);
        button.setBackgroundDrawable(builder.build());
        button.setImageDrawable(icon);
    }

    /**
     * Same states as styleMenuButton() but always uses the non-video default colour, so the cancel
     * buttons look the same in every call mode.
     */
    private void styleDefaultButton(CircleButton button, Drawable icon) {
        Resources res = context.getResources();
        BackgroundBuilder builder = new BackgroundBuilder(context)
                .setShape(1)
                .applyDisabled()
                    .setColor(res.getColor(R.color.call_menu_default_bg_disabled_color))
                    .setStroke(res.getColor(R.color.call_menu_default_disabled_stroke_color), 2)
                .applyPressed()
                    .setColor(res.getColor(R.color.call_menu_default_bg_pressed_color))
                    .setStroke(res.getColor(R.color.call_menu_default_stroke_color), 2)
                .applySelected()
                    .setColor(res.getColor(R.color.call_menu_default_bg_selected_color))
                    .setStroke(res.getColor(R.color.call_menu_default_stroke_color), 2)
                .applyDefault()
                    .setColor(res.getColor(R.color.call_menu_default_bg_normal_color))
                    .setStroke(res.getColor(R.color.call_menu_default_stroke_color), 2);
        button.setBackgroundDrawable(builder.build());
        button.setImageDrawable(icon);
    }

    /**
     * Defines no selected state and no stroke: the end button only needs normal, pressed and
     * disabled colours.
     */
    private void styleEndButton(CircleButton button, Drawable icon) {
        Resources res = context.getResources();
        BackgroundBuilder builder = new BackgroundBuilder(context)
                .setShape(1)
                .applyDisabled()
                    .setColor(res.getColor(R.color.call_menu_end_bg_disabled_color))
                .applyPressed()
                    .setColor(res.getColor(R.color.call_menu_end_bg_pressed_color))
                .applyDefault()
                    .setColor(res.getColor(R.color.call_menu_end_bg_normal_color));
        button.setBackgroundDrawable(builder.build());
        button.setImageDrawable(icon);
    }

    /**
     * Takes a resource id and sets it untinted, unlike the other buttons, whose icons pass through
     * loadDrawable().
     */
    private void styleRedialButton(CircleButton button, int iconRes) {
        Resources res = context.getResources();
        BackgroundBuilder builder = new BackgroundBuilder(context)
                .setShape(1)
                .applyDisabled()
                    .setColor(res.getColor(R.color.call_menu_redial_bg_disabled_color))
                .applyPressed()
                    .setColor(res.getColor(R.color.call_menu_redial_bg_pressed_color))
                .applyDefault()
                    .setColor(res.getColor(R.color.call_menu_redial_bg_normal_color));
        button.setBackgroundDrawable(builder.build());
        button.setImageResource(iconRes);
    }

    private void setDialpadButtonVisibility(int visibility) {
        views.dialpadButton.setVisibility(visibility);
    }

    private Drawable loadDrawable(int resId) {
        return ThemeHelper.tintDrawable(context, resId);
    }

    /**
     * Holds the views found under one parent, plus the tablet margins worked out from screen size
     * at bind time.
     */
    private static class CallLayerViews {
        public View rootView;
        private View userContainer;
        private TextView nameText;
        private AvatarView avatar;
        private Chronometer timer;
        private CircleButton endButton;
        private CircleButton cancelCenterButton;
        private CircleButton cancelLeftButton;
        private CircleButton redialButton;
        private CircleButton muteButton;
        private CircleButton audioButton;
        private CircleButton dialpadButton;
        public View buttonsSecondLine;
        private View statisticButton;
        private View userLayout;
        private View dialpadLayout;
        private EditText dialpadText;
        private View[] dialpadKeys;
        private int marginX;
        private int marginY;

        private boolean isTablet;
        private Context context;

        public void bind(Context context, View parent, View.OnClickListener pageListener) {
            rootView = parent;
            rootView.setOnClickListener(pageListener);

            userContainer = parent.findViewById(R.id.call_user);
            nameText = (TextView) parent.findViewById(R.id.call_name);
            avatar = (AvatarView) parent.findViewById(R.id.call_avatar);
            avatar.setIsThumb(false);
            avatar.setTextSize(29.0F);
            timer = (Chronometer) parent.findViewById(R.id.call_state);

            userLayout = parent.findViewById(R.id.call_layout_user);
            dialpadLayout = parent.findViewById(R.id.call_layout_dialpad);
            dialpadText = (EditText) parent.findViewById(R.id.dialpad_txt);

            endButton = (CircleButton) parent.findViewById(R.id.call_button_end);
            cancelCenterButton = (CircleButton) parent.findViewById(R.id.call_button_cancel_center);
            cancelLeftButton = (CircleButton) parent.findViewById(R.id.call_button_cancel_left);
            redialButton = (CircleButton) parent.findViewById(R.id.call_button_redial);
            muteButton = (CircleButton) parent.findViewById(R.id.call_button_mute);
            audioButton = (CircleButton) parent.findViewById(R.id.call_button_audio);
            statisticButton = parent.findViewById(R.id.call_statistic);
            dialpadButton = (CircleButton) parent.findViewById(R.id.call_button_dialpad);
            // Order matters only as a list to style; the key for each press comes from the view id
            // in onClickDialpad().
            dialpadKeys = new View[] {
                    parent.findViewById(R.id.dialpad_0),
                    parent.findViewById(R.id.dialpad_1),
                    parent.findViewById(R.id.dialpad_2),
                    parent.findViewById(R.id.dialpad_3),
                    parent.findViewById(R.id.dialpad_4),
                    parent.findViewById(R.id.dialpad_5),
                    parent.findViewById(R.id.dialpad_6),
                    parent.findViewById(R.id.dialpad_7),
                    parent.findViewById(R.id.dialpad_8),
                    parent.findViewById(R.id.dialpad_9),
                    parent.findViewById(R.id.dialpad_star),
                    parent.findViewById(R.id.dialpad_pound)
            };
            for (View key : dialpadKeys) {
                key.setBackgroundDrawable(ThemeHelper.createRippleOrShapeDrawable());
            }
            buttonsSecondLine = parent.findViewById(R.id.call_buttons_second_line);

            // The context is kept because applyMargins() reads the current orientation each time
            // it runs.
            isTablet = AppUtils.isTablet(context);
            this.context = context;
            if (isTablet) {
                // Center the second button line horizontally for both orientations.
                int width = context.getResources().getDimensionPixelSize(R.dimen.call_incoming_layout_width);
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                int screenWidth = wm.getDefaultDisplay().getWidth();
                int screenHeight = wm.getDefaultDisplay().getHeight();
                int nbHeight;
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // For example, a portrait screen 800 px wide with a layout width of 600 px
                    // gives marginX = (800 - 600) / 2 = 100.
                    marginX = (screenWidth - width) / 2;
                    nbHeight = AppUtils.getNavigationBarHeight((Activity) context);
                    marginY = (screenHeight + nbHeight -  width) / 2;
                } else {
                    nbHeight = AppUtils.getNavigationBarHeight((Activity) context);
                    marginX = (screenHeight + nbHeight - width) / 2;
                    marginY = (screenWidth - width) / 2;
                }
                applyMargins();
            }
        }

        /**
         * Reuses the margins computed in bind() and only chooses between them by the current
         * orientation, so updateLayout() after a rotation does not measure the screen again. The
         * second button line's layout params must be FrameLayout.LayoutParams.
         */
        public void applyMargins() {
            if (isTablet) {
                int margin;
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    margin = marginX;
                } else {
                    margin = marginY;
                }
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) buttonsSecondLine.getLayoutParams();
                lp.rightMargin = margin;
                lp.leftMargin = margin;
                buttonsSecondLine.setLayoutParams(lp);
            }
        }
    }

    /**
     * With no listener the event is dropped and not logged.
     */
    private void sendEvent(String event, String... params) {
        if (listener != null) {
            logDebug("send event: " + event);
            listener.onOperation(event, params);
        }
    }

    private static void logDebug(String message) {
        DebugLog.logInfo("OperationLayer", message);
    }

    /**
     * Meant to be called after a configuration change so the tablet margins follow the new
     * orientation; it does nothing on phones.
     */
    public void updateLayout() {
        views.applyMargins();
    }

    /**
     * Does nothing while the text field has no editable text. Digits are found by their offset
     * from dialpad_0, so the ten digit ids must run in order: dialpad_3 gives KEYCODE_0 + 3, which
     * is KEYCODE_3.
     */
    public void onClickDialpad(View view) {
        int id = view.getId();
        if (views.dialpadText.getEditableText() == null) {
            return;
        }

        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        if (id == R.id.dialpad_star) {
            sendDtmfKey(KeyEvent.KEYCODE_STAR);
        } else if (id == R.id.dialpad_pound) {
            sendDtmfKey(KeyEvent.KEYCODE_POUND);
        } else {
            int keyCode = id - R.id.dialpad_0 + KeyEvent.KEYCODE_0;
            sendDtmfKey(keyCode);
        }
    }

    /**
     * Key codes outside digits, star and pound keep dtmf at 0.
     */
    private void sendDtmfKey(int keyCode) {
        final boolean inband = true;
        // Digits map to DTMF 0-9, star to 10 and pound to 11.
        int dtmf = 0;
        if ((keyCode >= KeyEvent.KEYCODE_0) && (keyCode <= KeyEvent.KEYCODE_9)) {
            dtmf = keyCode - KeyEvent.KEYCODE_0;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_STAR:
                dtmf = 10;
                break;
            case KeyEvent.KEYCODE_POUND:
                dtmf = 11;
                break;
        }
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        // Echoes the pressed key into the dialpad text field before the tone is sent for the
        // current call id.
        views.dialpadText.onKeyDown(keyCode, event);
        MtcCall.Mtc_CallDtmf(callId, dtmf, inband);
    }

    /**
     * isDialpadShown() reads the flag just flipped, so both layouts follow the new state. The
     * typed digits are cleared on every open and close.
     */
    private void toggleDialpad() {
        views.dialpadButton.setSelected(!views.dialpadButton.isSelected());
        views.userLayout.setVisibility(isDialpadShown() ? View.GONE : View.VISIBLE);
        views.dialpadLayout.setVisibility(isDialpadShown() ? View.VISIBLE : View.GONE);
        views.dialpadText.getText().clear();
        // Leaves the field unfocusable and unclickable, so it fills only through the onKeyDown()
        // calls in sendDtmfKey().
        views.dialpadText.setCursorVisible(false);
        views.dialpadText.setFocusable(false);
        views.dialpadText.setClickable(false);
    }
}
