package app.ocr.support;

/** Lock guarding the OCR (ML Kit) context. */
public final class OcrContextHolder {
    public static final Object LOCK = new Object();
}
