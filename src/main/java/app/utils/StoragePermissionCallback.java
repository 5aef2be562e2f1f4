/*
 * Adapts a StoragePermissions.PermissionListener to the b_2 interface: a() forwards to onGranted
 * and b() forwards to onDenied, whatever the list holds.
 */
package app.utils;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import m3.b_2;

public final class StoragePermissionCallback implements b_2 {
    final StoragePermissions.PermissionListener permissionListener;

    /**
     * Package-private, so only app.utils code creates it; StoragePermissions uses it below API 33.
     */
    StoragePermissionCallback(StoragePermissions.PermissionListener permissionListener) {
        this.permissionListener = permissionListener;
    }

    @Override
    public void a() {
        this.permissionListener.onGranted();
    }

    @Override
    public void b(List deniedPermissions) {
        // The list must be non-null even though its entries are not read.
        Intrinsics.checkNotNullParameter(deniedPermissions, "deniedPermissions");
        this.permissionListener.onDenied();
    }
}
