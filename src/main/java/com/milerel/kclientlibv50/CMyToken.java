package com.milerel.kclientlibv50;

/**
 * Splits a list into its tokens at a separator; tokens are trimmed and empty ones skipped.
 */
public class CMyToken {
    private final String[] tokens;
    private int next;

    public CMyToken(String text, String separator) {
        tokens = text.split(java.util.regex.Pattern.quote(separator));
        skipEmpty();
    }

    private void skipEmpty() {
        while (next < tokens.length && tokens[next].trim().isEmpty()) {
            next++;
        }
    }

    public boolean HasTokens() {
        return next < tokens.length;
    }

    public String GetNextToken() {
        String token = tokens[next++].trim();
        skipEmpty();
        return token;
    }
}
