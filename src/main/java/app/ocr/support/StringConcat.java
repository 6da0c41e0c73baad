package app.ocr.support;

public final class StringConcat {
    /** Joins the parts in order, e.g. concat("ATSH", "7E0", "\r") gives "ATSH7E0\r". */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) sb.append(p);
        return sb.toString();
    }

    /** A builder already holding a, b and c, for callers that append more. */
    public static StringBuilder builderOf(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    /** Appends a and b to sb and returns the whole text. */
    public static String appendAndBuild(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }
}
