/*
 * Drives MainActivity under Robolectric against a live Parse server, checking the status board,
 * the alerts switch and the call button. Each test first shapes the server's Estat records through
 * the REST helper, then steps the activity lifecycle. It then polls with waitFor, which idles the
 * main looper between checks so Parse callbacks posted there can run. The @After hook clears
 * Parse's plugin state because every test gets a fresh Application that initializes Parse again.
 */
package melterix.jordi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.parse.ParseInstallation;
import com.parse.ParseReset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Runs the app against the Parse server that server/start.sh starts. */
@RunWith(RobolectricTestRunner.class)
public class BarberiaTest {

    /**
     * These are all the views whose visibility assertScreen checks; any id here that is not passed
     * as shown must be hidden.
     */
    private static final int[] SHOWN_OR_HIDDEN =
            {R.id.estDispInmediata, R.id.estDisp30, R.id.estDisp30a60, R.id.estDispMes60, R.id.seient};

    @After
    public void resetParse() {
        // Without this, the next test's Application would initialize Parse on top of the plugins
        // left by this test.
        ParseReset.reset();
    }

    @Test
    public void startShowsTheScreenAndReachesTheServer() throws Exception {
        // With no record, the first screen must keep the searching board, with no light and no
        // status text or seat.
        setEstat(null);
        MainActivity activity = resume(Robolectric.buildActivity(MainActivity.class).create().start()).get();
        assertScreen(activity, R.drawable.cartellcompletbuscant_1, 0);
        // The channel only appears once the Application's background subscription has been saved
        // on the server, so this polls.
        waitFor(() -> serverChannels().contains(Constants.CHANNEL_TOTHOM));
    }

    @Test
    public void statusIsDrawnOnEveryResume() throws Exception {
        setEstat("open");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        resume(controller);
        assertScreen(controller.get(), R.drawable.cartellcompletobert_1, 0, R.id.estDispInmediata, R.id.seient);
        // Each status is written on the server before the pause and resume, so the check sees what
        // the resume query fetched.
        setEstat("open3060");
        resume(controller.pause());
        assertScreen(controller.get(), R.drawable.cartellcompletobert_1, R.drawable.semgroc, R.id.estDisp30a60);
        setEstat("close");
        resume(controller.pause());
        assertScreen(controller.get(), R.drawable.cartellcomplettancat_1, R.drawable.semapagat);
        // With no record the screen stays as it was.
        setEstat(null);
        resume(controller.pause());
        assertScreen(controller.get(), R.drawable.cartellcomplettancat_1, R.drawable.semapagat);
        // Leaving before the query ends must not reach the destroyed activity.
        controller.pause().resume().pause().stop().destroy();
        // Idling the looper for one more second lets any late query callback run inside this test
        // rather than in a later one.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void switchSubscribesTheAlertsChannel() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((ToggleButton) activity.findViewById(R.id.switch1)).performClick();
        // The click subscribes in the background, so the server is polled rather than checked
        // once.
        waitFor(() -> serverChannels().contains(Constants.CHANNEL_AVISOS));

        // A second activity reads the switch back; being checked shows the choice was kept beyond
        // the first activity.
        ToggleButton switch1 = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.switch1);
        assertTrue(switch1.isChecked());
        switch1.performClick();
        waitFor(() -> !serverChannels().contains(Constants.CHANNEL_AVISOS));
        // Unsubscribing from alerts must leave the everyone channel in place.
        assertTrue(serverChannels().contains(Constants.CHANNEL_TOTHOM));
    }

    @Test
    public void callButtonPhonesTheShop() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.buttonTrucar).performClick();
        // Robolectric records the started intent instead of dialing, so the action and number can
        // be read back.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + Constants.NUMERO_TELEFON, call.getDataString());
    }

    /** Resumes the activity, whose progress indicator stays on until the status query ends. */
    private static ActivityController<MainActivity> resume(ActivityController<MainActivity> controller)
            throws Exception {
        // The indicator belongs to the framework's window layout, so it is looked up by its
        // platform id name.
        View progress = controller.resume().get().getWindow().getDecorView()
                .findViewById(Resources.getSystem().getIdentifier("progress_circular", "id", "android"));
        // Visible right after resume shows the query started; waiting for it to clear means the
        // query has finished.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        return controller;
    }

    /** Checks the board, the light (0 when hidden) and which texts and seat are shown. */
    private static void assertScreen(Activity activity, int board, int light, int... shown) {
        ImageView semafor = activity.findViewById(R.id.semafor);
        assertEquals(board, drawableOf(activity.findViewById(R.id.pissarra)));
        assertEquals(light != 0, semafor.getVisibility() == View.VISIBLE);
        if (light != 0) {
            assertEquals(light, drawableOf(semafor));
        }
        for (int id : SHOWN_OR_HIDDEN) {
            // For example, shown {estDisp30a60} expects that text visible and the other four views
            // hidden.
            assertEquals(Arrays.stream(shown).anyMatch(s -> s == id),
                    activity.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    private static int drawableOf(ImageView view) {
        // Compares the resource id the drawable was loaded from, not the drawable objects.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms and fails with "timed out" after about 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Parse delivers callbacks on the main looper, which Robolectric only runs when idled,
            // so without this the condition could never change.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The channels of this installation as the server holds them. */
    private static String serverChannels() throws Exception {
        String id = ParseInstallation.getCurrentInstallation().getObjectId();
        // An unsaved installation has no objectId, so the empty string stands for no channels yet;
        // otherwise the channels array is returned as JSON text for substring checks.
        return id == null ? "" : rest("GET", "classes/_Installation/" + id, null).optString("channels");
    }

    /** Leaves the record with mid 1 holding the given status, or no record when it is null. */
    private static void setEstat(String estat) throws Exception {
        // Every Estat record is deleted so that the one posted afterwards is the only one the app
        // can find.
        JSONArray estats = rest("GET", "classes/Estat", null).getJSONArray("results");
        for (int i = 0; i < estats.length(); i++) {
            rest("DELETE", "classes/Estat/" + estats.getJSONObject(i).getString("objectId"), null);
        }
        if (estat != null) {
            rest("POST", "classes/Estat", new JSONObject().put("mid", 1).put("estat", estat).toString());
        }
    }

    private static JSONObject rest(String method, String path, String body) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL("http://localhost:1337/parse/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "barberia");
        // The master key lets the test read and delete records regardless of their access
        // settings.
        connection.setRequestProperty("X-Parse-Master-Key", "barberiaMasterKey");
        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // The "\\A" delimiter makes Scanner return the whole response as one token; every response
        // is parsed as a JSON object.
        return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }
}
