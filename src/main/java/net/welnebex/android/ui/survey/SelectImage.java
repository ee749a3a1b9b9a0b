/*
 * Shows the first question of a section as a list of image answers, each row with a checkbox when
 * several may be picked or a radio button when only one may. ImageAdapter builds and caches one
 * row per answer and keeps the picked answer ids in its answerIds list through its check listener.
 * Rows for answers already in the response start checked, which seeds that list. save checks the
 * list's size against the section's rules, stores the list in the response when it passes, and
 * keeps a message for getValidationMessage; load must run before save.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

public class SelectImage implements ISurveyUI {

	private Context context;
    private Response response;

    private ImageAdapter adapter;

    /**
     * Image addresses handed to answers in turn by row position.
     */
    String[] tempImageUrls = new String[] {
    		"http://www.image-host.example/images/visa.gif",
    		"http://www.image-host.example/images/mastercard.gif",
    		"http://www.image-host.example/images/amex.gif" ,
    		"http://www.image-host.example/images/discover.gif"
    };
    private String validationMsg;
    
    /**
     * Decides between checkboxes and radio buttons in every row, and which count rules save
     * applies.
     */
    private Boolean multiSelect;

    public SelectImage(Boolean multiSelect) {
		super();
		this.multiSelect = multiSelect;
	}

	public View load(ViewGroup parent, Context context, Survey survey,
            Section section) {

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is attached straight to parent, and then parent's first child is taken as the
        // root, which is this layout only when parent starts empty.
        inflater.inflate(R.layout.survey_select_image, parent);

        View rootView = parent.getChildAt(0);

        TextView txtQuestion = (TextView) rootView
                .findViewById(R.id.surveyQuestion);

        
        ListView lstImages = (ListView) rootView.findViewById(R.id.grdImages);
        // Single choice mode is set, but selection is tracked by the buttons inside each row, not
        // by the list.
        lstImages.setChoiceMode(ListView.CHOICE_MODE_SINGLE);


        Question question = section.getQuestions().get(0);
        response = question.getResponse();
        List<Answer> answers = question.getAnswers();
        
        txtQuestion.setText((Utils.stringIsNullOrEmpty(section
						.getDisplayTitle()) ? ""
						: Html.fromHtml(section.getDisplayTitle()) + "\n")
						+ Html.fromHtml(section.getDisplayQuestionText()));

        // A new adapter on each load starts with an empty id list, which is filled again as stored
        // answers are re-checked in getView.
        adapter = new ImageAdapter(context, answers, multiSelect);
        lstImages.setAdapter(adapter);
        
        return rootView;
    }

    public boolean save(Section section) throws Exception {
    	
    	List<Long> answerIds = adapter.answerIds;
    	boolean isValid = true;
    	// Reset first so that a passing save reports no message.
    	validationMsg = "";
    	
    	if (multiSelect == false) {
	    	// A single pick is stored even when empty if the section is optional.
	    	if (section.isRequired() && (answerIds.size() == 0)) {
	    		validationMsg = context.getString(R.string.error_section_not_answered);
	    		isValid = false;
	    	} else {
	    		response.setAnswerIds(answerIds);
	    	}
    	} else {
    		if (section.isRequired()) {
				if (section.isExactMinAnswers()) {
					if (answerIds.size() == section.getMinAnswers()) {
						response.setAnswerIds(answerIds);
					} else {
						validationMsg = String.format("Please select exactly %d answer(s)", section
								.getMinAnswers());
						isValid = false;
					}
				} else {
					// Without exact mode the minimum acts as a ceiling: with a minimum of 3,
					// picking 1 to 3 passes, 0 gives the not-answered message and 4 gives the
					// at-most message.
					if ((answerIds.size() > 0)
							&& (answerIds.size() <= section.getMinAnswers())) {
						response.setAnswerIds(answerIds);
					} else {
						if (answerIds.size() <= 0) {
							validationMsg = context.getString(R.string.error_section_not_answered);
						} else {
							validationMsg = String.format(
									"Please select at most %d answer(s)",
									section.getMinAnswers());
						}
						isValid = false;
					}
				}
			} else {
				// Optional multi-select sections store any count, including none.
				response.setAnswerIds(answerIds);
			}
    	}
    	
    	return isValid;
    }
    
    @Override
	public String getValidationMessage() {
		return validationMsg;
	}
    
    public class ImageAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener{
        //context
        private Context mContext;
        
        private List<Answer> answers;
        /**
         * One view per answer id, kept for the adapter's life; getView returns it instead of
         * recycling convertView, so each row keeps its check state and its image is fetched once.
         */
        private HashMap<Long, View> listItems = new HashMap<Long, View>();
        /**
         * Every row's radio button, so checking one can uncheck the rest.
         */
        private List<RadioButton> radioButtons = new ArrayList<RadioButton>();        

        /**
         * Picked ids in the order they were picked; save reads this list directly.
         */
        private List<Long> answerIds = new ArrayList<Long>();
        
        private boolean multiSelect;
        //layout inflator
        private LayoutInflater inflator;

        public ImageAdapter(Context c, List<Answer> answers, boolean multiSelect) {
            mContext = c;
            this.answers = answers;
            
            inflator  = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.multiSelect = multiSelect;
        }

        //---returns the number of images---
        public int getCount() {
            return answers.size();
        }

        //---returns the answer at a position---
        public Answer getItem(int position) {
            return answers.get(position);
        }

        public long getItemId(int position) {
            return getItem(position).getId();
        }

        //---returns the cached item view for an answer---
        public View getView(int position, View convertView, ViewGroup parent) {

        	Answer answer = getItem(position);

        	// Cycles through the fixed list: with 4 addresses, position 5 gets the second one.
        	answer.setUrl(tempImageUrls[position % tempImageUrls.length]);
        	ViewGroup curItem;
        	
        	if (!listItems.containsKey(answer.getId())) {
        		curItem = (ViewGroup) inflator.inflate(R.layout.survey_select_image_item, null);
        		listItems.put(answer.getId(), curItem);
        		CheckBox chkSelectImage = (CheckBox) curItem.findViewById(R.id.chkSelectImage);
        		// The tag carries the answer id to onCheckedChanged.
        		chkSelectImage.setTag(answer.getId());
        		chkSelectImage.setOnCheckedChangeListener(this);

        		RadioButton rdSelectImage = (RadioButton) curItem.findViewById(R.id.rdSelectImage);
        		rdSelectImage.setTag(answer.getId());
        		rdSelectImage.setOnCheckedChangeListener(this);
        		radioButtons.add(rdSelectImage);
        		
        		boolean alreadyAnswerd = false;
        		if (response.getAnswerIds() != null && response.getAnswerIds().contains(answer.getId())) {
        			alreadyAnswerd = true;
				} 
        		
	        	if (multiSelect == true) {
	        		chkSelectImage.setVisibility(View.VISIBLE);
	        		rdSelectImage.setVisibility(View.GONE);
	        		chkSelectImage.setText(answer.getText());
	        		// Checked after the listener is set, so onCheckedChanged adds the stored id to
	        		// answerIds.
	        		if (alreadyAnswerd == true) {
	        			chkSelectImage.setChecked(true);
					}
				} else {
					chkSelectImage.setVisibility(View.GONE);
	        		rdSelectImage.setVisibility(View.VISIBLE);
	        		rdSelectImage.setText(answer.getText());
	        		if (alreadyAnswerd == true) {
	        			rdSelectImage.setChecked(true);
					}
				}
	        	 
	        	ImageView imgOption = (ImageView) curItem.findViewById(R.id.imgOption);
       			ImageCacheGeneral.getInstance(mContext).startDownload(answer.getUrl(), imgOption);
        	} else {
        		curItem = (ViewGroup) listItems.get(answer.getId());
        	}
        	
            return curItem;
        }

		@Override
		public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
			long answerId = (Long) btn.getTag();
			
			// Checkboxes add or drop their own id, and never add it twice.
			if (CheckBox.class.isInstance(btn)) {
				if (answerIds.contains(answerId)) {
					if(!isChecked) {
						answerIds.remove(answerId);
					}
				} else if (isChecked) {
					answerIds.add(answerId);
				}
			} else if (isChecked) {
				answerIds.clear();
				answerIds.add(answerId);
				for (RadioButton rdBtn : radioButtons) {
					if (!rdBtn.equals(btn)) {
						rdBtn.setChecked(false);
					}
				}
			}
		}
    }
}
