/*
 * Serves files from expansion zip archives under an authority made of the main activity's package
 * name plus a fixed suffix, so a main activity must already be registered.
 */
package shared.activity;

import com.android.vending.expansion.zipfile.APEZProvider;

public class ZipFileContentProvider extends APEZProvider {
    @Override
    public String getAuthority() {
        return GetAuthorityString();
    }

    public static String GetAuthorityString() {
        return ActivityManager.Instance.getMainActivity().getPackageName() + ".provider.ZipFileContentProvider";
    }
}
