package com.milerel.kclientlibv50;

/**
 * Simple delimited-string tokenizer. A token starting with a single quote is joined with
 * the following text up to the next unescaped single quote.
 *
 *
 * Usage:
 * 1) CsvTokenizer t = new CsvTokenizer("some stuff");
 * 2) t.setDelimiter(";");
 *
 *
 * Once defined, use
 *
 * while (t.hasMoreTokens()) {
 *   String aToken = t.nextToken();
 * }
 *
 * to parse the string.
 *
 */
public class CsvTokenizer {
  String remaining;             // contents of string yet to be processed
  String delimiter;             // delimiter
  boolean exhausted;            // true when cannot find a delimiter
  boolean finished;             // true when done parsing
  String openQuote;             // opening quote character (if any)
  String closeQuote;            // closing quote character (if any)

  /**
   * Constructor with preset value
   * @param str  String to search for tokens.
   */
  public CsvTokenizer(String str) {
    remaining = str;
    delimiter = " ";
    exhausted = remaining.indexOf(delimiter, 0) == -1;
    finished = false;
    openQuote = "";
    closeQuote = "";
  }


  /**
   * Find and return next token. If find quoted string, combine into single token.
   * Usage:
   * 1) x1 = t.nextToken();
   * 2) x2 = t.nextToken();
   * 3) ...
   * @return  Next token. If out of tokens, return remaining string (typically "").
   */
  String nextToken() {
    String rval = remaining;

    if (exhausted) {
      finished = true;
      remaining = "";
      return rval;
    }

    int len = remaining.length();
    int pos = remaining.indexOf(delimiter, 0);

    if (pos == -1) {
      exhausted = true;
      return rval;
    }

    rval = CUtil.Left(remaining, pos); // return token preceding delimiter
    // Removes the token plus exactly one character, so the delimiter is treated as one character
    // long.
    remaining = CUtil.Right(remaining, len - (pos + 1)); // remove token and delimiter
    // When no delimiter is left, the rest is returned by the exhausted branch on the next call,
    // which also marks the tokenizer finished.
    if (remaining.indexOf(delimiter, 0) == -1) {
      exhausted = true;
    }

    String s = rval.trim();

    // If token opens a single-quoted string, extend it up to the next unescaped quote
    if (CUtil.Left(s, 1).equals("'") && (!(CUtil.Right(s, 1).equals("'")) || (s.length() == 1))) {
      // Check whether find next quote without escape
      int k = remaining.indexOf('\'');
      // A doubled quote ('') is an escaped quote and is skipped. The first single quote not
      // followed by another closes the string; the token is extended through it. With no closing
      // quote, the token stays as it was.
      while (k >= 0) {
        if (!(CUtil.mid(remaining, k + 1, 1).equals("'"))) {
          // Found next single quote. Combine up to here with current token.
          rval += delimiter + CUtil.Left(remaining, k + 1);
          remaining = CUtil.dropLeft(remaining, k + 1);
          // The delimiter after the closing quote ends this token.
          finished = remaining.length() == 0;
          if (remaining.startsWith(delimiter))
            remaining = CUtil.dropLeft(remaining, delimiter.length());
          exhausted = remaining.indexOf(delimiter, 0) == -1;
          break;
        } else {
          k = remaining.indexOf('\'', k + 2);
        }
      }
    }

    // If quoted string, combine tokens until find closing quote
    if ((!(openQuote.equals("")) && !closeQuote.equals(""))
          && CUtil.Left(s, openQuote.length()).equals(openQuote) && !(CUtil.Right(s, closeQuote.length()).equals(closeQuote)
          && !(s.length() == openQuote.length()))) {
      // Build combined string here
      do {
        // Only applies when both openQuote and closeQuote are non-empty. Further tokens are
        // appended, each with the delimiter, until the combined token ends with closeQuote.
        rval += delimiter + nextToken();
      } while (!CUtil.Right(rval.trim(), closeQuote.length()).equals(closeQuote));
    }

    return rval;
  }


  /**
   * True if more tokens remain to be parsed
   * @return  True if found another token.
   */
  boolean hasMoreTokens() {
    if (finished) {
      return false;
    }

    // Reduces to: not finished, and either a delimiter remains or the last token is still pending.
    return ((remaining.indexOf(delimiter, 0) == -1) && exhausted) ||
            (remaining.indexOf(delimiter, 0) != -1) ||
        exhausted;
  }


  /**
   * Define current delimiter.
   * Usage:
   *   1) t.setDelimiter(someDelimiter);
   *   2) x1 = t.nextToken();
   *   3) x2 = t.nextToken();
   *   4) ...
   * @param sDelim  String with new delimiter
   */
  void setDelimiter(String sDelim) {
    delimiter = sDelim;
    delimiter = sDelim;
    // exhausted is recomputed for the new delimiter, so the delimiter can be changed between
    // tokens.
    if (remaining.length() == 0) {
      exhausted = true;
    } else if (remaining.indexOf(delimiter, 0) == -1) {
      exhausted = true;
    } else {
      exhausted = false;
    }
  }
  
}
