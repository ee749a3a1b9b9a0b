/*
 * Lets a survey section take a single file answer held in the first question's response. Either
 * button starts a system chooser through startActivityForResult on the TakeSurvey activity, and
 * parseData takes the returned intent. contentUri is the shared state: load restores it from the
 * stored response, parseData replaces it, and save writes it back. load must run before parseData
 * or getValidationMessage, since the views, curSection and context are set there.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import kankan.wheel.R;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.TakeSurvey;

public class FileUpload implements ISurveyUI, View.OnClickListener {

	/**
	 * Source codes that the two buttons pass to createChooserIntent; the intent it builds is the
	 * same for both.
	 */
	protected final static int CAPTURE = 1;
	protected final static int CHOOSE = 2;
	
	protected TakeSurvey activity;
	protected StringBuilder base64Content;
	/**
	 * Request code for startActivityForResult; the shown code never changes it from PICK_FILE.
	 */
	protected int captureType = TakeSurvey.PICK_FILE;
		
	protected ViewGroup filePreview;
	protected TextView txtFileLoaded;
	/**
	 * The current file answer; null means nothing has been chosen, which save treats as
	 * unanswered.
	 */
	protected Uri contentUri;

	private View view;
	protected TextView instruction;
	protected Button btnBrowse;
	protected Button btnCapture;
	private Context context;
	private Section curSection;

	public FileUpload(TakeSurvey activity) {
		this.activity = activity;
	}

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {
		this.context = context;
		
		// Inflate our activity view (only if we haven't already done so).
		if(view == null)
		{
			LayoutInflater inflater = LayoutInflater.from(activity);
			// The layout direction is fixed by the section seen on the first load, because later
			// loads reuse the same view.
			if(section.isLangRTL())
				view = inflater.inflate(R.layout.survey_file_upload_rtl, null, false);
			else
				view = inflater.inflate(R.layout.survey_file_upload, null, false);
			
			filePreview = (ViewGroup)view.findViewById(R.id.filePreview);
			txtFileLoaded = (TextView)view.findViewById(R.id.txtFileLoaded);
			instruction = (TextView)view.findViewById(R.id.fileUploadQuestion);
			
			btnBrowse = (Button) view.findViewById(R.id.btnBrowse);
			btnCapture = (Button) view.findViewById(R.id.btnCapture);
			
			btnBrowse.setOnClickListener(this);
			btnCapture.setOnClickListener(this);
			
		}

		String display= "";
		if(!Utils.stringIsNullOrEmpty(section.getDisplayTitle()))
			display = Html.fromHtml(section.getDisplayTitle()) + "\n";
		
		display += Html.fromHtml(section.getDisplayQuestionText());
		
		instruction.setText(display);
		
		// Only the first question of the section carries the file answer. A stored non-empty URI
		// string is parsed back and the preview is shown again; a null or empty one leaves
		// contentUri and the preview as they were.
		String answer = section.getQuestions().get(0).getResponse().getContentUri();
		if(answer != null && answer.length() > 0){
			contentUri = Uri.parse(answer);
			filePreview.setVisibility(View.VISIBLE);
		}
		
		curSection = section;
		return view;

	}
	
	@Override
	public boolean save(Section section) throws Exception {
		// Returns false only when nothing was chosen and the section is required; an optional
		// empty section passes without touching the response.
		if(contentUri != null){
			section.getQuestions().get(0).getResponse().setContentUri(contentUri.toString());
		}
		else if(section.isRequired()){
			return false;
		}
		
		return true;
	}

	@Override
	public void onClick(View v) {
		
		Intent intentBrowseFiles = null;
		
		if(v == btnBrowse){
			intentBrowseFiles = createChooserIntent(CHOOSE);
		}
		else if(v == btnCapture){
			intentBrowseFiles = createChooserIntent(CAPTURE);
		}
		
		if(intentBrowseFiles != null){
			Intent chooser = Intent.createChooser(intentBrowseFiles, "Pick file from");
			// captureType doubles as the request code, so the result arrives under the PICK_FILE
			// code whichever button was pressed.
			activity.startActivityForResult(chooser, captureType);
		}		
	}

	public Intent createChooserIntent(int source) {
		
		// Any MIME type is accepted, and CATEGORY_OPENABLE limits the chooser to content that can
		// be opened as a stream.
		Intent intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);
		intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);
		intentBrowseFiles.setType("*/*");
		
		return intentBrowseFiles;

	}
	
	/**
	 * Holds base64 text apart from contentUri; save does not read it.
	 */
	public void setBase64Audio(String base64Audio){
		base64Content = new StringBuilder(base64Audio);
	}
	
	public StringBuilder getBase64Audio(){
		
		return base64Content;
		
	}
	
	/**
	 * For PICK_FILE, the URI comes from the result intent and is written to the current section's
	 * response at once, before save. The data argument must then be non-null. For TAKE_PICTURE, the
	 * URI already held is shown again.
	 */
	public void parseData(Intent data, int captureType) {
			
		if (captureType == TakeSurvey.PICK_FILE) {
			contentUri = data.getData();
			if(contentUri != null && curSection != null){
				curSection.getQuestions().get(0).getResponse().setContentUri(contentUri.toString());
			}
			fileLoaded(contentUri);
		} else if (captureType == TakeSurvey.TAKE_PICTURE) {
			fileLoaded(contentUri);
		}
	}

	public void fileLoaded(Uri fileUri) {
				
		filePreview.setVisibility(View.VISIBLE);

	}

	@Override
	public String getValidationMessage() {
		return context.getString(R.string.error_section_not_answered);
	}

}
