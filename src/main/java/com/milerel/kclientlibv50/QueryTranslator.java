package com.milerel.kclientlibv50;

/**
 * Turns a grid's filter, order or query, written in the project's expressions, into SQL through
 * the form's script interpreter.
 */
public class QueryTranslator {
    private final CMyFormDlg dialog;

    public QueryTranslator(CMyFormDlg dialog) {
        this.dialog = dialog;
    }

    /** sqlRef, when given, holds the base statement, which the translation may rewrite. */
    public String translate(String expression, TempVars vars, int first, int second, StringRef sqlRef, boolean quoteNames,
            boolean useNoLock, String tablePrefix, Object scope, int flags, Object arguments, int argumentCount) {
        return dialog.interpreter.evaluate(expression, vars, first, second, sqlRef, quoteNames, useNoLock, tablePrefix, scope,
                flags, arguments, argumentCount);
    }

    /** The same for projects of version 2.4. */
    public String translateLegacy(String expression, Object scope, boolean quoteNames, boolean useNoLock, String tablePrefix, TempVars vars) {
        return translate(expression, vars, 1, 1, null, quoteNames, useNoLock, tablePrefix, scope, 0, null, 0);
    }
}
