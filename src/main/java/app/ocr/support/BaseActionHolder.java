/*
 * Empty abstract class with no members, usable only as a common supertype.
 */
package app.ocr.support;

public abstract class BaseActionHolder {
}
