/*
 * Labels a text with the first category that matches, in a fixed order: email, link, phone, code,
 * long text, and otherwise "other". A null value is treated as an empty string and ends as
 * "other".
 */
package ru.belvaria.share;

import java.util.Locale;

final class TextCategory {
    private TextCategory() {}
    static String classify(String value) {
        String text = value == null ? "" : value.trim();
        if (text.matches("(?i)^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$")) return "email";
        if (text.matches("(?i)^(?:https?://|www\\.)\\S+$")) return "link";
        String digits = text.replaceAll("\\D", "");
        // Digits are counted, but the whole text must use only phone characters. For example, "+7
        // (912) 345-67-89" has 11 digits and nothing else, so it is a phone.
        if (digits.length() >= 7 && digits.length() <= 15 && text.matches("^[+()0-9\\s.-]+$")) return "phone";
        // Code is tested before length, so a matching 600-character snippet is "code", not
        // "long_text".
        if (isCode(text)) return "code";
        if (text.length() >= 500) return "long_text";
        return "other";
    }
    private static boolean isCode(String text) {
        // Texts under eight characters are never code; any single one of the alternatives below is
        // enough.
        if (text.length() < 8) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        return text.startsWith("```") || text.startsWith("#!") || lower.matches("(?s).*<!doctype\\s+html.*|.*<html\\b.*") || text.matches("(?s).*<([A-Za-z][\\w:-]*)\\b[^>]*>.*</\\1>.*") || text.matches("(?is).*\\b(SELECT\\s+.+\\s+FROM|INSERT\\s+INTO|CREATE\\s+TABLE|UPDATE\\s+\\w+\\s+SET|DELETE\\s+FROM)\\b.*") || text.matches("(?s).*(^|\\n)\\s*(?:async\\s+)?def\\s+[A-Za-z_]\\w*\\s*\\([^\\n]*\\)\\s*:.*") || text.matches("(?s).*(^|\\n)\\s*(?:public\\s+)?class\\s+\\w+\\s*[\\{:].*") || text.matches("(?s).*\\bfunction\\s+[A-Za-z_$]\\w*\\s*\\([^)]*\\)\\s*\\{.*") || text.matches("(?s).*(^|\\n)\\s*#\\s*include\\s*[<\"].*") || text.matches("(?s).*\\b(?:public|private|protected|static)\\s+(?:void|int|String|boolean)\\s+\\w+\\s*\\([^)]*\\)\\s*\\{.*");
    }
}
