package com.milerel.kclientlibv50;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the project's script interpreter, which runs the scripts of forms and controls in
 * the project's own script language (no served package runs it). It records each event it is
 * asked to run, so that a run can see which fired, and takes an expression's text as its value.
 */
public class ScriptInterpreter {
    /** "scope controlId code" for a control's event; "form scope event id value" for a form's. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public void runEvent(int scope, int controlId, String code, TempVars vars) {
        events.add(scope + " " + controlId + " " + code);
    }

    /** scope -1 is the project's global event. */
    public void runFormEvent(int scope, int eventId, String value) {
        events.add("form " + scope + " event " + eventId + " " + value);
    }

    public String evaluate(String expression, TempVars vars, int first, int second, StringRef sqlRef, boolean quoteNames,
            boolean useNoLock, String tablePrefix, Object scope, int flags, Object arguments, int argumentCount) {
        return expression;
    }
}
