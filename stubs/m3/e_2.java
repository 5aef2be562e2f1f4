// Stand-in for the m3 permission-request library (not the real library): asks the system for the
// missing permissions through the activity's ActivityResultRegistry.
package m3;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class e_2 {

    private static final AtomicInteger nextKey = new AtomicInteger();

    private e_2() {}

    public static b_2 k(Context context) {
        return new b_2(context);
    }

    public static final class b_2 {
        private final Context context;
        private m3.b_2 listener;
        private int deniedMessage;
        private String[] permissions;

        b_2(Context context) {
            this.context = context;
        }

        public b_2 e(m3.b_2 listener) {
            this.listener = listener;
            return this;
        }

        public b_2 c(int deniedMessage) {
            this.deniedMessage = deniedMessage;
            return this;
        }

        public b_2 f(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        /** Calls a() at once when nothing is missing; otherwise asks for the missing ones. */
        public void g() {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                listener.a();
                return;
            }
            ComponentActivity activity = (ComponentActivity) context;
            List<ActivityResultLauncher<String[]>> launcher = new ArrayList<>();
            launcher.add(activity.getActivityResultRegistry().register("m3_permissions_" + nextKey.getAndIncrement(),
                    new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                        launcher.get(0).unregister();
                        List<String> denied = new ArrayList<>();
                        for (String permission : missing) {
                            if (!Boolean.TRUE.equals(result.get(permission))) {
                                denied.add(permission);
                            }
                        }
                        if (denied.isEmpty()) {
                            listener.a();
                        } else {
                            Toast.makeText(context, deniedMessage, Toast.LENGTH_LONG).show();
                            listener.b(denied);
                        }
                    }));
            launcher.get(0).launch(missing.toArray(new String[0]));
        }
    }
}
