/*
 * Turns an HTML fragment sent from JavaScript into a PDF in the external storage root. execute
 * handles only the "create" action. With write permission it runs create on Cordova's thread pool.
 * Otherwise it requests the permission, and onRequestPermissionResult resumes the work using the
 * arguments and callback kept in static fields. create copies two bundled fonts to storage, wraps
 * the fragment in an XHTML document, writes data-URI image bytes to one fixed file and points
 * every image source at that file, then renders the result through iText's XML worker pipeline,
 * reporting success or the exception text through the callback.
 */
package at.fenleria.cordova.plugin.html2pdf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.itextpdf.text.Document;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.Pipeline;
import com.itextpdf.tool.xml.XMLWorker;
import com.itextpdf.tool.xml.XMLWorkerFontProvider;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.itextpdf.tool.xml.html.CssAppliers;
import com.itextpdf.tool.xml.html.CssAppliersImpl;
import com.itextpdf.tool.xml.html.Tags;
import com.itextpdf.tool.xml.parser.XMLParser;
import com.itextpdf.tool.xml.pipeline.css.CSSResolver;
import com.itextpdf.tool.xml.pipeline.css.CssResolverPipeline;
import com.itextpdf.tool.xml.pipeline.end.PdfWriterPipeline;
import com.itextpdf.tool.xml.pipeline.html.AbstractImageProvider;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipeline;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipelineContext;
import com.smartmobilesoftware.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Html2pdf extends CordovaPlugin {

    /**
     * Fixed output name, so each call overwrites the previous PDF in the storage root.
     */
    private final String PdfName = "invoice-app-document.pdf";
    private static final String LOG_TAG = "Html2Pdf";
    /**
     * Request code that onRequestPermissionResult matches to know it should resume PDF creation.
     */
    private static final int MY_PERMISSIONS_REQUEST_INV = 8060;
    /**
     * When true, create logs both arguments, including the full HTML.
     */
    private boolean showLog = false;
    /**
     * Static so the permission callback can resume the request; a later execute call replaces
     * these, so only the most recent pending request is resumed.
     */
    private static JSONArray requestArgs;
    private static CallbackContext requestCallback;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean result = true;
        // Saved before the permission check because the permission branch has no other way to hand
        // the arguments to the later callback.
        Html2pdf.requestArgs = args;
        Html2pdf.requestCallback = callbackContext;

        if ("create".equals(action)) {
            if(cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.v("Has WRITE permission", "TRUE");
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        create(args, callbackContext);
                    }
                });
            } else {
                Log.v("Has WRITE permission", "FALSE");
                cordova.requestPermission(this, MY_PERMISSIONS_REQUEST_INV, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        else {
            // Returning false tells Cordova the action is not handled by this plugin.
            result = false;
        }

        return result;
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException
    {
        // A single denied permission ends the request with an error and no PDF; an empty
        // grantResults array falls through to the switch and still starts creation.
        for(int r:grantResults)
        {
            if(r == PackageManager.PERMISSION_DENIED)
            {
                Html2pdf.requestCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Permission denied to create invoice"));
                return;
            }
        }
        switch(requestCode)
        {
            case MY_PERMISSIONS_REQUEST_INV:
                // As in execute, the file and PDF work runs on Cordova's thread pool, not on the
                // UI thread that delivers the permission result.
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        create(Html2pdf.requestArgs, Html2pdf.requestCallback);
                    }
                });
                break;
        }
    }

    /**
     * args[0] holds the HTML body fragment; args[1] is read only for logging.
     */
    private void create(final JSONArray args, CallbackContext callbackContext) {

        Context applicationContext = this.cordova.getActivity().getApplicationContext();

        try {
            String baseFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
            // Both fonts come from the app's www/fonts assets; a missing asset throws and is
            // reported through the catch below.
            InputStream fontRegular = applicationContext.getAssets().open("www/fonts/NotoSans-Regular.ttf");
            InputStream fontBold = applicationContext.getAssets().open("www/fonts/NotoSans-Bold.ttf");

            int size;
            byte[] buffer = new byte[1024];
            String pathToFontRegular = baseFolder + "/" + "NotoSans-Regular.ttf";

            // The font is copied to a real file because the font provider below registers fonts by
            // file path.
            OutputStream output = new FileOutputStream(pathToFontRegular);

            while ((size = fontRegular.read(buffer)) != -1) {
                output.write(buffer, 0, size);
            }
            output.close();
            fontRegular.close();

            String pathToFontBold = baseFolder + "/" + "NotoSans-Bold.ttf";

            output = new FileOutputStream(pathToFontBold);

            while ((size = fontBold.read(buffer)) != -1) {
                output.write(buffer, 0, size);
            }
            output.close();
            fontBold.close();

            if (showLog) {
                Log.v(LOG_TAG, "java create pdf from html called");
                Log.v(LOG_TAG, "File: " + args.getString(1));
                Log.v(LOG_TAG, "Html: " + args.getString(0));
            }

            // The XML declaration, doctype and namespace wrap the fragment so the XML parser
            // receives one well-formed document.
            String html = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

            html += "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\">";
            html += "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">";
            html += "<head><meta charset=\"UTF-8\"/></head>" + "<body>";

            String htmlEnd = "</body></html>";

            html = html + args.getString(0) + htmlEnd;
            // Example: <img src="a.png"> becomes <img src="a.png" /> because the captured text
            // stops before the closing '>'.
            html = html.replaceAll("(<img[^>]+)", "$1 /");  // Convert <img> tags to conform to XHTML tags for parser
            // Only the exact form <br> is rewritten; variants such as <br /> pass through
            // unchanged.
            html = html.replaceAll("(<br>)", "<br/>");    // Same for line breaks

            // Extract dataURI along with regex
            Pattern pattern = Pattern.compile(" (?:src)=\"([^\"]+)");
            Matcher matcher = pattern.matcher(html);

            // Every decoded image goes to this single file, so each match overwrites the last and
            // only the final image's bytes remain.
            String imageURI = "invoice-app-logo.png";
            String image = baseFolder + "/" + imageURI;

            while (matcher.find()) {
                String dataURI = matcher.group(1);
                // Everything after the first comma is decoded as Base64; a src with no comma fails
                // on index 1, and that exception reaches the catch below.
                byte[] data = Base64.decode(dataURI.split(",")[1]);
                OutputStream stream = new FileOutputStream(image);
                stream.write(data);
                stream.close();
            }

            // Example: src="data:image/png;base64,AAAA" becomes src="invoice-app-logo.png"; a src
            // containing no slash is left as it was.
            html = html.replaceAll("src=\"[^\"]*/([^\"]*)\"","src=\"" + imageURI + "\"");

            InputStream htmlStream = new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));

            // Adds the platform's default font directories to iText's FontFactory.
            FontFactory.registerDirectories();

            // step 1: creation of a document-object
            Document document = new Document();

            // step 2: we create a writer that listens to the document
            PdfWriter writer = PdfWriter
                    .getInstance(document, new FileOutputStream(baseFolder + "/" + PdfName));

            // step 3: we open the document
            document.open();

            // step 4: we parse the HTML into the document
            XMLWorkerFontProvider fontProvider = new XMLWorkerFontProvider("\ufffc");
            // The second argument is the alias under which CSS in the HTML can select each copied
            // font.
            fontProvider.register(pathToFontRegular, "Noto Sans");
            fontProvider.register(pathToFontBold, "Noto Sans Bold");

            CssAppliers cssAppliers = new CssAppliersImpl(fontProvider);

            final HtmlPipelineContext htmlContext = new HtmlPipelineContext(cssAppliers);
            htmlContext.setTagFactory(Tags.getHtmlTagProcessorFactory());

            // Relative image sources such as the logo name resolve against the storage root, where
            // the decoded image was written.
            htmlContext.setImageProvider(new AbstractImageProvider() {
                @Override
                public String getImageRootPath() {
                    return baseFolder + "/";
                }
            });

            CSSResolver cssResolver = XMLWorkerHelper.getInstance().getDefaultCssResolver(true);

            // Elements pass through CSS resolution, then HTML tag processing, then are written
            // into the document through the writer.
            Pipeline<?> pipeline = new CssResolverPipeline(cssResolver, new HtmlPipeline(htmlContext, new PdfWriterPipeline(document, writer)));
            XMLWorker worker = new XMLWorker(pipeline, true);
            // Decodes as UTF-8, matching the getBytes call that produced the stream.
            XMLParser xmlParser = new XMLParser(worker, StandardCharsets.UTF_8);

            xmlParser.parse(htmlStream);

            // step 5: we close the document
            document.close();

            // Success is reported only after close, so the PDF file is complete when JavaScript is
            // notified.
            callbackContext.success();
        }
        catch (Exception e) {
            // Any failure, whether asset, storage, Base64 or parsing, is returned to JavaScript as
            // the exception's string form.
            callbackContext.error(e.toString());
        }
    }
}
