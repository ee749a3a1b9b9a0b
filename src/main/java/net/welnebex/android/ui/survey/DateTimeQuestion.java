/*
 * Shows a single date question with a DatePicker and stores the chosen date as MM-dd-yyyy text in
 * the first question's response. load parses any earlier answer in that format as GMT and shows
 * it; with no answer, or one that fails to parse, it falls back to 1 January 1970. save reads the
 * picker back and formats it. The view is inflated once, in a right-to-left layout when the
 * section asks for one, and save needs that view, so load must come first.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kankan.wheel.R;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

public class DateTimeQuestion implements ISurveyUI {

    /**
     * This is the format of both the stored answer and the text parsed back on load.
     */
    public static final String DATE_FORMAT = "MM-dd-yyyy";
    public static final String RECEIVED_DATE_FORMAT = "yyyy-MM-dd";
    private static final String TAG = "DateProfile";

    private View view;

    @Override
    public View load(ViewGroup parent, Context context, Survey s, Section sect) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            if(sect.isLangRTL()) {
                view = inflater.inflate(R.layout.date_profile_editor_rtl, parent, false);
            } else {
                view = inflater.inflate(R.layout.date_profile_editor, parent, false);
            }
        }

        String profileTitle = sect.getTitle();
        view.findViewById(R.id.profileTypeIcon).setVisibility(View.GONE);

        TextView question = (TextView) view.findViewById(R.id.profileQuestion);
        DatePicker datePicker = (DatePicker) view
                .findViewById(R.id.datePicker);

        question.setText(profileTitle);

        Date date = null;

        Calendar cal = Calendar.getInstance();
        String selectedAns = sect.getQuestions().get(0).getResponse().getText();
        // Convert to date format if the user has previously
        // entered a response for this question
        if (!Utils.stringIsNullOrEmpty(selectedAns)) {

            Log.i(TAG, "Current profile date value: " + selectedAns);
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
            TimeZone tz = TimeZone.getTimeZone("GMT");
            df.setTimeZone(tz);
            try {
                date = df.parse(selectedAns);
            } catch (ParseException e) {
                date = null;
                Log.e(TAG, e.toString());
            }
        }

        // A null date makes setTime throw, which sends both the no-answer case and the
        // parse-failure case to the catch below.
        try {
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            cal.setTime(date);
            datePicker.updateDate(cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));
        } catch (Exception ex) {
            // DatePicker months are zero-based, so this shows 1 January 1970.
            datePicker.updateDate(1970, Calendar.JANUARY, 1);
        }

        return view;
    }

    @Override
    public boolean save(Section sect) {
        DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        datePicker.clearFocus();

        SimpleDateFormat fmt = new SimpleDateFormat(DATE_FORMAT);
        Calendar cal = Calendar.getInstance();

        // Only year, month and day are set, and the time of day, which the format drops, stays at
        // the current time. The picker's month is zero-based like Calendar's, so index 0 formats
        // as 01.
        cal.set(Calendar.YEAR, datePicker.getYear());
        cal.set(Calendar.MONTH, datePicker.getMonth());
        cal.set(Calendar.DATE, datePicker.getDayOfMonth());

        String ans = fmt.format(cal.getTime());

        sect.getQuestions().get(0).getResponse().setText(ans);

        // The formatted date is never empty, so save returns true whenever the picker can be read.
        boolean isCompleted = true;

        if (sect.isRequired()) {
            if (ans == null || ans.equals("")) {
                isCompleted = false;
            }
        }

        if (isCompleted) {
            Utils.hideSoftKeyboard(datePicker);
        }

        return isCompleted;
    }

    @Override
    public String getValidationMessage() {
        return "Please select a date.";
    }

}
