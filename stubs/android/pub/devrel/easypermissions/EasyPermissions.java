// Stand-in for the EasyPermissions library: checks runtime permissions and asks for the missing
// ones through the framework, first showing the caller's rationale when the system says one is due.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class EasyPermissions {

    private EasyPermissions() {
    }

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions not yet granted; the answer comes to the activity's
     * onRequestPermissionsResult with requestCode.
     */
    public static void requestPermissions(final Activity host, String rationale, final int requestCode, String... perms) {
        List<String> missing = new ArrayList<>();
        boolean showRationale = false;
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(host, perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(host, perm);
            }
        }
        if (missing.isEmpty()) return;
        final String[] toAsk = missing.toArray(new String[0]);
        if (!showRationale) {
            ActivityCompat.requestPermissions(host, toAsk, requestCode);
            return;
        }
        new AlertDialog.Builder(host)
                .setMessage(rationale)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(host, toAsk, requestCode);
                    }
                })
                .setNegativeButton("Abbrechen", null)
                .show();
    }
}
