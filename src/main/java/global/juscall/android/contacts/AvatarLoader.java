package global.juscall.android.contacts;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;

import com.cyvabex.app.JApplication;
import com.cyvabex.cloud.lemon.MtcConstants;
import com.cyvabex.res.R;
import com.cyvabex.sdk.DebugLog;

import global.juscall.android.widget.CircleAvatarView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;

/**
 * Loads contact photos into CircleAvatarView. It uses a process-wide LRU memory cache and reads
 * from the contacts provider off the main thread.
 */
public class AvatarLoader {

    private static PhotoBitmapCache cache;

    public static void loadAvatar(final long contactId, final String name, final CircleAvatarView view) {
        // No contactId: show the name only.
        if (contactId == MtcConstants.INVALIDID) {
            view.setAvatarBitmap(null);
            view.setName(name);
            return;
        }

        // Setup field completed. Then go read photo asynchronously.
        view.setTag(R.id.contact_avatar_image_view_tag, contactId);
        // A weak reference, so a pending load does not keep a discarded view alive.
        final WeakReference<CircleAvatarView> imageViewRef = new WeakReference<CircleAvatarView>(view);

        loadPhoto(contactId, new PhotoCallback() {
            @Override
            public void onPhotoLoaded(Bitmap bitmap) {
                final CircleAvatarView imageView = imageViewRef.get();
                // The view was collected before the load finished, so there is nothing to update.
                if (imageView == null) {
                    return;
                }

                // Ignore the result if the tag has been changed
                final Long taggedContactId = (Long) imageView.getTag(R.id.contact_avatar_image_view_tag);
                if (taggedContactId == contactId) {
                    if (bitmap != null) {
                        imageView.setAvatarBitmap(bitmap);
                    } else {
                        // Show circle view when avatar bitmap is null.
                        imageView.setAvatarBitmap(null);
                        imageView.setName(name);
                    }
                }
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    public static void loadPhoto(long contactId, PhotoCallback callback) {
        if (callback == null) {
            return;
        }

        // Retrieve from memory cache.
        final Bitmap cachedBitmap = getCache().get(contactId);

        if (cachedBitmap != null) {
            log("PhotoCache: hits for contact " + contactId);
            callback.onPhotoLoaded(cachedBitmap);
        } else {
            // Load from the contacts provider asynchronously.
            PhotoLoadTask photoLoadTask =
                    new PhotoLoadTask(contactId, callback);
            photoLoadTask.executeOnExecutor(
                    Executors.newCachedThreadPool(), new Long[0]);
        }
    }

    private static PhotoBitmapCache getCache() {
        if (cache == null) {
            ActivityManager activityManager = (ActivityManager) JApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                // Use 1/16th of the available memory for this memory cache.
                int memoryClassBytes = activityManager.getMemoryClass() * 1024 * 1024;
                cache = new PhotoBitmapCache(memoryClassBytes / 16);
            }
        }
        return cache;
    }

    /**
     * An interface for a callback to receive the result {@link
     * AvatarLoader#loadPhoto(long, PhotoCallback)}.
     */
    public interface PhotoCallback {
        /**
         * Called when the photo is loaded.
         *
         * @param bitmap The bitmap containing the contact photo, or
         * {@code null} if there is none.
         */
        void onPhotoLoaded(Bitmap bitmap);
    }

    private static class PhotoLoadTask extends AsyncTask<Long, Void, Bitmap> {
        private final PhotoCallback callback;
        /**
         * Photos are cached only when this is not -1.
         */
        private long contactId = -1; // This contactId should be valid.

        /**
         * Instantiates a load task.
         *
         * @param contactId The contact ID of the image to load.
         * @param callback The {@link PhotoCallback} to use with the load
         *     request.
         */
        PhotoLoadTask(long contactId, PhotoCallback callback) {
            this.contactId = contactId;
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(Long... params) {
            return queryPhoto(JApplication.instance, contactId);
        }

        /** Delivers the results to the {@link PhotoCallback}. */
        @Override
        protected void onPostExecute(Bitmap data) {
            // A null bitmap, meaning no photo or a failed query, is never cached. Such contacts
            // are queried again on every load.
            if (data != null) {
                // Put into cache.
                log("PhotoBitmapCache: new cache for contactId: " + contactId);
                if (contactId != -1) {
                    getCache().put(contactId, data);
                }
            }

            callback.onPhotoLoaded(data);
        }
    }

    private static class PhotoBitmapCache extends LruCache<Long, Bitmap> {

        PhotoBitmapCache(int maxSize) {
            super(maxSize);
            log("PhotoBitmapCache: created: " + maxSize);
        }

        @Override
        protected int sizeOf(Long key, Bitmap value) {
            // Use API introduced in Honeycomb Mr1 to get the correct size if possible. Fall back
            // to 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && value != null) {
                int size = value.getByteCount();
                log("PhotoBitmapCache: sizeOf: " + size);
                return size;
            }
            return 1;
        }
    }

    private static void log(String msg) {
        DebugLog.logInfo("ContactsPhotoManager", msg);
    }

    private static Bitmap queryPhoto(Context context, long contactId) {
        // Negative ids are rejected before any provider query and yield null.
        if (contactId < 0) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                contactId);
        InputStream stream = null;
        Bitmap avatar = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // preferHighres=false asks the provider for the thumbnail photo.
                stream = ContactsContract.Contacts.openContactPhotoInputStream(resolver,
                        uri,
                        false);
                if (stream != null) {
                    avatar = BitmapFactory.decodeStream(stream);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The stream is closed whether or not decoding succeeded.
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return avatar;
    }
}
