/*
 * Tests the two image pickers: the share barcode one (request 4243) and the VIN plate one (request
 * 4244). Each bridge call must start an OPEN_DOCUMENT picker for images. answerPicker checks that
 * picker and answers it with a file URI in the cache directory. The file is either raw bytes or a
 * PNG drawn from ZXing's BitMatrix. Native graphics mode gives Bitmap real pixels, so the drawn
 * codes can be decoded. The page then gets an _OK message with the decoded text or an _ERR with
 * EMPTY, READ, DECODE or NOT_FOUND.
 */
package com.galletix.obd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The share barcode and VIN plate pickers, answered as the document picker would. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickedImagesTest extends AppTestBase {

    private Uri picture(String name, byte[] bytes) throws Exception {
        // The bytes are written as given, so a file can hold text that is not a picture.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), name))) {
            out.write(bytes);
        }
        return Uri.fromFile(new File(activity.getCacheDir(), name));
    }

    /** A PNG of the code (or white, for text null) drawn by ZXing's writer. */
    private Uri codePicture(String name, BarcodeFormat format, String text, int w, int h) throws Exception {
        // Starts all white. With text null, format is not used and the picture stays blank.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFFFFFFFF);
        if (text != null) {
            BitMatrix m = new MultiFormatWriter().encode(text, format, w, h);
            // Only the set modules are painted black, giving the decoder a clean two-tone image.
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) if (m.get(x, y)) bmp.setPixel(x, y, 0xFF000000);
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // PNG is lossless, so every module survives as drawn.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        return picture(name, png.toByteArray());
    }

    /** Checks the picker the call started and answers it with data. */
    private void answerPicker(int requestCode, Intent data) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        // receiveResult delivers the answer through the activity's result path, as the real picker
        // would.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void shareBarcodeQrCodeReachesPage() throws Exception {
        bridge.pickShareBarcodeImage();
        answerPicker(4243, new Intent().setData(codePicture("share.png", BarcodeFormat.QR_CODE, "SHARE-7Q2X_91", 300, 300)));
        assertEquals("SHARE_BARCODE_OK:SHARE-7Q2X_91", awaitMessage("SHARE_BARCODE_", 10000));
    }

    @Test
    public void vinPlateBarcodeReachesPage() throws Exception {
        bridge.pickVinPlateImage();
        answerPicker(4244, new Intent().setData(codePicture("vin.png", BarcodeFormat.CODE_128, "KMHDU41BP8U123456", 600, 160)));
        assertEquals("VIN_PLATE_OK:KMHDU41BP8U123456", awaitMessage("VIN_PLATE_", 10000));
    }

    @Test
    public void shareBarcodeTextIsCompactedAndCheckedBeforeItIsSent() throws Exception {
        bridge.pickShareBarcodeImage();
        // The spaces in "AB 12-x" are removed before sending, while "A/B" is refused as NOT_FOUND.
        answerPicker(4243, new Intent().setData(codePicture("spaced.png", BarcodeFormat.QR_CODE, "AB 12-x", 300, 300)));
        assertEquals("SHARE_BARCODE_OK:AB12-x", awaitMessage("SHARE_BARCODE_", 10000));
        bridge.pickShareBarcodeImage();
        answerPicker(4243, new Intent().setData(codePicture("slash.png", BarcodeFormat.QR_CODE, "A/B", 300, 300)));
        assertEquals("SHARE_BARCODE_ERR:NOT_FOUND", awaitMessage("SHARE_BARCODE_ERR", 10000));
    }

    @Test
    public void vinPlateBarcodeTextIsSearchedForTheVin() throws Exception {
        bridge.pickVinPlateImage();
        // The Code 39 text has a prefix, and only the 17-character VIN after it is sent.
        answerPicker(4244, new Intent().setData(codePicture("vin39.png", BarcodeFormat.CODE_39, "VIN KMHDU41BP8U123456", 700, 160)));
        assertEquals("VIN_PLATE_OK:KMHDU41BP8U123456", awaitMessage("VIN_PLATE_", 10000));
    }

    @Test
    public void emptyPickerResultsGetEachPickersError() {
        bridge.pickShareBarcodeImage();
        // An answer without data gets EMPTY from each picker.
        answerPicker(4243, new Intent());
        assertEquals("SHARE_BARCODE_ERR:EMPTY", awaitMessage("SHARE_BARCODE_", 2000));
        bridge.pickVinPlateImage();
        answerPicker(4244, new Intent());
        assertEquals("VIN_PLATE_ERR:EMPTY", awaitMessage("VIN_PLATE_", 2000));
    }

    @Test
    public void pictureThatIsNotAnImageIsNotDecoded() throws Exception {
        bridge.pickShareBarcodeImage();
        // Bytes that are not an image give DECODE, which is a different error from an image with
        // no code in it.
        answerPicker(4243, new Intent().setData(picture("notes.png", "not a picture".getBytes("UTF-8"))));
        assertEquals("SHARE_BARCODE_ERR:DECODE", awaitMessage("SHARE_BARCODE_", 10000));
        bridge.pickVinPlateImage();
        answerPicker(4244, new Intent().setData(picture("notes.png", "not a picture".getBytes("UTF-8"))));
        assertEquals("VIN_PLATE_ERR:DECODE", awaitMessage("VIN_PLATE_", 10000));
    }

    @Test
    public void blankPictureHasNoShareBarcode() throws Exception {
        bridge.pickShareBarcodeImage();
        answerPicker(4243, new Intent().setData(codePicture("blank.png", null, null, 300, 300)));
        assertEquals("SHARE_BARCODE_ERR:NOT_FOUND", awaitMessage("SHARE_BARCODE_", 10000));
    }

    @Test
    public void pictureThatCannotBeReadIsReported() {
        bridge.pickShareBarcodeImage();
        // A URI to a file that does not exist gives READ.
        answerPicker(4243, new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "missing.png"))));
        assertEquals("SHARE_BARCODE_ERR:READ", awaitMessage("SHARE_BARCODE_", 10000));
    }
}
