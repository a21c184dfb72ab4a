/*
 * Runs the whole app in Robolectric against an external server named by system properties, for a
 * set number of seconds. It logs each distinct screen and then saves a picture of the window.
 * Settings are stored before the service and activity start, and the service's binder is
 * registered so the activity binds to it. The loop keeps Android's clock in step with real time,
 * so the app's timers fire at their real pace.
 */
package dk.dravavia.teststation.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.dravavia.teststation.R;
import dk.dravavia.teststation.network.CommunicationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android would and runs it against a CT-link server, printing each screen:
 * mvn -q test -Dtest=Launch -Dserver=127.0.0.1:8888 -Duid=STATION1 -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void run() throws Exception {
        // The property must hold host and port separated by a colon; server[1] is the port.
        String[] server = System.getProperty("server", "127.0.0.1:8888").split(":");
        Application application = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString("server_ip_key", server[0])
                .putString("server_port_key", server[1])
                .putString("device_uid_key", System.getProperty("uid", "STATION1"))
                .commit();

        CommunicationService service = Robolectric.buildService(CommunicationService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, CommunicationService.class), service.onBind(null));
        TestStationActivity activity = Robolectric.setupActivity(TestStationActivity.class);

        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "60"));
        long last = System.currentTimeMillis();
        String shown = "";
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            // Advances the Android clock by the real time since the last pass, about 50 ms each
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.contentFrameCl);
            if (fragment == null || fragment.getView() == null) continue;
            // The key is the fragment's class name followed by each visible non-empty text in
            // depth-first order, each after " | ".
            StringBuilder screen = new StringBuilder(fragment.getClass().getSimpleName());
            texts(fragment.getView(), screen);
            // Only changed screens are printed, so a screen that stays up is logged once.
            if (!screen.toString().equals(shown)) {
                shown = screen.toString();
                System.out.println("screen: " + shown + "  [link " + service.linkState + "]");
            }
        }

        View root = activity.getWindow().getDecorView();
        // Native graphics mode makes draw render real pixels; the file is written under target/.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void texts(View view, StringBuilder screen) {
        // A view that is not VISIBLE is skipped together with all its children, and empty texts
        // add nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            screen.append(" | ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), screen);
    }
}
