/*
 * Shows a photo question whose answer is a Base64-encoded image kept in the first question's
 * response text. load shows the instruction and decodes any stored photo into the preview.
 * setBase64Photo lets other code supply a new photo, and save writes base64Photo back to the
 * response once the section is satisfied.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import kankan.wheel.R;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

public class EthnographyQuestion implements ISurveyUI {
    private View view;
    private String base64Photo = null;
    private Context context;

    @Override
    public View load(ViewGroup parent, Context context, Survey s, Section sect) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.survey_ethno, parent, false);
        }

        this.context = context;
        TextView instructions = (TextView) view.findViewById(R.id.surveyQuestion);
        instructions.setText(sect.getQuestions().get(0).getQuestionText());
        // The photo is reloaded from the response on every load, replacing any photo that was set
        // but not yet saved.
        base64Photo = sect.getQuestions().get(0).getResponse().getText();

        if (base64Photo != null) {
            // Base64.decode throws IllegalArgumentException on malformed input, and
            // decodeByteArray returns null for bytes it cannot decode, which leaves the preview
            // blank.
            byte[] byteBmp = Base64.decode(base64Photo, Base64.DEFAULT);
            Bitmap previewBmp = BitmapFactory.decodeByteArray(byteBmp, 0,
                    byteBmp.length);
            ((ImageView) view.findViewById(R.id.previewImgVw)).setImageBitmap(previewBmp);
        }

        return view;
    }

    @Override
    public boolean save(Section sect) {
        boolean isCompleted = false;

        // An optional section is always complete, so its photo, even a null one, is written back.
        if (sect.isRequired()) { // check if answered
            if (base64Photo == null || base64Photo.equals("")) {
                isCompleted = false;
            } else {
                isCompleted = true;
            }
        } else {
            isCompleted = true;
        }

        // save answer
        if (isCompleted) {
            sect.getQuestions().get(0).getResponse().setText(base64Photo);
        }

        return isCompleted;
    }

    public String getBase64Photo() {
        return base64Photo;
    }

    public void setBase64Photo(String base64Photo) {
        this.base64Photo = base64Photo;
    }

    @Override
    public String getValidationMessage() {
        return context.getString(R.string.error_section_not_answered);
    }
}
