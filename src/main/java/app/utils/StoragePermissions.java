/*
 * Checks whether the app holds image read access, plus notification posting on API 33 and above.
 * If access is held, it reports success to a PermissionListener at once; otherwise it wraps the
 * listener in a callback object and passes that to an e_2 builder chain. Below API 23 everything
 * counts as granted. hasStoragePermission is a separate check that only looks at the media
 * permission and never calls a listener.
 */
package app.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import in.welroZa.wallepop.R;

import kotlin.jvm.internal.Intrinsics;
import m3.e_2;

public final class StoragePermissions {

    public static final StoragePermissions INSTANCE = new StoragePermissions();

    /**
     * Receives the outcome of requestStoragePermission; when access is already held, onGranted is
     * called synchronously on the calling thread.
     */
    public interface PermissionListener {

        void onDenied();

        void onGranted();
    }

    private StoragePermissions() {
    }

    public static void requestStoragePermission(Context context, PermissionListener permissionListener) {

        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permissionListener, "permissionListener");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // API 33 and above check READ_MEDIA_IMAGES, older versions READ_EXTERNAL_STORAGE.
            int mediaPermission = ContextCompat.checkSelfPermission(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE);
            // Starts at 0, the value of PERMISSION_GRANTED, so below API 33 or when media access
            // is missing, only the media result decides the outcome.
            int notificationPermission = 0;

            // The notification permission is only checked once media access is granted.
            if (mediaPermission == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notificationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
            }

            boolean hasPermissionGranted = true;
            if (mediaPermission != PackageManager.PERMISSION_GRANTED)
            {
                hasPermissionGranted = false;
            }

            if(notificationPermission != PackageManager.PERMISSION_GRANTED){
                hasPermissionGranted = false;
            }

            if (!hasPermissionGranted) {
                 context.getString(R.string.write_storage_permission_message);
                 e_2.b_2 builder;

                // On API 33 and above, three permission names, including READ_EXTERNAL_STORAGE, go
                // into the chain with MediaPermissionCallback. Older versions pass only
                // READ_EXTERNAL_STORAGE with StoragePermissionCallback. Both pass the same
                // rejection message resource.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                builder =  e_2.k(context)
                        .e(new MediaPermissionCallback(permissionListener))
                        .c(R.string.reject_permission_message_setting)
                        .f(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.POST_NOTIFICATIONS,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                else{

                    builder =  e_2.k(context)
                            .e(new StoragePermissionCallback(permissionListener))
                            .c(R.string.reject_permission_message_setting)
                            .f(Manifest.permission.READ_EXTERNAL_STORAGE);
                }

                // The listener is not called in this branch; any call to it comes later through
                // the callback object.
                builder.g();

            } else {
                permissionListener.onGranted();
            }
        } else {
            // Before API 23, permissions are granted at install time, so there is nothing to
            // check.
            permissionListener.onGranted();
        }
    }

    public final boolean isRationaleRequired(Context context) {
        return false;
    }

    /**
     * Returns false for a null context on API 23 and above, but true below API 23 whatever the
     * context. The notification permission is not considered, so on API 33 this can return true
     * while requestStoragePermission would still ask.
     */
    public static boolean hasStoragePermission(Context context) {

        boolean hasPermissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context == null || ContextCompat.checkSelfPermission(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                hasPermissionGranted = false;
            }
        }

        if(!hasPermissionGranted){
            Log.d("Permission not granted",":-->Storage");
        }

        return hasPermissionGranted;
    }
}
