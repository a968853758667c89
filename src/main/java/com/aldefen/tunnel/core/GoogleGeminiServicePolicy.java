package com.aldefen.tunnel.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Google traffic (Gemini, Play) leaves the tunnel through one dedicated egress whose country
 * Google must see, whatever exit the user chose. Google's Terms page (requested with hl=en)
 * names the country version it serves, e.g. "Country version: United States".
 */
final class GoogleGeminiServicePolicy {
    private static final String DEDICATED_GOOGLE_EGRESS_COUNTRY = "United States";
    // The label, then any tags between it and the first text, which is the country name.
    private static final Pattern COUNTRY_VERSION = Pattern.compile(
            "country\\s+version\\s*:\\s*(?:<[^>]*>\\s*)*([^<]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern NUMERIC_ENTITY =
            Pattern.compile("&#(?:[xX]([0-9a-fA-F]{1,5})|([0-9]{1,6}));");
    private static final Pattern COUNTRY_NAME = Pattern.compile("\\p{L}[\\p{L}\\p{M} .,'’()&-]{0,59}");

    private GoogleGeminiServicePolicy() {}

    /** The country version, as the Terms page names it in English. */
    static String dedicatedGoogleEgressExpectation() {
        return DEDICATED_GOOGLE_EGRESS_COUNTRY;
    }

    static boolean isDedicatedGoogleEgressCountry(String country) {
        return country != null && DEDICATED_GOOGLE_EGRESS_COUNTRY.equalsIgnoreCase(
                country.trim().replaceAll("\\s+", " "));
    }

    /** The country name the Terms page states, or "" when none can be read. */
    static String parseGoogleCountryVersion(String termsBody) {
        if (termsBody == null) return "";
        Matcher m = COUNTRY_VERSION.matcher(decode(termsBody));
        if (!m.find()) return "";
        String name = m.group(1).replaceAll("\\s+", " ").trim();
        return COUNTRY_NAME.matcher(name).matches() ? name : "";
    }

    private static String decode(String html) {
        Matcher m = NUMERIC_ENTITY.matcher(html);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            int code = m.group(1) != null
                    ? Integer.parseInt(m.group(1), 16) : Integer.parseInt(m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(new String(Character.toChars(code))));
        }
        m.appendTail(out);
        return out.toString().replace("&nbsp;", " ").replace('\u00a0', ' ')
                .replace("&amp;", "&").replace("&apos;", "'").replace("&rsquo;", "’");
    }
}
