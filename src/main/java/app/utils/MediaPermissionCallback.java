package app.utils;

import java.util.List;

import app.collections.i_2;
import m3.b_2;

/**
 * Maps a() to onGranted and b() to onDenied. The list of denied permissions is not passed on to
 * the listener.
 */
public final class MediaPermissionCallback implements b_2 {
    final StoragePermissions.PermissionListener permissionListener;

    MediaPermissionCallback(StoragePermissions.PermissionListener permissionListener) {
        this.permissionListener = permissionListener;
    }

    @Override
    public void a() {
        this.permissionListener.onGranted();
    }

    @Override
    public void b(List deniedPermissions) {
        i_2.e(deniedPermissions, "deniedPermissions");
        this.permissionListener.onDenied();
    }
}
