package mm.carcheck.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import carcheck.stub.CarCheckServer;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private CarCheckServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startAgainstStub() throws IOException {
        server = new CarCheckServer(0);
        System.setProperty("carcheck.server", server.address());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopStub() {
        server.stop();
    }

    /** Idles the main looper, where Volley hands its replies, until the condition holds or time is up. */
    static void idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** True once the typed search's dialog or the scan's inline progress bar is gone again. */
    static boolean replied(MainActivity main) {
        return (main.progressDialog == null || !main.progressDialog.isShowing())
                && (main.progress_bar == null || main.progress_bar.getVisibility() == View.GONE);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the plate, taps search_btn and waits for the reply. */
    static void search(MainActivity main, String plate) throws InterruptedException {
        ((EditText) main.findViewById(R.id.plate_no)).setText(plate);
        main.findViewById(R.id.search_btn).performClick();
        idleUntil(() -> replied(main), 5000);
    }

    /** Taps btn_scan, hands the code back as the scanner's result and waits for the reply. */
    static ShadowActivity.IntentForResult scan(MainActivity main, String code) throws InterruptedException {
        main.findViewById(R.id.btn_scan).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).getNextStartedActivity(); // the scanner, which does not run here
        shadowOf(main).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        idleUntil(() -> replied(main), 5000);
        return scanner;
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void startUpShowsServedVersionName() throws InterruptedException {
        idleUntil(() -> text(R.id.app_v).equals(server.settings.getProperty("v")), 5000);
        assertEquals(server.settings.getProperty("v"), text(R.id.app_v));
    }

    @Test
    public void typedPlateFoundOpensItsRecordInResultActivity() throws InterruptedException {
        search(activity, "AB 123");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
        String record = server.address() + "/vehicle.php?plate=AB+123";
        assertEquals(record, started.getStringExtra("url_code"));
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, started).setup().get();
        assertEquals(record, shadowOf(result.web).getLastLoadedUrl());
    }

    @Test
    public void typedPlateEmptyUnknownOrUnreachableShowsMessage() throws InterruptedException {
        search(activity, "");
        assertEquals("Please Enter Plate Number!", text(R.id.err));
        assertEquals("Please Enter Plate Number!", ShadowToast.getTextOfLatestToast());
        assertNull("no request sent", activity.progressDialog);

        search(activity, "ZZ 999");
        assertEquals("No record found for Plate No ZZ 999", text(R.id.err));

        server.stop();
        search(activity, "AB 123");
        assertEquals("No record found for AB 123", text(R.id.err));
        assertEquals("No record found for AB 123", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scannedCodeFoundOpensItsRecord() throws InterruptedException {
        ShadowActivity.IntentForResult scanner = scan(activity, "CC-0002");
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scanner.requestCode);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(server.address() + "/vehicle.php?plate=YGN+4K-5521", started.getStringExtra("url_code"));
    }

    @Test
    public void scannedCodeUnknownShowsNoRecord() throws InterruptedException {
        scan(activity, "CC-9999");
        assertEquals("No record found for CC-9999", text(R.id.err));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newerVersionInstallsServedTextsAfterTwentySeconds() throws InterruptedException {
        server.settings.setProperty("version", "9.5");
        server.settings.setProperty("v", "v9.5 (stub service)");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals("New Version Available: v9.5!", ShadowToast.getTextOfLatestToast());
        AlertDialog installing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Installing New Version: v9.5", title(installing));

        idleUntil(() -> !activity.p_tag_text.isEmpty() && !activity.search_placeholder.isEmpty()
                && !activity.search_button.isEmpty() && !activity.version_name.isEmpty(), 5000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(installing.isShowing());
        assertEquals(server.settings.getProperty("intro"), text(R.id.intro));
        assertEquals(server.settings.getProperty("placeholder"),
                ((EditText) activity.findViewById(R.id.plate_no)).getHint().toString());
        assertEquals(server.settings.getProperty("button_text"), ((Button) activity.findViewById(R.id.btn_scan)).getText().toString());
        assertEquals("v9.5 (stub service)", text(R.id.app_v));
        assertEquals("Car Check v9.5", title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void sameOrUnreadableVersionShowsNoToastOrDialog() throws InterruptedException {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        idleUntil(() -> false, 1000);
        server.settings.setProperty("version", "<html>Service unavailable</html>");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        idleUntil(() -> false, 1000);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pollsShareOneRequestQueueAndStopWhenActivityIsDestroyed() throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        for (int i = 0; i < 3; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
            idleUntil(() -> false, 300);
        }
        long added = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof NetworkDispatcher && !before.contains(t)).count();
        assertEquals("dispatcher threads started by the polls", 0, added);

        controller.pause().stop().destroy();
        server.settings.setProperty("version", "9.5");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        idleUntil(() -> false, 1000);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
