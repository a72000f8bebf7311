/*
 * Wraps the context's PackageManager to look up application info, labels and package info, and to
 * tell whether the current binder caller is an instant app.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

public class PackageHelper {
  /**
   * Every method goes through this context's getPackageManager().
   */
  public final Context context;

  public PackageHelper(Context context) {
    super();
    this.context = context;
  }

  /**
   * An unknown package name raises NameNotFoundException to the caller.
   */
  public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
    return this.context.getPackageManager().getApplicationInfo(packageName, flags);
  }

  public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
    // The label comes from application info fetched with flags 0.
    return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(packageName, 0));
  }

  public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
    return this.context.getPackageManager().getPackageInfo(packageName, flags);
  }

  /**
   * Outside a binder call, getCallingUid returns this process's uid, so that case and self-calls
   * use the cached RuntimeUtils check. Other callers are looked up by package name.
   */
  public boolean isCallerInstantApp() {
    if (Binder.getCallingUid() == Process.myUid()) {
      return RuntimeUtils.isInstantApp(this.context);
    }

    String nameForUid = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
    // A uid with no known name counts as not an instant app.
    if (nameForUid != null) {
      return this.context.getPackageManager().isInstantApp(nameForUid);
    }

    return false;
  }
}
