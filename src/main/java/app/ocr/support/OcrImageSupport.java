package app.ocr.support;

/** Image format of a bitmap OCR input (ML Kit's InputImage.IMAGE_FORMAT_BITMAP). */
public final class OcrImageSupport {
    public static int imageFormat = -1;
}
