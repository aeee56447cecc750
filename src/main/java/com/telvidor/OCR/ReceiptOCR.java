/*
 * Sends a picked image to the Cloud Vision text-detection endpoint and hands the recognized text
 * back to a web page in the active tab. uploadImage loads the bitmap from a content Uri,
 * scaleBitmapDown fits it to MAX_DIMENSION, and callCloudVision builds the request with
 * prepareAnnotationRequest and runs it in a TextDetectionTask off the main thread. The task's
 * background step executes the request and packs the result with convertResponseToString as Base64
 * text, a "___" separator and a rotated PNG data URL. On the main thread, onPostExecute splits
 * that string and, by TabActivity.selectedTabTag, calls a JavaScript function in the matching
 * fragment's static WebView, or only a show/hide function when either part is empty.
 */
package com.telvidor.OCR;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.VisionRequest;
import com.google.api.services.vision.v1.VisionRequestInitializer;
import com.google.api.services.vision.v1.model.AnnotateImageRequest;
import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.EntityAnnotation;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.Image;
import com.telvidor.sing.TabActivity;
import com.telvidor.sing.TabFragmentNotice;
import com.telvidor.sing.TabFragmentOrg;
import com.telvidor.sing.TabFragmentPortal;
import com.telvidor.utils.MOUtils;
import com.telvidor.utils.PackageManagerUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Holds the Context passed to its constructor; that context supplies the package name, the shared
 * preferences and the content resolver used by the methods below.
 */
public class ReceiptOCR extends TabActivity {
    private static final String TAG = "ReceiptOCR";

    /**
     * Passed to VisionRequestInitializer, so every request built here carries it as the API key.
     */
    private static final String CLOUD_VISION_API_KEY = "YOUR_CLOUD_VISION_API_KEY";
    Context context;

    public ReceiptOCR(Context context) {
        this.context = context;
    }

    /**
     * Size in pixels that scaleBitmapDown gives the longer side; a 4000x3000 photo becomes
     * 1200x900.
     */
    private static final int MAX_DIMENSION = 1200;

    private static final String ANDROID_CERT_HEADER = "X-Android-Cert";
    private static final String ANDROID_PACKAGE_HEADER = "X-Android-Package";
    /**
     * Sent as maxResults on the single TEXT_DETECTION feature; convertResponseToString reads only
     * the first annotation that comes back.
     */
    private static final int MAX_TEXT_RESULTS = 10;

    /**
     * Builds, but does not execute, an annotate call that holds one image request with one
     * feature. Each call creates a new transport and Vision client, and an IOException from
     * building them goes to callCloudVision.
     */
    private Vision.Images.Annotate prepareAnnotationRequest(final Bitmap bitmap) throws IOException {
        HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
        GsonFactory jsonFactory = GsonFactory.getDefaultInstance();

        VisionRequestInitializer requestInitializer =
                new VisionRequestInitializer(CLOUD_VISION_API_KEY) {
                    /**
                     * Adds the package name and signing certificate to the HTTP headers
                     * so that a restricted API key can be used.
                     */
                    @Override
                    protected void initializeVisionRequest(VisionRequest<?> visionRequest)
                            throws IOException {
                        super.initializeVisionRequest(visionRequest);

                        String packageName = context.getPackageName();
                        visionRequest.getRequestHeaders().set(ANDROID_PACKAGE_HEADER, packageName);

                        String sig = PackageManagerUtils.getSignature(context.getPackageManager(),packageName);

                        visionRequest.getRequestHeaders().set(ANDROID_CERT_HEADER, sig);
                    }
                };

        // The null third argument means no HTTP request initializer; the Vision initializer set
        // next is what adds the key and the two headers.
        Vision.Builder builder = new Vision.Builder(httpTransport, jsonFactory, null);
        builder.setVisionRequestInitializer(requestInitializer);
        // pref vision_server names another Vision root URL; unset, Google's default stays
        String visionServer = context.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS).getString("vision_server", "");
        if (!visionServer.isEmpty())
            builder.setRootUrl(visionServer);

        Vision vision = builder.build();

