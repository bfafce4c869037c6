/*
 * Checks that starting MainActivity under Robolectric loads the bundled launch page in Cordova's
 * web view and registers Html2pdf under the name the other tests look up.
 */
package com.taldenex.abm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import at.fenleria.cordova.plugin.html2pdf.Html2pdf;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheLaunchPageWithHtml2pdfRegistered() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The web view is found by id 100, as in Html2pdfTest and AppStart.
        SystemWebView view = activity.findViewById(100);

        // The shadow records only the last load, so this checks the final URL.
        assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getCordovaWebView().getPluginManager().getPlugin("Html2pdf") instanceof Html2pdf);
    }
}
