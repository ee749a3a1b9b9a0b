/*
 * Wraps a Rhino interpreter for survey logic. surveyInit creates the shared scope and runs the
 * survey script in it. sectionInit and execPreprocessor each enter a Rhino context, write their
 * JSON inputs into that scope as globals, evaluate one script and exit in finally. Because the
 * globals go into the shared scope, each call overwrites those of the previous one, and a new
 * surveyInit replaces the whole scope.
 */
package net.welnebex.android.service;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.json.JsonParser;

/**
 * Runs survey logic with Rhino. The survey's own script and every later section script or
 * preprocessor run in one scope, so what the survey script defines (functions, variables) can be
 * used by them, and sees the globals each call sets (sectionID, survey, responses, section).
 */
public class RhinoJavaScript {

	private Scriptable scope;

	/**
	 * Runs the survey-level logic script.
	 */
	public void surveyInit(String logic) throws Exception {
		// Rhino contexts belong to the current thread, so every enter is paired with an exit in
		// finally.
		Context cx = enter();
		try {
			// A fresh scope each time, so nothing from an earlier survey's script survives.
			scope = cx.initStandardObjects();
			if (logic != null && logic.length() > 0) {
				cx.evaluateString(scope, logic, "survey", 1, null);
			}
		} finally {
			Context.exit();
		}
	}

	/**
	 * Runs a section's logic with the globals sectionID, survey (the survey JSON) and responses
	 * (the answers so far, as Survey.getResponse gives them). The script's value is the id of the
	 * next section; anything that is not a number gives 0, which names no section.
	 */
	public int sectionInit(String logic, long sectionID, String surveyJson, String responseJson) throws Exception {
		Context cx = enter();
		try {
			Scriptable scope = getScope(cx);
			JsonParser parser = new JsonParser(cx, scope);
			// Passed as Double because JavaScript numbers are doubles.
			scope.put("sectionID", scope, Double.valueOf(sectionID));
			// JsonParser turns the JSON text into native JavaScript objects, so scripts use survey
			// and responses as objects rather than strings.
			scope.put("survey", scope, parser.parseValue(surveyJson));
			scope.put("responses", scope, parser.parseValue(responseJson));
			Object result = cx.evaluateString(scope, logic, "section" + sectionID, 1, null);
			// Example: a result of "12" gives 12, 3.7 gives 3 because the int cast truncates, and
			// "abc" gives NaN, so 0 is returned.
			double nextSectionId = Context.toNumber(result);
			return Double.isNaN(nextSectionId) ? 0 : (int) nextSectionId;
		} finally {
			Context.exit();
		}
	}

	/**
	 * Runs a random section's preprocessor with the globals survey (the survey JSON) and section
	 * (the section JSON with its title). The script's value is the section to show: a JSON string,
	 * or an object that is turned into one.
	 */
	public String execPreprocessor(String preprocessor, Survey survey, Section section) throws Exception {
		Context cx = enter();
		try {
			Scriptable scope = getScope(cx);
			JSONObject sectionJson = section.toJSONObj();
			sectionJson.put("title", section.getTitle());
			JsonParser parser = new JsonParser(cx, scope);
			scope.put("survey", scope, parser.parseValue(survey.toJSONObj().toString()));
			scope.put("section", scope, parser.parseValue(sectionJson.toString()));
			Object result = cx.evaluateString(scope, preprocessor, "preprocessor" + section.getSectionID(), 1, null);
			// A string result is returned as it is; anything else is serialized with
			// JSON.stringify in the same scope.
			if (result instanceof CharSequence) {
				return result.toString();
			}
			return Context.toString(NativeJSON.stringify(cx, scope, result, null, null));
		} finally {
			Context.exit();
		}
	}

	/**
	 * Interpreted mode, as Android cannot load generated classes.
	 */
	private static Context enter() {
		Context cx = Context.enter();
		cx.setOptimizationLevel(-1);
		return cx;
	}

	/**
	 * The survey scope; a plain one when the survey has no script of its own.
	 */
	private Scriptable getScope(Context cx) {
		// Created on demand when a section script or preprocessor runs before surveyInit.
		if (scope == null) {
			scope = cx.initStandardObjects();
		}
		return scope;
	}
}
