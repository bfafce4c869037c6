/*
 * Drives the Html2pdf plugin of a Robolectric-started MainActivity as the web page would, then
 * checks the callback and the PDF left in external storage. startApp builds a fresh activity
 * before each test and installs a callback that queues every PluginResult. create calls execute,
 * result blocks on that queue, answerPermission plays the user's answer to the storage prompt, and
 * pdfText reads page one back. A test calls create before result, and calls answerPermission only
 * after a create made without the permission.
 */
package com.taldenex.abm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Html2pdfTest {

    private static final String IMAGE = "<img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC\">";

    private MainActivity activity;
    private CordovaPlugin plugin;
    private CallbackContext callback;
    /**
     * Results can arrive on another thread, so they pass through a blocking queue that result
     * polls with a timeout.
     */
    private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
    /**
     * Written on whichever thread delivered the last result and read on the test thread, so it is
     * volatile to make that write visible.
     */
    private volatile Thread callbackThread;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SystemWebView view = activity.findViewById(100);
        plugin = view.getCordovaWebView().getPluginManager().getPlugin("Html2pdf");
        callback = new CallbackContext("test", view.getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                callbackThread = Thread.currentThread();
                results.add(result);
            }
        };
    }

    private boolean create(String action, String html) throws Exception {
        // The arguments are the HTML text and the name "invoice"; the resulting
        // invoice-app-document.pdf is what pdfText opens.
        return plugin.execute(action, new JSONArray().put(html).put("invoice"), callback);
    }

    private PluginResult result() throws InterruptedException {
        // Waits up to one minute so rendering off the test thread can finish; a missing callback
        // fails the test instead of hanging it.
        PluginResult result = results.poll(1, TimeUnit.MINUTES);
        assertNotNull("no callback", result);
        return result;
    }

    private void answerPermission(int answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Call this only after a create that had to ask; the single answer given covers the one
        // requested permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
    }

    private String pdfText() throws Exception {
        PdfReader reader = new PdfReader(new File(Environment.getExternalStorageDirectory(), "invoice-app-document.pdf").getPath());
        return PdfTextExtractor.getTextFromPage(reader, 1);
    }

    @Test
    public void createWithPermissionHeldWritesThePdfOnCordovasThreadPool() throws Exception {
        // With the permission granted beforehand, no prompt is raised and execute goes straight to
        // writing the PDF.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        assertTrue(create("create", "<p style=\"font-family: Noto Sans\">Invoice 42</p><p style=\"font-family: Noto Sans Bold\">Total 9.50</p>" + IMAGE));

        assertEquals(PluginResult.Status.OK.ordinal(), result().getStatus());
        // The callback came from a thread other than the test's, so the work ran off the calling
        // thread.
        assertNotEquals(Thread.currentThread(), callbackThread);
        String text = pdfText();
        assertTrue(text, text.contains("Invoice 42") && text.contains("Total 9.50"));
    }

    @Test
    public void permissionAskedThenDeniedOrAllowed() throws Exception {
        assertTrue(create("create", "<p>Denied</p>"));
        // Without the permission, nothing is sent until the user answers.
        assertTrue(results.isEmpty());
        answerPermission(PackageManager.PERMISSION_DENIED);
        PluginResult denied = result();
        assertEquals(PluginResult.Status.ERROR.ordinal(), denied.getStatus());
        // getMessage returns the message JSON-encoded, hence the quotes.
        assertEquals("\"Permission denied to create invoice\"", denied.getMessage());

        assertTrue(create("create", "<p>Allowed</p>" + IMAGE));
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(PluginResult.Status.OK.ordinal(), result().getStatus());
        assertTrue(pdfText().contains("Allowed"));
    }

    @Test
    public void otherActionsAndNonDataUriImagesFail() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        assertFalse(create("print", "<p>Invoice</p>"));
        // An unknown action makes execute return false and sends no callback; one second of
        // waiting shows that none arrives.
        assertNull(results.poll(1, TimeUnit.SECONDS));

        // A relative image path, unlike the data URI in IMAGE, still makes execute return true but
        // ends in an error callback.
        assertTrue(create("create", "<p><img src=\"logo.png\"></p>"));
        PluginResult error = result();
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
        assertTrue(error.getMessage(), error.getMessage().contains("Exception"));
    }
}