        BatchAnnotateImagesRequest batchAnnotateImagesRequest =
                new BatchAnnotateImagesRequest();
        // The anonymous ArrayList subclass runs its instance initializer at construction, so the
        // list holds exactly one AnnotateImageRequest by the time setRequests receives it.
        batchAnnotateImagesRequest.setRequests(new ArrayList<AnnotateImageRequest>() {{
            AnnotateImageRequest annotateImageRequest = new AnnotateImageRequest();

            // Add the image
            Image base64EncodedImage = new Image();
            // Convert the bitmap to a JPEG
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Quality 90 JPEG; this copy goes to Vision unrotated, while BitmapToString later
            // gives the page a rotated PNG of the same bitmap.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
            byte[] imageBytes = byteArrayOutputStream.toByteArray();

            // Base64 encode the JPEG
            base64EncodedImage.encodeContent(imageBytes);
            annotateImageRequest.setImage(base64EncodedImage);

            // add the features we want
            annotateImageRequest.setFeatures(new ArrayList<Feature>() {{
                Feature textDetection = new Feature();
                textDetection.setType("TEXT_DETECTION");
                textDetection.setMaxResults(MAX_TEXT_RESULTS);
                add(textDetection);
            }});

            // Add the list of one thing to the request
            add(annotateImageRequest);
        }});

