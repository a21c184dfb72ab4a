/*
 * Starts the activity against a freshly created service with no stored settings and checks the
 * first screen: home, all three device buttons visible, and "N/A" as the caption.
 */
package dk.dravavia.teststation.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import dk.dravavia.teststation.R;
import dk.dravavia.teststation.home.HomeFragment;
import dk.dravavia.teststation.network.CommunicationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestStationActivityTest {

    @Test
    public void startShowsHomeWithDeviceButtonsAndUnsetCaption() {
        Application application = RuntimeEnvironment.getApplication();
        CommunicationService service = Robolectric.buildService(CommunicationService.class).create().get();
        // The registered binder is what the activity's bindService receives, which the last
        // assertion confirms by comparing instances.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, CommunicationService.class), service.onBind(null));

        TestStationActivity activity = Robolectric.setupActivity(TestStationActivity.class);
        // Runs work still queued on the main looper after start-up, before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.contentFrameCl) instanceof HomeFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deviceTx75D).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deviceTx75P).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deviceDect).getVisibility());
        // With no caption stored, the label falls back to "N/A".
        assertEquals("N/A", ((TextView) activity.findViewById(R.id.startCaptionTv)).getText().toString());
        assertEquals(service, activity.service);
    }
}
