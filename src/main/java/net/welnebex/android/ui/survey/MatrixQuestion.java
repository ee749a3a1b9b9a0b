/*
 * Shows every question of a section as a row with a slider, where each slider position is one of
 * that question's answers. MatrixAdapter keeps one selected answer index per row, seeded from
 * stored responses and updated by touch, and save reads those indexes back into the responses.
 * Touching a slider also records the question id in questionsAnswered, which is what save checks
 * for a required section. The adapter lives only in the list view, so save depends on load having
 * set it.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

public class MatrixQuestion implements ISurveyUI {

	@SuppressWarnings("unused")
	private boolean answered = false;
	private View view;
	private Context context;
	/**
	 * Keys are ids of questions whose slider was touched; the map lives as long as this object,
	 * across loads, and entries are never removed.
	 */
	private HashMap<Long, Integer> questionsAnswered;
	
	public MatrixQuestion(){
		this.questionsAnswered= new HashMap<Long, Integer>();
	}

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {
		
		this.context = context;
		
		// Inflate our activity view
		if(view== null)
			view = LayoutInflater.from(context).inflate(R.layout.survey_matrix, parent, false);
		
		ListView listView = (ListView)view.findViewById(R.id.answerListView);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		Question []questionsArray = new Question[section.getQuestions().size()];
		section.getQuestions().toArray(questionsArray);
		
		// A new adapter is built on every load, so the selected indexes are re-read from the
		// responses each time.
		MatrixAdapter adapter = new MatrixAdapter(context, section, questionsArray);
		
		listView.setAdapter(adapter);
				
		return view; 
	}

	@Override
	public boolean save(Section section) {
				
        ListView lv = (ListView)view.findViewById(R.id.answerListView);
        MatrixAdapter adapter = (MatrixAdapter)lv.getAdapter();
        List<Question> questions = section.getQuestions();
        
        // Only touched sliders count here: an answer loaded from an earlier response adds no
        // entry, so a required section needs every slider touched during this object's life.
        if(section.isRequired()){
        	for(Question q : questions){
				if(!questionsAnswered.containsKey(new Long(q.getQuestionId()))){
					return false;
				}
			}
        }
		
		for (int i = 0; i < questions.size(); i++) {
			
			Question q = questions.get(i);
			// Each response is cleared first; a row with no selected index (-1) stays empty, even
			// though its slider is drawn at 0.
			q.getResponse().clear();
			
			Answer a = adapter.getSelectedAnswerForQuestionAt(i);
			
			if(a != null)
			{
				// Only the single chosen answer id is stored per question.
				List<Long> answerIds = new ArrayList<Long>();
				answerIds.add(a.getId());
				q.getResponse().setAnswerIds(answerIds);
			}
		}
			
		return true;
	}

	public boolean needsScrollingContainer() {
		return false;
	}
		
	/*
	 *  Custom ArrayAdapter
	 */
	private class MatrixAdapter extends ArrayAdapter<Question> implements SeekBar.OnSeekBarChangeListener
	{
		
		private LayoutInflater inflater;
		/**
		 * Selected answer index per row, with -1 meaning none yet; it is indexed by list position,
		 * matching the order of section.getQuestions().
		 */
		private int[] answers;
		private Section section;
		private Toast toast;
		
		protected MatrixAdapter(Context context, Section section, Question[] questions) {
			super(context, R.id.surveyQuestion, questions);
			inflater= LayoutInflater.from(context);
			answers = new int[questions.length];
			for(int index = 0; index < answers.length; index++)
				answers[index] = -1;
			
			this.section = section;
			
			loadCurrentAnswers();
		}
		
		private Answer getSelectedAnswerForQuestionAt(int position)
		{
			Answer result = null;
			
			if(answers[position] != -1)
			{
				// The stored index is a position in the question's answer list, so index 2 returns
				// its third answer.
				result = getItem(position).getAnswers().get(answers[position]);
			}
			
			return result;
		}
		
		/**
		 * Turns each question's first stored answer id back into an index by a linear search of
		 * its answers; an id with no match leaves -1.
		 */
		private void loadCurrentAnswers(){
			
			for(int i = 0; i < getCount(); i++){
				
				Question q = getItem(i);
				List<Long> ids = q.getResponse().getAnswerIds();
				
				if(ids != null && ids.size() > 0){
					
					Long id = ids.get(0);
					
					for(int c = 0; c < q.getAnswers().size(); c++){
						Answer ans = q.getAnswers().get(c);
						if(id == ans.getId()){
							answers[i] = c;
							break;
						}
					}
				}
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			Question q = getItem(position);
			
			if(convertView == null)
			{
				
				if(section.isLangRTL()){
					convertView = inflater.inflate(R.layout.matrix_item_rtl, null);
				}else{
					convertView = inflater.inflate(R.layout.matrix_item, null);
				}
				
				holder = new ViewHolder();
				holder.textLeft = (TextView)convertView.findViewById(R.id.leftText);
				holder.textRight = (TextView)convertView.findViewById(R.id.rightText);
				holder.surveyQuestion = (TextView)convertView.findViewById(R.id.surveyQuestion);
				
				holder.seekBar = (SeekBar)convertView.findViewById(R.id.seekBar);
				holder.seekBar.setOnSeekBarChangeListener(this);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Progress maps straight to the answer index. For example, 5 answers give a max of 4.
			// A recycled row takes the max of the question it now shows.
			holder.seekBar.setMax(q.getAnswers().size() - 1);
						
			holder.surveyQuestion.setText(q.getDisplayQuestionText());
			holder.textLeft.setText(q.getAnswers().get(0).getDisplayText());
			holder.textRight.setText(q.getAnswers().get(q.getAnswers().size() - 1).getDisplayText());
			
			// The position tag is how the shared listener finds which row moved; it is reset
			// whenever a recycled row is rebound.
			holder.seekBar.setTag(new Integer(position));
			
			if(answers[position] != -1)
			{
				holder.seekBar.setProgress(answers[position]);
			}
			else
			{
				holder.seekBar.setProgress(0);
			}
			
			return convertView;
		}
		
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromTouch) {				
			// Sliders without a position tag are ignored.
			if(seekBar != null && seekBar.getTag() == null)
			{
				return;
			}
			
			int position = ((Integer)seekBar.getTag()).intValue();
			
			// Only touches change the selected index, so the setProgress calls made while binding
			// rows do not overwrite answers.
			if(fromTouch)
			{
				answers[position] = progress;
				
				Question q = getItem(position);
					
				if(toast == null)
				{
					toast = Toast.makeText(seekBar.getContext(), "", Toast.LENGTH_SHORT);
				}
				
				// The single toast is cancelled before each show, so quick moves display only the
				// latest answer label.
				toast.cancel();
				toast.setText(q.getAnswers().get(progress).getDisplayText());
				toast.show();
			}
		}

		/**
		 * Touching marks the question answered for save's required check, storing the row position
		 * under its id.
		 */
		public void onStartTrackingTouch(SeekBar seekBar) {
			int position = ((Integer)seekBar.getTag()).intValue();
			Question q = getItem(position);
			Long qId = new Long(q.getQuestionId());
			questionsAnswered.put(qId, position);
			setAnswered(true);
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			
			
		}
		
		private class ViewHolder
		{
			TextView surveyQuestion;
			TextView textLeft;
			TextView textRight;
			SeekBar seekBar;
		}
	}
	
	public void setAnswered(boolean val){
		this.answered = val;
	}

	@Override
	public String getValidationMessage() {
		return context.getString(R.string.error_section_not_answered);
	}
}