        // The returned call is executed later by TextDetectionTask.doInBackground, not here.
        Vision.Images.Annotate annotateRequest =
                vision.images().annotate(batchAnnotateImagesRequest);
        // Send the request body without GZip compression
        annotateRequest.setDisableGZipContent(true);
        return annotateRequest;
    }


    /**
     * Runs the prepared request on a background thread and delivers the packed string on the main
     * thread. It is static and reaches the activity only through a WeakReference, so a pending
     * request does not keep the activity reachable; receiptImage is kept so the result can include
     * the picture.
     */
    private static class TextDetectionTask extends AsyncTask<Object, Void, String> {
        private final WeakReference<TabActivity> mActivityWeakReference;
        private Vision.Images.Annotate mRequest;
        private Bitmap receiptImage;
        TextDetectionTask(TabActivity activity, Vision.Images.Annotate annotate, Bitmap bitmap) {
            mActivityWeakReference = new WeakReference<>(activity);
            mRequest = annotate;
            receiptImage = bitmap;
        }

        @Override
        protected String doInBackground(Object... params) {

            try {
                // execute() blocks on the network, which is why it runs in doInBackground and not
                // on the main thread.
                BatchAnnotateImagesResponse response = mRequest.execute();
                return convertResponseToString(response, receiptImage);
            } catch (GoogleJsonResponseException e) {
                MOUtils.WriteLog(TAG, "failed to make API request because " + e.getContent());
            } catch (IOException e) {
                MOUtils.WriteLog(TAG, "failed to make API request because of other IOException " +
                        e.getMessage());
            }
            // Returned for either exception; onPostExecute then takes its else branch and only
            // calls mobile_comm_showhide.
            return "Cloud Vision API request failed. Check logs for details.";
        }

        @Override
        protected void onPostExecute(String result) {
            // A null reference means the activity has been collected; then, or while it is
            // finishing, the result is dropped and no WebView is touched.
            TabActivity activity = mActivityWeakReference.get();
            if (activity != null && !activity.isFinishing()) {
                // A failed request has no "___" separator and no image part
                final String[] parts = result.split("___");
                final String ReceiptResult = parts[0];
                MOUtils.WriteLog(TAG, "onPostExecute from " + ReceiptResult);
                final String Base64Image = parts.length > 1 ? parts[1] : "";
                MOUtils.WriteLog(TAG, "onPostExecute from " + Base64Image);

                // A success string from convertResponseToString always has both parts: its text is
                // Base64 of at least "\n\n" and its image starts with the data URL prefix.
                // Standard Base64 has no underscore, so the split yields exactly two parts.
                if (!ReceiptResult.equals("") && !Base64Image.equals("")){
                    // selectedTabTag picks which tab fragment's static WebView receives the call;
                    // the match ignores case because of toUpperCase, and an unknown tag only logs.
                    switch (TabActivity.selectedTabTag.toUpperCase()){
                        case "PORTAL":
                            // post() queues the Runnable on the WebView's thread. Both arguments
                            // hold only Base64 characters and the data URL prefix, so neither
                            // contains a quote that would end the JavaScript string literals.
                            TabFragmentPortal.webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // After the text and image are passed, setTimeout makes
                                        // the page run mobile_comm_showhide 5000 ms later.
                                        TabFragmentPortal.webView.evaluateJavascript("mobile_comm_extractreceiptinfo_callback('"+ ReceiptResult + "', '" + Base64Image  + "'); setTimeout('mobile_comm_showhide()', 5000);", new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                                MOUtils.WriteLog(TAG, "mobile_comm_extractreceiptinfo_callback onReceiveValue "+ s);
                                            }
                                        });
                                        MOUtils.WriteLog(TAG, "mobile_comm_extractreceiptinfo_callback from "+ TabActivity.selectedTabTag);
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                        MOUtils.WriteLog(TAG, "mobile_comm_extractreceiptinfo_callback - catch : " + e.toString());
                                    }
                                }
                            });
                            break;
                        case "NOTICE":
                            // Same call as the PORTAL case, aimed at the notice tab's WebView.
                            TabFragmentNotice.webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        TabFragmentNotice.webView.evaluateJavascript("mobile_comm_extractreceiptinfo_callback('"+ ReceiptResult + "', '" + Base64Image  + "'); setTimeout('mobile_comm_showhide()', 5000);", new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                                MOUtils.WriteLog(TAG, "mobile_comm_extractreceiptinfo_callback onReceiveValue "+ s);
                                            }
                                        });
                                        MOUtils.WriteLog(TAG, "mobile_comm_extractreceiptinfo_callback from "+ TabActivity.selectedTabTag);
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                        MOUtils.WriteLog(TAG, "mobile_comm_extractreceiptinfo_callback - catch : " + e.toString());
                                    }
                                }
                            });
                            break;
                        case "ORGANIZATION":
                            // Same call as the PORTAL case, aimed at the organization tab's
                            // WebView.
                            TabFragmentOrg.webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        TabFragmentOrg.webView.evaluateJavascript("mobile_comm_extractreceiptinfo_callback('"+ ReceiptResult + "', '" + Base64Image  + "'); setTimeout('mobile_comm_showhide()', 5000);", new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                                MOUtils.WriteLog(TAG, "mobile_comm_extractreceiptinfo_callback onReceiveValue "+ s);
                                            }
                                        });
                                        MOUtils.WriteLog(TAG, "mobile_comm_extractreceiptinfo_callback from "+ TabActivity.selectedTabTag);
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                        MOUtils.WriteLog(TAG, "mobile_comm_extractreceiptinfo_callback - catch : " + e.toString());
                                    }
                                }
                            });
                            break;
                        default:
                            MOUtils.WriteLog(TAG, "extractReceiptInfo is not CallBacked");
                            break;
                    }
                }else{
                    // Without data, each tab gets only an immediate mobile_comm_showhide call; its
                    // log line reuses the success callback's text.
                    switch (TabActivity.selectedTabTag.toUpperCase()){
                        case "PORTAL":
                            TabFragmentPortal.webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        TabFragmentPortal.webView.evaluateJavascript("mobile_comm_showhide();", new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                                MOUtils.WriteLog(TAG, "mobile_comm_extractreceiptinfo_callback onReceiveValue "+ s);
                                            }
                                        });
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            break;
                        case "NOTICE":
                            TabFragmentNotice.webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        TabFragmentNotice.webView.evaluateJavascript("mobile_comm_showhide();", new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                                MOUtils.WriteLog(TAG, "mobile_comm_extractreceiptinfo_callback onReceiveValue "+ s);
                                            }
                                        });
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            break;
                        case "ORGANIZATION":
                            TabFragmentOrg.webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        TabFragmentOrg.webView.evaluateJavascript("mobile_comm_showhide();", new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                                MOUtils.WriteLog(TAG, "mobile_comm_extractreceiptinfo_callback onReceiveValue "+ s);
                                            }
                                        });
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            break;
                        default:
                            MOUtils.WriteLog(TAG, "extractReceiptInfo error");
                            break;
                    }
                }
            }
        }
    }

    /**
     * Formats the first text annotation as its score with three decimals and its description,
     * after two leading newlines. For example, score 0.5 and description "TOTAL 12" give
     * "\n\n0.500: TOTAL 12\n", which is then Base64-encoded and joined to the image data URL.
     */
    private static String convertResponseToString(BatchAnnotateImagesResponse response, Bitmap bitmap) {
        StringBuilder message = new StringBuilder("\n\n");
        // One image was sent, so index 0 is its response.
        final AnnotateImageResponse res = response.getResponses().get(0);
        final List<EntityAnnotation> texts = res.getTextAnnotations();
        StringBuilder ReceiptResult = new StringBuilder();
        final String ReceiptInfo;
        String OriginImage = null;

        if (texts != null) {
            // For TEXT_DETECTION the first annotation holds the whole detected text; the later
            // ones hold single words and are not read here.
            message.append(String.format(Locale.US, "%.3f: %s",
                    texts.get(0).getScore(), texts.get(0).getDescription()));
            message.append("\n");
            MOUtils.WriteLog(TAG, "convertResponseToString [message] : " + message.toString());
            // NO_WRAP keeps the Base64 on one line, so no line break enters the JavaScript call
            // built in onPostExecute.
            ReceiptInfo = android.util.Base64.encodeToString(message.toString().getBytes(), Base64.NO_WRAP);
            MOUtils.WriteLog(TAG, "convertResponseToString [extractResult] : " + ReceiptInfo);
            OriginImage = BitmapToString(bitmap);
            MOUtils.WriteLog(TAG, "convertResponseToString [base64Image] : " + OriginImage);
        } else {
            // Without text annotations the page gets "\n\nnothing" in the same Base64 form, with
            // the picture.
            message.append("nothing");
            ReceiptInfo = android.util.Base64.encodeToString(message.toString().getBytes(), Base64.NO_WRAP);
            OriginImage = BitmapToString(bitmap);
        }
        // Result text and image are joined with "___"
        ReceiptResult.append(ReceiptInfo+"___"+OriginImage);
        return ReceiptResult.toString();
    }

    /**
     * Entry point for a picked image. A null Uri or a failed load is only logged, so in those
     * cases the page receives no callback at all.
     */
    public void uploadImage(Uri uri) {

        if (uri != null) {
            try {
                // Scale the image down before upload
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                Bitmap scaledBitmap = scaleBitmapDown(bitmap, MAX_DIMENSION);

                callCloudVision(scaledBitmap);
            } catch (IOException e) {
                MOUtils.WriteLog(TAG, "Something is wrong with that image. Pick a different one please.");
            }
        } else {
            MOUtils.WriteLog(TAG, "Something is wrong with that image. Pick a different one please.");
        }
    }

    /**
     * If building the request fails, it is logged and no task starts; otherwise execute() returns
     * at once and the result arrives later in onPostExecute.
     */
    private void callCloudVision(final Bitmap scaledBitmap) {
        try {
            // this is passed as the activity that the task holds weakly and checks before touching
            // a WebView.
            new TextDetectionTask(this, prepareAnnotationRequest(scaledBitmap), scaledBitmap).execute();
        } catch (IOException e) {
            MOUtils.WriteLog(TAG, "failed to make API request because of other IOException " + e.getMessage());
        }
    }

    /**
     * Sets the longer side to maxDimension and scales the shorter one by the same ratio. Smaller
     * images are scaled up as well: 600x800 becomes 900x1200, and any square becomes maxDimension
     * by maxDimension.
     */
    private Bitmap scaleBitmapDown(Bitmap bitmap, int maxDimension) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        int resizedWidth = maxDimension;
        int resizedHeight = maxDimension;
        if (originalHeight > originalWidth) {
            resizedHeight = maxDimension;
            // Float math and then truncation: 3000x4000 gives 1200 * 3000 / 4000 = 900.
            resizedWidth = (int) (resizedHeight * (float) originalWidth / (float) originalHeight);
        } else if (originalWidth > originalHeight) {
            resizedWidth = maxDimension;
            resizedHeight = (int) (resizedWidth * (float) originalHeight / (float) originalWidth);
        } else if (originalHeight == originalWidth) {
            resizedHeight = maxDimension;
            resizedWidth = maxDimension;
        }

        // filter false samples the nearest pixels without smoothing.
        return Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, false);
    }

    /**
     * Turns the bitmap 90 degrees, encodes it as PNG and returns it as a Base64 data URL on one
     * line. PNG is lossless, so Android ignores the quality value of 70.
     */
    public static String BitmapToString(Bitmap bitmap) {

        Bitmap bm = getRotatedBitmap(bitmap,  90);

        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 70, byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();

        return "data:image/png;base64," + Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /**
     * A null bitmap comes back as null and 0 degrees returns the same instance. Otherwise
     * createBitmap builds a new bitmap with the rotation about the centre applied and filtering
     * on; for 90 or 270 degrees its width and height are swapped.
     */
    public static Bitmap getRotatedBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null) return null;
        if (degrees == 0) return bitmap;

        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Empty override; pointer capture changes are not acted on.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
