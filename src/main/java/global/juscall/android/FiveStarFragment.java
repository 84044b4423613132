/*
 * A dialog that walks the user through a free-credits rating flow. Tapping the first-step area
 * opens the market URL. Tapping the upload image opens an image chooser; the picked image is shown
 * as a preview, and a 360x640 copy is written as a JPEG into a free_credits folder under the log
 * directory. Once that copy has loaded, selectedImageUri is set and refreshUi enables submit.
 * Submit logs the event, commits an archive of that folder, stores rate status 1, posts
 * RateFiveStarsSubmittedEvent and closes the dialog.
 */
package global.juscall.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvabex.analytics.EventLogger;
import com.cyvabex.res.R;
import com.cyvabex.sdk.LogUploader;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.theme.ThemeHelper;
import com.cyvabex.appstate.DimenUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import global.juscall.android.util.CreditsStore;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FiveStarFragment extends DialogFragment implements View.OnClickListener {

    private ViewGroup firstStepLayout;
    private ImageView selectedImageView;
    private Button cancelButton;
    private ImageView uploadImageView;
    private Button submitButton;
    /**
     * Set only in onBitmapLoaded, after the save attempt, and cleared in onBitmapFailed; refreshUi
     * enables submit exactly when it is non-null.
     */
    private Uri selectedImageUri;
    /**
     * Picasso holds its targets weakly: this keeps the one saving the picked image until it loads.
     */
    private Target imageTarget;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.dialog_five_star, container);

        firstStepLayout = (ViewGroup) inflatedView.findViewById(R.id.rl_first_step);
        firstStepLayout.setOnClickListener(this);

        uploadImageView = (ImageView) inflatedView.findViewById(R.id.iv_upload);
        uploadImageView.setOnClickListener(this);

        cancelButton = (Button) inflatedView.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        cancelButton.setBackgroundDrawable(ThemeHelper.createFlatButtonBackground(Color.parseColor("#f0f0f0")));

        submitButton = (Button) inflatedView.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
        submitButton.setBackgroundDrawable(ThemeHelper.createRaisedButtonWithShadow());
        submitButton.setTextColor(ThemeHelper.getWhiteSwitchColorStateList());

        selectedImageView = (ImageView) inflatedView.findViewById(R.id.iv_selected);
        // A new fragment has no selection yet, so this first refresh leaves submit disabled and
        // the icon grey.
        refreshUi();
        return inflatedView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the request code pickImage() uses. Cancelled picks and other requests leave the
        // current selection unchanged.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                // The first load only fills the on-screen preview at 90x160 dp; the selection
                // state does not depend on it.
                Picasso.get().load(data.getData())
                        .resize(DimenUtil.dpToPx(90.0F), DimenUtil.dpToPx(160.0F))
                        .into(uploadImageView);

                // The second, separate load decodes at 360x640 pixels for the file that submit
                // archives; selection state follows only this load.
                Picasso.get().load(data.getData())
                        .resize(360, 640)
                        .into(imageTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                try {
                                    saveImage(bitmap);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // The selection is recorded even if saveImage threw, so submit can
                                // be enabled without a written file.
                                selectedImageUri = data.getData();
                                refreshUi();
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                // A failed decode clears any earlier selection, which disables
                                // submit again.
                                selectedImageUri = null;
                                refreshUi();
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        });
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            dismiss();
        } else if (id == R.id.btn_submit) {
            submitFiveStars();
        } else if (id == R.id.iv_upload) {
            pickImage();
        } else if (id == R.id.rl_first_step) {
            openGooglePlay();
        }
    }

    /**
     * Reachable only while submit is enabled, i.e. after a picked image loaded. The archive takes
     * whatever is in the free-credits folder, which saveImage filled.
     */
    private void submitFiveStars() {
        EventLogger.logFreeCreditsSubmit();
        LogUploader.commitArchive(0, "five_stars",
                LogUploader.archiveName(true, false, "five_stars"), getFreeCreditsDirectory());
        CreditsStore.setRateFiveStarsStatus(getActivity(), 1);
        EventBus.getDefault().post(new CreditsStore.RateFiveStarsSubmittedEvent());
        dismiss();
    }

    private void pickImage() {
        EventLogger.logFreeCreditsStep2();
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The code 1000 is what onActivityResult matches; the chooser wrapper lets the user pick
        // the source app each time.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1000);
    }

    public void openGooglePlay() {
        EventLogger.logFreeCreditsStep1();
        String url = getString(R.string.juscall_market_url);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // If no app can open the market URL, the exception is caught and a toast is shown
            // instead of a crash.
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "Must install google play first", Toast.LENGTH_LONG).show();
        }
    }

    private void refreshUi() {
        boolean enable = selectedImageUri != null;
        submitButton.setEnabled(enable);
        // Green marks a usable selection and grey marks none; the colour tints the selection icon.
        int color = enable ? Color.parseColor("#6dca00") : Color.parseColor("#c1c1c1");
        selectedImageView.setImageDrawable(ThemeHelper.createRectDrawableColor(R.drawable.ic_free_select, color));
    }

    private String getFreeCreditsDirectory() {
        // Both saveImage and the archive in submitFiveStars use this path, so the saved image ends
        // up in the committed archive.
        return MtcDelegate.getLogDir().concat(File.separator).concat("free_credits");
    }

    private void saveImage(Bitmap bitmap) throws IOException {
        File fileDir = new File(getFreeCreditsDirectory());
        // The mkdirs result is ignored; if the folder is still missing, opening the stream throws
        // an IOException that the caller catches.
        fileDir.mkdirs();
        // The fixed name means each new pick overwrites the previous image, so the folder holds at
        // most this one image.
        File imageFile = new File(fileDir, "five_stars.jpg");
        imageFile.createNewFile();
        FileOutputStream fos = new FileOutputStream(imageFile);
        try {
            // JPEG at quality 50; the finally block closes the stream even if compress or flush
            // throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            fos.flush();
        } finally {
            fos.close();
        }
    }
}
