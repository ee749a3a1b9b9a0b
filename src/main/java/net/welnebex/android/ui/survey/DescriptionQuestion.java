/*
 * Shows a section's question text as HTML in a WebView with no answer to collect, so save always
 * accepts the section.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import kankan.wheel.R;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

public class DescriptionQuestion implements ISurveyUI {

    private View view;

    @Override
    public View load(ViewGroup parent, Context context, Survey s, Section sect) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.survey_description, parent, false);
        }

        WebView instruction = (WebView) view.findViewById(R.id.surveyInstruction);
        String text = sect.getDisplayQuestionText();

        // For right-to-left sections the HTML is wrapped in a right-aligned div.
        if(sect.isLangRTL()) {
            text = String.format("<div style=\"text-align:right\">%s</div>", sect.getDisplayQuestionText());
        }
        instruction.loadDataWithBaseURL("http://null", text, "text/html", "utf-8", null);

        return view;
    }

    @Override
    public boolean save(Section sect) {
        return true;
    }

    /**
     * Returns true, unlike ConstantSumQuestion, whose list scrolls itself.
     */
    public boolean needsScrollingContainer() {
        return true;
    }

    @Override
    public String getValidationMessage() {
        // Empty, since save never fails.
        return "";
    }

}
