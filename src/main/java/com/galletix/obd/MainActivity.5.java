/*
 * Holds the activity's static helpers for an OBD link, plus the request tables and mutable polling
 * state that other threads read. The parse methods take a raw adapter reply, find the UDS positive
 * response 62 followed by the requested data identifier, and pull a voltage, mileage or range
 * number out of the hex after it, rejecting values outside fixed ranges. Other helpers check that
 * a multi-frame engine reply is complete, fit bitmaps into a size-capped JPEG, screen API paths,
 * build a Korean region label from geocoder addresses, and pick and tune a text-to-speech voice.
 * The parsers keep no state, so they can be called from any thread.
 */
package com.galletix.obd;
import android.graphics.Bitmap;
import android.location.Address;
import android.media.AudioAttributes;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import com.getcapacitor.BridgeActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {

    // UDS ReadDataByIdentifier requests whose replies are decoded as odometer values
    public static final String[] ODOMETER_PID_REQUESTS = {"22B002\r", "22E002\r", "22E003\r", "22A001\r", "22F412\r",
            "22F410\r", "22F401\r"};
    /**
     * Each request ends in a carriage return. F412, F410 and F401 also appear in the odometer
     * table, and B005/B006 are among the identifiers that parseRangeResponse decodes as a range.
     */
    public static final String[] EXTENDED_PID_REQUESTS = {"22F411\r", "22F412\r", "22F40A\r", "22B005\r", "22B006\r",
            "22E001\r", "22A002\r", "22F401\r", "22F410\r", "22F402\r"};
    public static final String[] CORE_PID_REQUESTS = {"22F402\r", "22F410\r", "22F40A\r", "22F401\r", "22C00A\r"};
    /**
     * Three-hex-digit CAN header values, kept as strings in the form used by the request tables.
     */
    public static final String[] EXTRA_ECU_HEADERS = {"7C6", "7B3"};
    public static final String[] BROADCAST_CAN_IDS = {"329", "545", "5A0", "4F0", "4F1", "382", "2B0", "43F", "4A0", "593"};

    public String            idle1PoolKey    = "";
    public String[]          idle3EngPids    = null;
    public long              idle1PoolExpiry = 0L;
    /**
     * A concurrent map, so threads can read and write it without outside locking; it is declared
     * raw, so keys and values are untyped.
     */
    public final ConcurrentHashMap responseCache = new ConcurrentHashMap<>();
    public Thread            idle3ThreadReader   = null;
    /**
     * The volatile fields make a write on one thread visible to readers on others; the plain int,
     * long and boolean fields around them carry no such guarantee.
     */
    public volatile long     idle3LastActiveTime = 0L;
    public volatile boolean  idle3ThreadsRunning = false;
    public volatile boolean  idle3Ready          = false;
    public volatile String   idle3HeaderTarget   = "";
    public volatile String   idle3ServiceTarget  = "";
    public int               idle3EngIdx         = 0;
    public int               idle3BatIdx         = 0;
    public boolean           idle3Done           = false;
    public int               emissionRotationIdx = 0;
    public volatile boolean  idle3Stopped        = false;
    public boolean           emissionPairInProgress = false;
    public long              fcInterceptUntilTime   = 0L;
    public SpeechRecognizer  speechRecognizer       = null;

    public static Double parseFloatResponse(String resp, String prefix) {
        if (resp == null || prefix == null || prefix.length() < 4) return null;
        // The prefix is upper-cased and joined to "62", the ReadDataByIdentifier positive-response
        // byte, so "f40a" matches "62F40A" followed by its data; the prefix is not checked to be
        // hex, so regex characters in it change the pattern.
        Pattern p = Pattern.compile("62" + prefix.toUpperCase() + "([0-9A-F]+)", Pattern.CASE_INSENSITIVE);
        String clean = normalizeCompact(resp);
        Matcher m = p.matcher(clean);
        if (!m.find()) return null;
        String raw = m.group(1);
        if (raw == null || raw.length() < 4) return null;
        raw = raw.toUpperCase().replaceAll("[^0-9A-F]", "");
        if (raw.length() < 4) return null;
        Double best = null;
        // Scan 4-hex windows at each byte offset and keep the candidate closest to 12.0.
        int max = Math.min(12, Math.max(0, raw.length() - 4));
        for (int off = 0; off <= max; off += 2) {
            // Each window is read as two ways to get a candidate. Example: raw "007B…" gives
            // v=123, so direct 12.3, and 100/12.3 gives 8.1; both pass through isValidLowVoltage,
            // and 12.3 wins as it is 0.3 from 12.0.
            int v = Integer.parseInt(raw.substring(off, off + 4), 16);
            if (v >= 35 && v <= 220) {
                double cand = Math.round(v / 10.0 * 10) / 10.0;
                // The test is strict <, so on equal distance the earlier candidate stays.
                if (isValidLowVoltage(cand) && (best == null || Math.abs(cand - 12.0) < Math.abs(best - 12.0))) best = cand;
            }
            // Because v is at least 80, rpm here is 8.0–25.0, and the reciprocal candidate 100/rpm
            // lands between 4.0 and 12.5.
            if (v >= 80 && v <= 250) {
                double rpm = v / 10.0;
                if (rpm >= 4 && rpm <= 25) {
                    double cand = Math.round(100.0 / rpm * 10) / 10.0;
                    if (isValidLowVoltage(cand) && (best == null || Math.abs(cand - 12.0) < Math.abs(best - 12.0))) best = cand;
                }
            }
        }
        return best;
    }

    /**
     * The bounds 3 and 65 are both inclusive.
     */
    public static boolean isPlausibleLoad(double v) { return v >= 3 && v <= 65; }

    public static byte[] extractPayload(byte[] bin, String svcHdr) {
        // svcHdr is the two-byte data identifier as four hex chars, e.g. "B00C"
        if (svcHdr == null || svcHdr.length() != 4) return new byte[0];
        int b1 = Integer.parseInt(svcHdr.substring(0,2), 16);
        int b2 = Integer.parseInt(svcHdr.substring(2,4), 16);
        // The first 62 b1 b2 triple wins. Example: "B00C" with bytes 7E 62 B0 0C 01 02 returns
        // {01, 02}; if the triple ends the array, an empty copy comes back.
        for (int i=0; i+2<bin.length; i++) {
            if ((bin[i]&0xFF)==0x62 && (bin[i+1]&0xFF)==b1 && (bin[i+2]&0xFF)==b2) {
                return Arrays.copyOfRange(bin, i+3, bin.length);
            }
        }
        return new byte[0];
    }

    public static String trimOrDefault(String value, String fallback) {
        // Null, empty and whitespace-only values all give the fallback.
        String trimmed = value != null ? value.trim() : "";
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    public static void writeJpegWithinCap(MainActivity self, Bitmap bitmap, File outputFile) throws IOException {
        Bitmap source = bitmap;
        long pixelCap = 6000000L;

        // The caller's bitmap is recycled the first time any resize replaces it, so it must not be
        // used after this call unless no resize happened. createScaledBitmap may return the same
        // instance when the size is unchanged, hence the identity checks.
        int width = source.getWidth();
        int height = source.getHeight();
        long pixels = (long) width * (long) height;
        if (pixels > pixelCap) {
            // Scaling both sides by the square root keeps the aspect ratio and brings the pixel
            // count to about 6 M. Example: 4000×3000 (12 M) gives factor 0.7071, so 2828×2121.
            float factor = (float) Math.sqrt((double) pixelCap / (double) pixels);
            int nextWidth = Math.max(1, Math.round(width * factor));
            int nextHeight = Math.max(1, Math.round(height * factor));
            Bitmap resized = Bitmap.createScaledBitmap(source, nextWidth, nextHeight, true);
            if (resized != source) {
                source.recycle();
                source = resized;
            }
        }

        // Height is capped separately from pixel count. Example: 1000×8000 first becomes 866×6928,
        // then factor 0.5196 gives 450×3600.
        if (source.getHeight() > 3600) {
            float factor = 3600.0f / (float) source.getHeight();
            int nextWidth = Math.max(1, Math.round(source.getWidth() * factor));
            int nextHeight = Math.max(1, Math.round(source.getHeight() * factor));
            Bitmap resized = Bitmap.createScaledBitmap(source, nextWidth, nextHeight, true);
            if (resized != source) {
                source.recycle();
                source = resized;
            }
        }

        // Lower the JPEG quality first, then shrink the image, until the file fits the size cap.
        int quality = 68;
        // Quality steps 68, 60, 52, 44, 36, then clamps to 30. Only when already at 30 does the
        // image shrink to 82% and restart at 55, falling 47, 39, 31. Ten attempts therefore allow
        // at most one shrink.
        for (int attempt = 0; attempt < 10; attempt++) {
            // Each attempt overwrites the whole file, so the length read next is for this attempt
            // only.
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                source.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.flush();
            }
            long len = outputFile.length();
            // 286720 bytes is 280 KiB; a zero-length file counts as a failed write and keeps the
            // loop going.
            if (len > 0 && len <= 286720L) break;
            if (quality > 30) {
                quality -= 8;
                if (quality < 30) quality = 30;
                continue;
            }
            int nextWidth = Math.max(1, Math.round(source.getWidth() * 0.82f));
            int nextHeight = Math.max(1, Math.round(source.getHeight() * 0.82f));
            // Stops before either side drops under 320 px, leaving the last, still too large, file
            // in place.
            if (nextWidth < 320 || nextHeight < 320) break;
            Bitmap resized = Bitmap.createScaledBitmap(source, nextWidth, nextHeight, true);
            if (resized != source) {
                source.recycle();
                source = resized;
            }
            quality = 55;
        }

        long finalLen = outputFile.length();
        if (finalLen > 286720L) {
            Log.w("ECO_OBD", "writeSessionShotJpeg still large len=" + finalLen + " cap=286720");
        }
        // A scaled copy made here is freed, while an untouched caller bitmap is left for the
        // caller to manage.
        if (source != bitmap) source.recycle();
    }

    public static Integer parseIntegerResponse(String resp, String prefix) {
        if (resp == null || prefix == null || prefix.length() < 4) return null;
        Pattern p = Pattern.compile("62" + prefix.toUpperCase() + "([0-9A-F]+)", Pattern.CASE_INSENSITIVE);
        String clean = normalizeCompact(resp);
        Matcher m = p.matcher(clean);
        if (!m.find()) return null;
        String raw = m.group(1);
        if (raw == null || raw.length() < 2) return null;
        raw = raw.toUpperCase().replaceAll("[^0-9A-F]", "");
        String pu = prefix.toUpperCase();
        Double fd5 = null;
        // These identifiers are the same seven requested in ODOMETER_PID_REQUESTS. Their payloads
        // need at least 6 hex chars and are decoded by parseMileage.
        if ("B002".equals(pu) || "E002".equals(pu) || "E003".equals(pu) || "A001".equals(pu) || "F412".equals(pu)
                || "F410".equals(pu) || "F401".equals(pu)) {
            if (raw == null || raw.length() < 6) return null;
            raw = raw.toUpperCase().replaceAll("[^0-9A-F]", "");
            // E000 with at most 4 more hex chars is rejected outright.
            if (raw.startsWith("E000") && raw.length() <= 8) {
                // short E000 — header only, not a mileage payload
                fd5 = null;
            } else if (raw.startsWith("E000") && raw.length() > 8) {
                // The E000 lead is stripped first. If that result is under 10000 and raw is at
                // most 12 chars, it is dropped with no retry on the full raw. Only a null result
                // falls back to parsing the whole string.
                fd5 = parseMileage(raw.substring(4));
                if (fd5 != null && raw.length() <= 12 && fd5 < 10000) fd5 = null;
                else if (fd5 == null) fd5 = parseMileage(raw);
            } else {
                fd5 = parseMileage(raw);
            }
        } else if (raw.length() >= 6) {
            // Other identifiers read 24 bits in tenths. Example: "01E240" is 123456, giving
            // 12345.6 and a return of 12346. The two checks together keep only v from 10000 to
            // 2000000.
            int v = Integer.parseInt(raw.substring(0, 6), 16);
            double scaled = v / 10.0;
            if (v >= 1000 && v <= 9999999 && isPlausibleRawValue(scaled)) fd5 = scaled;
        } else if (raw.length() >= 4) {
            // Reached only when raw has 4 or 5 hex chars; a 16-bit value tops out at 65535, so the
            // 200000 bound never binds.
            int v = Integer.parseInt(raw.substring(0, 4), 16);
            if (v >= 1000 && v <= 200000) fd5 = (double) v;
        }
        if (fd5 == null) return null;
        // Half values round up before the int cast.
        return (int) Math.round(fd5);
    }

    /**
     * Both bounds are inclusive.
     */
    public static boolean isPlausibleRawValue(double v) { return v >= 1000 && v <= 200000; }

    public static Bitmap normalizeImageSize(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longest = Math.max(width, height);
        // Images under 8 px on the long side come back unchanged.
        if (longest < 8) return bitmap;
        // Shrink large images to 1600 px on the long side, enlarge small ones (at most 1.8x).
        float factor;
        // Examples: 4000×3000 uses factor 0.4 for 1600×1200. 500×300 uses min(1.8, 2.8) for
        // 900×540. 800×600 uses 1.75 for 1400×1050.
        if (longest > 1600) {
            factor = 1600.0f / longest;
        } else if (longest < 900) {
            factor = Math.min(1.8f, 1400.0f / longest);
        } else {
            factor = 1.0f;
        }
        // An unchanged size returns the same instance. The input is never recycled here, so a
        // caller holding both must free the original itself.
        if (factor == 1.0f) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(8, Math.round(width * factor)),
                Math.max(8, Math.round(height * factor)), true);
    }

    public static boolean isAllowedApiPath(String s) {
        if (s == null) return false;
        String path = s.trim();
        // The scheme and ".." checks cover the whole string, query included, while the prefix
        // match below uses only the part before the first '?'.
        if (path.isEmpty() || path.contains("://") || path.contains("..") || !path.startsWith("/api/")) return false;
        String route = path.split("\\?", 2)[0];
        // Health must match exactly: "/api/health?x=1" passes, but "/api/healthz" does not.
        return route.startsWith("/api/v1/ops/") || route.startsWith("/api/v1/vehicle/") || "/api/health".equals(route)
                || route.startsWith("/api/v1/address/");
    }

    public static Integer parseRangeResponse(String resp, String prefix) {
        if (resp == null || prefix == null || prefix.length() < 4) return null;
        Pattern p = Pattern.compile("62" + prefix.toUpperCase() + "([0-9A-F]+)", Pattern.CASE_INSENSITIVE);
        String clean = normalizeCompact(resp);
        Matcher m = p.matcher(clean);
        if (!m.find()) return null;
        String raw = m.group(1);
        if (raw == null || raw.length() < 2) return null;
        raw = raw.toUpperCase().replaceAll("[^0-9A-F]", "");
        String pu = prefix.toUpperCase();
        // B005 and B006 appear in EXTENDED_PID_REQUESTS. For this group the value is searched for
        // rather than read at a fixed offset.
        if ("B003".equals(pu) || "B004".equals(pu) || "B008".equals(pu) || "B005".equals(pu) || "B006".equals(pu)
                || "F4CA".equals(pu) || "FCA0".equals(pu)) {
            // Try the last 4 hex chars first.
            Integer last = null;
            if (raw.length() >= 4) {
                int v = Integer.parseInt(raw.substring(raw.length() - 4), 16);
                // Values 500–999 are taken by the first branch, so the tenths branch only sees
                // 1000–9990. Example: "…03E8" is 1000, giving 100.
                if (v >= 50 && v <= 999) {
                    last = v;
                } else if (v >= 500 && v <= 9990) {
                    int c = Math.round(v / 10f);
                    if (c >= 50 && c <= 999) last = c;
                }
            }
            if (last != null) return last;
            if ("B003".equals(pu)) {
                if (raw.length() >= 12) {
                    String clean2 = raw.toUpperCase().replaceAll("[^0-9A-F]", "");
                    // Headers matching 7CE0xx or 7CE1xx and any repeated 62B003 are removed before
                    // reading hex chars 8–11. Example: 0x139C (5020) / 25.1 gives 200.
                    clean2 = clean2.replaceAll("7CE[01][0-9A-F]{2}", "").replace("62B003", "");
                    if (clean2.length() >= 12) {
                        int val2 = Integer.parseInt(clean2.substring(8, 12), 16);
                        if (val2 >= 1200 && val2 <= 26000) {
                            int cand = Math.round(val2 / 25.1f);
                            if (cand >= 50 && cand <= 999) return cand;
                        }
                    }
                }
            } else {
                Integer best = null;
                if (raw.length() >= 4) {
                    // Unlike the voltage scan, this keeps the largest in-range candidate, not the
                    // one nearest a target.
                    int max = Math.min(12, Math.max(0, raw.length() - 4));
                    for (int off = 0; off <= max; off += 2) {
                        int v = Integer.parseInt(raw.substring(off, off + 4), 16);
                        if (v >= 50 && v <= 999) {
                            if (best == null || v > best) best = v;
                        } else if (v >= 500 && v <= 9990) {
                            int c2 = Math.round(v / 10f);
                            if (c2 >= 50 && c2 <= 999 && (best == null || c2 > best)) best = c2;
                        }
                    }
                }
                if (best != null) return best;
            }
            return null;
        } else {
            if (raw.length() >= 4) {
                // Reads the first two bytes big-endian, then byte-swapped, then the first byte
                // alone. Example: "2C01" is tried as 0x2C01, then 0x012C (300), each through
                // scaleToRange999.
                Integer r = scaleToRange999(Integer.parseInt(raw.substring(0, 4), 16));
                if (r != null) return r;
                String flip = raw.substring(2, 4) + raw.substring(0, 2);
                r = scaleToRange999(Integer.parseInt(flip, 16));
                if (r != null) return r;
            }
            return raw.length() >= 2 ? scaleToRange999(Integer.parseInt(raw.substring(0, 2), 16)) : null;
        }
    }

    /**
     * Both bounds are inclusive, and the range is narrower than the 50–999 accepted inside
     * parseRangeResponse.
     */
    public static boolean isPlausibleRangeInt(int v) { return v >= 20 && v <= 500; }

    /**
     * Builds a short Korean region name ("city district dong") from geocoder results.
     * Falls back to the longest "city district" pair, then to the first city found.
     */
    public static String formatRegionName(List list) {
        String bestCityDistrict = null;
        String firstCity = null;
        // The unchecked cast means a list holding non-Address items throws ClassCastException. An
        // empty list returns null.
        for (Address address : (List<Address>) list) {
            if (address == null) continue;

            // City (\uc2dc)
            String city = null;
            for (String part : new String[]{address.getLocality(), address.getSubAdminArea(), address.getAdminArea()}) {
                city = extractAdminUnit(part, "\uc2dc");
                if (city != null) break;
            }
            if (city == null) {
                String adminArea = address.getAdminArea();
                if (adminArea != null) {
                    // A Hangul name before a fixed admin-area suffix is kept and given the city
                    // suffix, so only that name survives from the longer form.
                    Matcher special = Pattern.compile("([\uac00-\ud7a3]+)\ud2b9\ubcc4\uc2dc").matcher(adminArea);
                    if (special.find()) {
                        city = special.group(1) + "\uc2dc";
                    } else {
                        Matcher metro = Pattern.compile("([\uac00-\ud7a3]+)\uad11\uc5ed\uc2dc").matcher(adminArea);
                        if (metro.find()) city = metro.group(1) + "\uc2dc";
                    }
                }
            }

            // District (\uad6c)
            String district = null;
            for (String part : new String[]{address.getSubLocality(), address.getSubAdminArea(), address.getLocality()}) {
                district = extractAdminUnit(part, "\uad6c");
                if (district != null) break;
            }
            if (district == null) {
                // The loop is skipped when the address has no lines. A null line goes to the regex
                // as an empty string.
                int maxLine = address.getMaxAddressLineIndex();
                for (int line = 0; line <= maxLine; line++) {
                    district = extractAdminUnit(address.getAddressLine(line), "\uad6c");
                    if (district != null) break;
                    Matcher matcher = Pattern.compile("([\uac00-\ud7a3]+\uad6c)\\b")
                            .matcher(address.getAddressLine(line) != null ? address.getAddressLine(line) : "");
                    if (matcher.find()) {
                        district = matcher.group(1);
                        break;
                    }
                }
            }

            // Neighbourhood (\ub3d9 / \uc74d / \uba74 / \ub9ac)
            String dong = null;
            for (String part : new String[]{address.getSubLocality(), address.getThoroughfare(), address.getFeatureName()}) {
                if (part != null && !part.isEmpty()) {
                    // The match is greedy over Hangul, Latin letters and digits, and must end in
                    // one of the four listed suffixes.
                    Matcher matcher = Pattern.compile("([\uac00-\ud7a3A-Za-z0-9]+(?:\ub3d9|\uc74d|\uba74|\ub9ac))\\b")
                            .matcher(part);
                    if (matcher.find()) dong = matcher.group(1);
                }
                if (dong != null) break;
            }
            if (dong == null) {
                int maxLine = address.getMaxAddressLineIndex();
                for (int line = 0; line <= maxLine; line++) {
                    String addressLine = address.getAddressLine(line);
                    if (addressLine != null && !addressLine.isEmpty()) {
                        Matcher matcher = Pattern.compile("([\uac00-\ud7a3A-Za-z0-9]+(?:\ub3d9|\uc74d|\uba74|\ub9ac))\\b")
                                .matcher(addressLine);
                        if (matcher.find()) dong = matcher.group(1);
                    }
                    if (dong != null) break;
                }
            }

            // The first address with both city and neighbourhood returns at once, so later entries
            // are never looked at.
            if (city != null && dong != null) {
                if (district != null && !district.isEmpty()) {
                    return city + " " + district + " " + dong;
                }
                return city + " " + dong;
            }
            if (city != null && district != null) {
                String cityDistrict = city + " " + district;
                // Among the fallbacks the longest "city district" string wins; with equal lengths
                // the earlier one stays.
                if (bestCityDistrict == null || cityDistrict.length() > bestCityDistrict.length()) {
                    bestCityDistrict = cityDistrict;
                }
            }
            if (city != null && firstCity == null) {
                firstCity = city;
            }
        }
        if (bestCityDistrict != null) return bestCityDistrict;
        return firstCity;
    }

    public static boolean isCompleteEngineResponse(String s) {
        if (s == null || s.isEmpty() || isNegativeResponse(s)) return false;
        // A reply counts as complete only with a first frame plus ISO-TP consecutive frames 21 and
        // 22 from CAN id 7E8 or 7E9. Any negative response rejects it before those checks run.
        boolean first = hasFirstFrame(s);
        boolean second = s.contains("7E821") || s.contains("7E921");
        boolean third = s.contains("7E822") || s.contains("7E922");
        return first && second && third;
    }

    public static void applyKoreanFemaleVoice(TextToSpeech speech) {
        if (speech == null) return;
        try {
            int langResult = speech.setLanguage(Locale.KOREAN);
            // The fallback result is not checked; the voice scoring below runs either way.
            if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                speech.setLanguage(Locale.KOREA);
            }
            try {
                // Failures in setting audio attributes are swallowed so that voice choice still
                // runs.
                speech.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            } catch (Exception ignored) {}
            Set<Voice> voices = speech.getVoices();
            Voice best = null;
            int bestScore = -1;
            if (voices != null) {
                // Score Korean voices: prefer natural-sounding, high-quality, female voices.
                for (Voice voice : voices) {
                    if (voice == null || voice.getLocale() == null
                            || !"ko".equalsIgnoreCase(voice.getLocale().getLanguage())) continue;
                    String name = voice.getName() != null ? voice.getName().toLowerCase(Locale.US) : "";
                    int score;
                    // Example: a network-only "neural" voice with very high quality and "female"
                    // in its name scores 90+40+30+20+55 = 235. A plain local voice scores 10-25 =
                    // -15 and is not applied.
                    if (name.contains("neural") || name.contains("wavenet") || name.contains("studio")
                            || name.contains("journey") || name.contains("chirp")) {
                        score = 90;
                    } else {
                        score = 10;
                    }
                    if (voice.isNetworkConnectionRequired()) {
                        score += 40;
                    } else {
                        score -= 25;
                    }
                    try {
                        if (voice.getQuality() >= Voice.QUALITY_HIGH) score += 30;
                        if (voice.getQuality() >= Voice.QUALITY_VERY_HIGH) score += 20;
                    } catch (Exception ignored) {}
                    // "female" and "woman" contain "male" and "man", so the male penalty below
                    // applies only when no female marker is present.
                    boolean female = name.contains("female") || name.contains("woman") || name.contains("#female");
                    if (female) score += 55;
                    if (name.contains("kod") || name.contains("kof") || name.contains("sora") || name.contains("yuna")
                            || name.contains("sunhi") || name.contains("jira")) {
                        score += 40;
                    }
                    if (name.contains("standard-a") || name.contains("wavenet-a") || name.contains("neural2-a")
                            || name.contains("standard-b") || name.contains("wavenet-b") || name.contains("neural2-b")) {
                        score += 35;
                    }
                    if (name.contains("local") || name.contains("compact") || name.contains("desktop")) {
                        score -= 40;
                    }
                    if (!female && (name.contains("male") || name.contains("man") || name.contains("#male")
                            || name.contains("kom"))) {
                        score -= 100;
                    }
                    if (name.contains("standard-c") || name.contains("standard-d") || name.contains("wavenet-c")
                            || name.contains("wavenet-d") || name.contains("neural2-c") || name.contains("neural2-d")) {
                        score -= 40;
                    }
                    // Strict > keeps the first of equal scores, and that depends on the iteration
                    // order of the set returned by getVoices.
                    if (score > bestScore) {
                        best = voice;
                        bestScore = score;
                    }
                }
            }
            // Below a score of 10 the engine's current voice is kept.
            if (best != null && bestScore >= 10) {
                speech.setVoice(best);
                Log.i("ECO_OBD", "TTS soft female voice=" + best.getName() + " score=" + bestScore);
            }
            // Pitch and rate are always set, even when no voice was chosen, and the catch block
            // repeats them after any error.
            speech.setPitch(1.02f);
            speech.setSpeechRate(0.86f);
        } catch (Exception e) {
            Log.w("ECO_OBD", "applyKoreanFemaleVoice", e);
            try {
                speech.setPitch(1.02f);
                speech.setSpeechRate(0.86f);
            } catch (Exception ignored) {}
        }
    }
}
