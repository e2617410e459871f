package mm.carcheck.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import carcheck.stub.CarCheckServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command, not a test: starts the stand-in service, opens MainActivity under
 * Robolectric against it, types -Dplate and taps search_btn or hands -Dscan back as the scanner's
 * result, waits for the reply and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        CarCheckServer server = new CarCheckServer(0);
        System.setProperty("carcheck.server", server.address());
        System.out.println("Stub service: " + server.address());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView appV = main.findViewById(R.id.app_v);
        MainActivityTest.idleUntil(() -> !appV.getText().toString().equals(main.getString(R.string.app_v)), 5000);

        String plate = System.getProperty("plate"), scan = System.getProperty("scan");
        if (plate != null) {
            MainActivityTest.search(main, plate);
        } else if (scan != null) {
            MainActivityTest.scan(main, scan);
        }

        System.out.println("app_v: " + appV.getText());
        System.out.println("err: " + ((TextView) main.findViewById(R.id.err)).getText());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(main).getNextStartedActivity();
        if (started != null) {
            ResultActivity result = Robolectric.buildActivity(ResultActivity.class, started).setup().get();
            System.out.println("ResultActivity loaded: " + shadowOf(result.web).getLastLoadedUrl());
        }
        server.stop();
    }
}
