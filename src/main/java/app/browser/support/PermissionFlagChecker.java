package app.browser.support;

import android.content.pm.PackageInfo;

import com.annimon.stream.function.IndexedPredicate;

// Checks whether a given index of a PackageInfo.requestedPermissions array
// has the REQUESTED_PERMISSION_GRANTED bit in the corresponding
// PackageInfo.requestedPermissionsFlags array

public final class PermissionFlagChecker implements IndexedPredicate
{
    public final PackageInfo packageInfo;

    public PermissionFlagChecker(PackageInfo packageInfoArg)
    {
        packageInfo = packageInfoArg;
    }

    @Override
    public boolean test(final int index, final Object permission) {
        final PackageInfo packageInfo = this.packageInfo;
        // Only the index is read; the permission argument is ignored, and the index must lie
        // within requestedPermissionsFlags.
        return (packageInfo.requestedPermissionsFlags[index] & 0x2) != 0;
    }
}
