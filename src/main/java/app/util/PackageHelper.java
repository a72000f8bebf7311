package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

public class PackageHelper {
  /**
   * This field holds a Context; every method goes through its getPackageManager().
   */
  public final Context packageManager;

  public PackageHelper(Context context) {
    super();
    this.packageManager = context;
  }

  public ApplicationInfo getApplicationInfo2(String packageName, int flags) throws PackageManager.NameNotFoundException {
    return this.packageManager.getPackageManager().getApplicationInfo(packageName, flags);
  }

  public CharSequence getApplicationLabel2(String packageName) throws PackageManager.NameNotFoundException {
    return this.packageManager.getPackageManager().getApplicationLabel(this.packageManager.getPackageManager().getApplicationInfo(packageName, 0));
  }

  public PackageInfo getPackageInfo2(String packageName, int flags) throws PackageManager.NameNotFoundException {
    return this.packageManager.getPackageManager().getPackageInfo(packageName, flags);
  }

  /**
   * A caller in this process uses the cached self check. Any other caller is looked up by uid, and
   * false is returned when the uid has no package name.
   */
  public boolean isCallerInstantApp() {
    if (Binder.getCallingUid() == Process.myUid()) {
      return RuntimeUtils.isInstantApp2(this.packageManager);
    }

    String nameForUid = this.packageManager.getPackageManager().getNameForUid(Binder.getCallingUid());
    if (nameForUid != null) {
      return this.packageManager.getPackageManager().isInstantApp(nameForUid);
    }

    return false;
  }
}
