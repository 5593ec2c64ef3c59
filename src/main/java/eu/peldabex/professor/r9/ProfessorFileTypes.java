/*
 * Turns arrays of comma-separated file-type tokens, given as extensions or MIME types, into an
 * ordered, duplicate-free set of lowercase MIME types. A null array gives an empty set, and null
 * entries are skipped.
 */
package eu.peldabex.professor.r9;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

final class ProfessorFileTypes {
    static Set<String> normalize(String[] values) {
        Set<String> result = new LinkedHashSet<>();
        if (values == null) return result;
        for (String value : values) {
            if (value == null) continue;
            for (String raw : value.split(",")) {
                String mime = raw.trim().toLowerCase(Locale.ROOT);
                // Known extensions become MIME types: " .JPG " trims and lowercases to ".jpg",
                // which becomes image/jpeg. Any other token passes through unchanged.
                mime = switch (mime) {
                    case ".pdf" -> "application/pdf";
                    case ".txt" -> "text/plain";
                    case ".jpg", ".jpeg" -> "image/jpeg";
                    case ".png" -> "image/png";
                    case ".gif" -> "image/gif";
                    case ".webp" -> "image/webp";
                    case ".mp4" -> "video/mp4";
                    case ".webm" -> "video/webm";
                    default -> mime;
                };
                // Tokens that fail the type/subtype pattern, such as an unmapped ".doc", are
                // dropped.
                if (mime.matches("[a-z]+/[a-z0-9.+*-]+") || mime.equals("*/*")) result.add(mime);
            }
        }
        if (result.contains("*/*")) {
            result.clear();
            result.add("*/*");
        }
        return result;
    }
}
