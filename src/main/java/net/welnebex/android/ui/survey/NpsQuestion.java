/*
 * Shows a 0 to 10 score section as a slider, with an image of the current score and left and right
 * anchor labels. The slider runs from 0 to 100, and each tenth of it maps to one answer of the
 * first question by position in its answer list. load restores the slider from the stored answer,
 * onProgressChanged updates the image and marks the slider changed, and save turns the position
 * back into an answer id only when that mark is set.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

public class NpsQuestion implements ISurveyUI, SeekBar.OnSeekBarChangeListener {

	private static final int MAX_SLIDER_VALUE= 100;
	private Context context;
	/**
	 * One image per score, indexed 0 to 10 by the computed score.
	 */
	private int[] answerImages= {R.drawable.num_0,
			R.drawable.num_1,
			R.drawable.num_2,
			R.drawable.num_3,
			R.drawable.num_4,
			R.drawable.num_5,
			R.drawable.num_6,
			R.drawable.num_7,
			R.drawable.num_8,
			R.drawable.num_9,
			R.drawable.num_10};
	
	private ImageView npsImgAnswer;
	private SeekBar slider;
	private Section curSection;
	private boolean isSliderChanged = false;

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {
		View npsView;

		this.context = context;
		
		// Unlike the other sections, a new view is inflated on every load, and the slider and
		// image fields then point at the newest one.
		LayoutInflater inflater= LayoutInflater.from(context);
		
		if(section.isLangRTL())
			npsView= inflater.inflate(R.layout.survey_nps_rtl, null);
		else
			npsView= inflater.inflate(R.layout.survey_nps, null);
		
		TextView npsQuestion = (TextView) npsView.findViewById(R.id.npsQuestion);
		TextView leftAnchor = (TextView) npsView.findViewById(R.id.npsLeftAnchor);
		TextView rightAnchor = (TextView) npsView.findViewById(R.id.npsRightAnchor);
		npsImgAnswer = (ImageView) npsView.findViewById(R.id.npsImgAnswer);		
		slider = (SeekBar) npsView.findViewById(R.id.npsSeekBar);
		slider.setOnSeekBarChangeListener(this);
		slider.setMax(MAX_SLIDER_VALUE);
		
		this.curSection = section;
		Question curQuestion= this.curSection.getQuestions().get(0);
		if(curQuestion.getResponse() != null &&
				curQuestion.getResponse().getAnswerIds() != null &&
				curQuestion.getResponse().getAnswerIds().size() > 0)
		{
			long ansID = curQuestion.getResponse().getAnswerIds().get(0);
			for(int i= 0; i<= curQuestion.getAnswers().size(); i++)
			{
				if(ansID == curQuestion.getAnswers().get(i).getId())
				{
					// An answer at index i puts the slider at i*10; for example, index 7 gives 70,
					// which save maps back to score 7.
					slider.setProgress((i *MAX_SLIDER_VALUE)/10);
					break;
				}
					
			}
		}
		
		String display= "";
		if(!Utils.stringIsNullOrEmpty(section.getDisplayTitle()))
			display = Html.fromHtml(section.getDisplayTitle()) + "\n";
		
		display += Html.fromHtml(section.getDisplayQuestionText());
		npsQuestion.setText(display);
		leftAnchor.setText(curSection.getLeftAnchor());
		rightAnchor.setText(curSection.getRightAnchor());	
		
		return npsView;
	}

	@Override
	public boolean save(Section section) throws Exception {
				
		// With no change the stored response is left as it was.
		if(isSliderChanged)
		{
			// Integer division buckets the position, e.g. 57 gives 5 and 100 gives 10.
			int score= (slider.getProgress() * 10) / MAX_SLIDER_VALUE;
			if(score >= 0 && score <= 10)
			{
				// The question's response is replaced by a new Response that holds only this
				// answer id.
				Response res = new Response();
				List<Long> ansIds = new ArrayList<Long>();
				Question curQuestion = section.getQuestions().get(0);
				long ansID = curQuestion.getAnswers().get(score).getId();
				ansIds.add(ansID);
				
				res.setAnswerIds(ansIds);
				
				curQuestion.setResponse(res);
			}
		}

		// Always considered valid.
		return true;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int percent_progress,
			boolean fromUser) {

		// fromUser is not checked, so a setProgress that changes the value, such as load restoring
		// a stored answer, also sets the flag.
		isSliderChanged = true;
		int score= (percent_progress * 10) / MAX_SLIDER_VALUE;
		if(score >= 0 && score <= 10)
			npsImgAnswer.setImageResource(answerImages[score]);
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public String getValidationMessage() {
		return context.getString(R.string.error_section_not_answered);
	}

}
