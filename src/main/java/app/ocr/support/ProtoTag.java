/*
 * Marker interface with no methods; types declare it only to carry the tag.
 */
package app.ocr.support;

public interface ProtoTag {
}
