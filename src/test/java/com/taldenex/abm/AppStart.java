package com.taldenex.abm;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's start command: Robolectric stands in for Android and this class does the host's
 * part. It starts MainActivity and prints the URL that Cordova's web view loaded. Given
 * -Dhtml=FILE it hands the file's text to the app's Html2pdf plugin (-Daction, default create),
 * answers Android's permission request as -Dpermission says (allow, the default; deny; or held,
 * granted before the call), prints the callback and copies the PDF to -Dpdf.
 * The normal test run leaves it out: its name does not end in Test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SystemWebView view = activity.findViewById(100);
        System.out.println("Loaded: " + shadowOf(view).getLastLoadedUrl());

        String html = System.getProperty("html");
        if (html == null) {
            return;
        }
        String permission = System.getProperty("permission", "allow");
        if (permission.equals("held")) {
            shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        CallbackContext callback = new CallbackContext("AppStart", view.getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                System.out.println("Callback on thread " + Thread.currentThread().getName() + ": "
                        + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
                results.add(result);
            }
        };
        String text = new String(Files.readAllBytes(Paths.get(html)), StandardCharsets.UTF_8);
        CordovaPlugin plugin = view.getCordovaWebView().getPluginManager().getPlugin("Html2pdf");
        if (!plugin.execute(System.getProperty("action", "create"), new JSONArray().put(text).put(new File(html).getName()), callback)) {
            System.out.println("execute returned false: Cordova reports the action as invalid");
            return;
        }

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            boolean allow = !permission.equals("deny");
            System.out.println("Permission asked: " + Arrays.toString(request.requestedPermissions) + "; the user answers " + (allow ? "allow" : "deny"));
            if (allow) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            }
            int[] answers = new int[request.requestedPermissions.length];
            Arrays.fill(answers, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
        }

        if (results.poll(2, TimeUnit.MINUTES) == null) {
            System.out.println("No callback");
        }
        File pdf = new File(Environment.getExternalStorageDirectory(), "invoice-app-document.pdf");
        String out = System.getProperty("pdf");
        if (out != null && pdf.isFile()) {
            Files.copy(pdf.toPath(), Paths.get(out), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("PDF copied to " + out);
        }
    }
}
