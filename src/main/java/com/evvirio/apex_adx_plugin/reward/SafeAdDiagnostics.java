/*
 * Turns free-form SDK error text into a fixed set of labels, so logs and Flutter events never
 * carry the raw message. message lowercases at most 8192 characters, adds each matching category
 * at most once in the listed order, then appends any HTTP 4xx or 5xx status it finds and joins the
 * labels with "; ". externalCode keeps a value only when the whole string is a short integer.
 */
package com.evvirio.apex_adx_plugin.reward;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SafeAdDiagnostics {
    /**
     * Runs on lowercased text. Example: "HTTP/1.1 503" or "status code: 404" yield group 503 or
     * 404; the lookahead rejects "5030".
     */
    private static final Pattern HTTP_STATUS = Pattern.compile(
            "(?:http(?:/\\d(?:\\.\\d)?)?\\s*(?:status|code)?|status\\s*code)\\s*"
                    + "[:=]?\\s*([45]\\d{2})(?!\\d)"
    );
    /**
     * Used with matches(), so the whole value must be an optional minus and 1 to 8 digits.
     */
    private static final Pattern NUMERIC_CODE = Pattern.compile(
            "-?\\d{1,8}"
    );

    private SafeAdDiagnostics() {
    }

    /**
     * Example: "-1234" is kept, while "ERR_5" and "123456789" become "redacted".
     */
    public static String externalCode(String value) {
        if (value == null || value.isEmpty()) {
            return "none";
        }
        return NUMERIC_CODE.matcher(value).matches() ? value : "redacted";
    }

    public static String message(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "SDK error (no description)";
        }

        // Text past 8192 characters is never scanned, so labels found only there are lost.
        int scanLength = Math.min(raw.length(), 8192);
        String value = raw.substring(0, scanLength).toLowerCase(Locale.ROOT);
        ArrayList<String> categories = new ArrayList<>();
        // Needles match as plain substrings, so one message can hit several categories:
        // "java.net.ConnectException: Connection refused" gives "Connection refused; Network
        // error".
        add(categories, value, "NoClassDefFoundError", "noclassdeffounderror");
        add(categories, value, "ClassNotFoundException", "classnotfoundexception");
        add(categories, value, "NoSuchMethodError", "nosuchmethoderror", "nosuchmethodexception");
        add(categories, value, "SecurityException", "securityexception");
        add(categories, value, "NullPointerException", "nullpointerexception");
        add(categories, value, "IllegalStateException", "illegalstateexception");
        add(categories, value, "No fill", "no fill", "no_fill", "no ad", "无填充", "无广告", "没有广告", "暂无广告");
        add(categories, value, "Timeout", "timeout", "timed out", "time out", "超时");
        add(categories, value, "TLS/certificate error", "ssl", "tls", "handshake", "certificate", "证书");
        add(categories, value, "DNS resolution failed", "unknownhost", "dns", "resolve host", "域名解析");
        add(categories, value, "Connection refused", "connection refused", "拒绝连接");
        add(categories, value, "Network error", "network", "网络", "connection", "connectexception");
        add(categories, value, "Adapter error", "adapter", "适配器");
        // Short needles such as "init" or "ssl" also match inside longer words, such as
        // "definition".
        add(categories, value, "Initialization error", "init", "初始化");
        add(categories, value, "Configuration error", "config", "configuration", "配置", "参数");
        add(categories, value, "Permission denied", "permission", "权限");
        add(categories, value, "Privacy consent required", "privacy", "consent", "gdpr", "隐私");
        add(categories, value, "Rate limited", "frequency", "rate limit", "too frequent", "频控", "频繁");
        add(categories, value, "Not ready", "not ready", "not_ready", "未就绪", "未准备");
        add(categories, value, "Unsupported", "unsupported", "not support", "不支持");
        Matcher matcher = HTTP_STATUS.matcher(value);
        if (matcher.find()) {
            categories.add("HTTP " + matcher.group(1));
        }

        // Text that matches no needle and no status still yields a fixed placeholder rather than
        // any raw content.
        if (categories.isEmpty()) {
            return "SDK error (details redacted)";
        }
        StringBuilder result = new StringBuilder();
        for (String category : categories) {
            if (result.length() > 0) {
                result.append("; ");
            }
            result.append(category);
        }
        return result.toString();
    }

    /**
     * Stops at the first matching needle, so a category is added at most once for each call.
     */
    private static void add(
            List<String> target,
            String value,
            String category,
            String... needles
    ) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                target.add(category);
                return;
            }
        }
    }
}
