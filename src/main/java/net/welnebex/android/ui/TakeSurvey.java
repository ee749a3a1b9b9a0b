package net.welnebex.android.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Stack;

import junit.framework.Assert;

import kankan.wheel.R;

import net.welnebex.ResourceFinder;
import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;
import net.welnebex.android.service.AudioPlayer;
import net.welnebex.android.service.ILocationParticipant;
import net.welnebex.android.service.LocationReceiver;
import net.welnebex.android.service.NotifySurveyStartedTask;
import net.welnebex.android.service.RhinoJavaScript;
import net.welnebex.android.service.SubmitSurveyAsyncTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.survey.AudioFileUpload;
import net.welnebex.android.ui.survey.ConstantSumQuestion;
import net.welnebex.android.ui.survey.DescriptionQuestion;
import net.welnebex.android.ui.survey.DraggableRankedOrderQuestion;
import net.welnebex.android.ui.survey.Ethnography;
import net.welnebex.android.ui.survey.EthnographyQuestion;
import net.welnebex.android.ui.survey.FileUpload;
import net.welnebex.android.ui.survey.FreeFormQuestion;
import net.welnebex.android.ui.survey.ISurveyUI;
import net.welnebex.android.ui.survey.MatrixQuestion;
import net.welnebex.android.ui.survey.NotSupportedQuestion;
import net.welnebex.android.ui.survey.NpsQuestion;
import net.welnebex.android.ui.survey.RankedOrderQuestion;
import net.welnebex.android.ui.survey.SelectManyQuestion;
import net.welnebex.android.ui.survey.SelectOneQuestion;
import net.welnebex.android.ui.survey.SmileyMultiple;
import net.welnebex.android.ui.survey.VideoFileUpload;
import net.welnebex.android.ui.widgets.LinearLayoutEx;
import net.welnebex.android.ui.widgets.ScrollViewEx;

/**
 * Shows a survey one section at a time. The next action saves and validates the current section
 * and sends a partial submit. Survey logic may pick the next section, and the last section sends
 * the final submit. The back key walks back through the visited sections.
 */
public class TakeSurvey extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void>, ILocationParticipant {
	
	/** Request code for the camera capture intent.*/
	public static final int IMAGE_CAPTURED = 35;
	/** Request code for a picture result handled by the upload editor.*/
	public static final int TAKE_PICTURE = 2;
	/** Request code for a file pick result handled by the upload editor.*/
	public static final int PICK_FILE = 1;
	
	/** Tag for logging purpose.*/
	private static final String TAG = "TakeSurvey";
	/** Action bar instance of Take Survey activity. */
	private ActionBar actionBar;
	/** Current section index of survey. */
	private int currentSectionIndex = 0;
	/** Instance of current editor used in current section. e.g. Instance of
	 * @see net.welnebex.android.ui.survey.SmileyMultiple for UX type.
	 */
	private ISurveyUI currentEditor;
	/** Instance of @see FileUpload for UX type "Upload" Applicable for all
	 * subtypes i.e. Video, Audio, Photo   */
	private FileUpload uploadEditor;
	/** Ethnographic editor question instance of question section type.*/
	private EthnographyQuestion ethnoEditor;
	/** Cache of UI editors. The key is the section type joined with its
	 * subtype (e.g. "U_G") and the value is the matching UI editor instance.*/
	private HashMap<String, ISurveyUI> surveyUIMap = new HashMap<String, ISurveyUI>();
	/** Survey being taken. */
	private Survey survey;
	/** Used to invoke the java script logic evaluation process.*/
	private RhinoJavaScript jsEngine;
	private Location receivedLocation = null;
	private Stack<Integer> questionIndexHistroy = new Stack<Integer>();
	private ImageCacheGeneral imageCache;
	private SubmitSurveyAsyncTask asyncTask;
	private NotifySurveyStartedTask surveyStartedAsyncTask;
	/** Used to play the audio survey.*/
	private AudioPlayer audioPlayerTask;
	/** Used to store the temporary file path for camera capture intent.*/
	private Uri photoURI;
	
	/** OnClick listener for all views in the layout.*/
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		/** OnClick implementation for all views in the layout to track the events.*/
		@Override
		public void onClick(View v) {
			// if OnClick event is for taking photo, invoke Camera intent.
			if((v.getId() == R.id.takePhotoBtn)){
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				final String tempFilePrefix = "Welnebex";
				// A millisecond timestamp gives each capture its own file name on external
				// storage.
				String filename = String.format("%s%d.jpg", tempFilePrefix, Calendar.getInstance().getTime().getTime());
				
				File file = new File(Environment.getExternalStorageDirectory() + File.separator + filename);
				// Kept in a field because onActivityResult reads the photo back from this same
				// URI.
				photoURI = Uri.fromFile(file);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				
				startActivityForResult(cameraIntent, IMAGE_CAPTURED);
			}
			// TODO: See if we can avoid the class cast exception for "answer" view.
			// this is hack to let scroll view know that question is answered.
			// why it is here because for list the view will be scrolled
			// immediately and until view is further scrolled we will not
			// know. So as soon as view is touched on list we know
			// that item is selected so we shall set the flag immediately.
			else if (v.getId() == R.id.answerListView) {
				((MatrixQuestion)currentEditor).setAnswered(true);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// The survey is not carried in the intent. It is looked up by the name in the "survey"
		// extra, and onPause stores it back under that same name.
		String surveyParamName = getIntent().getExtras().getString("survey");
		survey = (Survey)WelneBex.getIntentParameter(surveyParamName);
		// The script engine exists only for surveys with logic. An init failure is only logged.
		if(survey.hasLogic()) {
			jsEngine = new RhinoJavaScript();
			try {
				jsEngine.surveyInit(survey.getLogic());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		setContentView(R.layout.take_survey);
		
		ImageButton infoimage = (ImageButton)findViewById(R.id.infoimage);
		infoimage.setImageResource(R.drawable.logo);
		
		TextView ssdotcom = (TextView)findViewById(R.id.ssdotcom);
		ssdotcom.setText(ResourceFinder.getResourceId(this, net.welnebex.android.ui.smallbiz.R.string.class, "companyName"));
		
		scrollingContainer = (ScrollViewEx)findViewById(R.id.scrollingSurveyUIContainer);
		nonscrollingContainer = (LinearLayoutEx)findViewById(R.id.nonScrollingSurveyUIContainer);
		
		scrollingContainer.setVisibility(View.GONE);
		nonscrollingContainer.setVisibility(View.GONE);

		actionBar = (ActionBar)findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		imageCache = ImageCacheGeneral.getInstance(this);
		
		String url = survey.getLogoURL(); 
		ImageView iv = (ImageView)findViewById(R.id.brandIcon);
		if(Utils.stringIsNullOrEmpty(url) == false){
			imageCache.startDownload(survey.getLogoURL(), iv);
		}
		
		actionBar.addAction(new WelneBexAction(this, R.drawable.next_arrow) {
			@Override
			public void performAction(View view) {
				TakeSurvey takeSurveyActivity = (TakeSurvey)getTag();
				takeSurveyActivity.onNextButton();
			}
		});
		
		showUIForSection(currentSectionIndex, true);
		surveyStartedAsyncTask = new NotifySurveyStartedTask(this);
		surveyStartedAsyncTask.execute(survey);
	}

	/** Attaches the best known location to the current user and
	 * submits the completed survey, unless a submission is already running.*/
	private void save(){
		
		User curUser = WelneBex.UM.getCurrentUser();
		// A first fix from LocationReceiver is preferred. Otherwise the last known location of the
		// best enabled provider is used, falling back to GPS when none matches. The value may
		// still be null when it is attached to the user.
		if(receivedLocation == null){
			// attempting to get the location from last location manager
			LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			crit.setCostAllowed(false);
			try{
				String szBestProv = LocationManager.GPS_PROVIDER; 
				String bestProvider = lm.getBestProvider(crit, true);
				if(bestProvider != null && "".equals(bestProvider) == false){
					szBestProv = bestProvider;
				}
				receivedLocation = lm.getLastKnownLocation(szBestProv);
			}catch(Exception ex){
				// bad idea to catch exception but since we will try
				// to avoid sending location we shall not crash the process.
			}
		}
		
		curUser.setLocation(receivedLocation);
		// A non-null asyncTask means a final submission is already running, so a second tap does
		// not send the survey twice.
		if(asyncTask == null){
			asyncTask = new SubmitSurveyAsyncTask(this, this);
			asyncTask.setIsActive(isActive);
			asyncTask.execute(survey);
		}
	}
	/** Submit partial or current response to server as always. */
	private void submitPartial(){
		SubmitSurveyAsyncTask asyncTaskPartialSubmit = new SubmitSurveyAsyncTask(this, this);
		// Each partial submit is its own task. It is not stored, so it is neither cancelled in
		// onDestroy nor able to finish the activity.
		asyncTaskPartialSubmit.setIsActive(false);
		asyncTaskPartialSubmit.execute(survey, currentSectionIndex);
	}
	/**
	 * Validation runs on the section to show, which may be a randomized copy. The answers are then
	 * copied back into the original section, so the submitted survey holds them.
	 */
	private void onNextButton() {
		Section section = survey.getSections().get(currentSectionIndex);
		try {
			if(currentEditor.save(section.getSectionToShow()) == false){
				Toast.makeText(this, currentEditor.getValidationMessage(), Toast.LENGTH_SHORT).show();
				return;
			}else{
				section.copyResponseFrom(section.getSectionToShow());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		// submit partial.
		if(isLast()){
			// User will select Done button and 
			// we have to upload the content to server
			save();
		} else{			
			submitPartial();

			if(section.hasLogic() == false){
				// only move to next section if it does not have logic.
				questionIndexHistroy.push(currentSectionIndex);
				showUIForSection(currentSectionIndex+1,true);
			}else{
				int nextSectionIndx = -1;
				try {
					int nextSectionId = jsEngine.sectionInit(section.getLogic(), 
															 section.getSectionID(), 
															 survey.toJSONObj().toString(), 
															 survey.getResponse().toString());
					nextSectionIndx = survey.findSectionIndex(nextSectionId);
					// A negative index means the logic named no section in this survey. The survey
					// is then submitted, and showUIForSection(-1) leaves the screen unchanged.
					if(nextSectionIndx < 0){
						// if section is not found then submit the form.
						save();
					}else{						
						// Returning here still runs the finally block below, and that block is
						// what moves the screen to the section the logic chose.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					save();
				}finally{
					// in every case we will come to below statements
					questionIndexHistroy.push(currentSectionIndex);
					showUIForSection(nextSectionIndx,true);
				}
			}
		}	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(asyncTask != null){
			asyncTask.cancelTask();
			asyncTask = null;
		}
		
		if(imageCache != null){
			imageCache.cancelDownloads();
			imageCache = null;
		}
		
		if(surveyStartedAsyncTask != null){
			surveyStartedAsyncTask.cancelTask();
			surveyStartedAsyncTask = null;
		}
		
		LocationReceiver.stopService();
	}
	/** Responsible to show the view corresponding to the section type. First of
	 * all it will lookup the map if it exists the matching UI editor it will hit
	 * cache else it will create an instance of matching UI editor type.
	 * @see ISurveyUI for complete list.
	 * @param sectionIndex : index for the section in @see Survey object instance 
	 * @param execPreProc  : execute preprocessor functionality .*/
	private void showUIForSection(int sectionIndex, boolean execPreProc) {
		ISurveyUI editor = null;
		// An out-of-range index does nothing: the current view, editor and index stay as they
		// were.
		if((sectionIndex >=0) && (sectionIndex < survey.getSections().size())){			
			Section curSection = survey.getSections().get(sectionIndex);
			// The preprocessor runs only for random sections with a non-empty script, and only on
			// forward moves. Going back passes false, so the randomized order the user saw is
			// kept.
			if((curSection.getPreprocessor() != null) && "".equals(curSection.getPreprocessor()) == false && curSection.isRandom() && execPreProc){
				try {
					String preProcResult = jsEngine.execPreprocessor(curSection.getPreprocessor(), survey, curSection);
					Section newSection = new Section();
					newSection.fromJSON(preProcResult, "");
					curSection.setRandomizedSection(newSection);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			Section section = curSection.getSectionToShow();			
			// Arguments are 1-based, e.g. the third of ten sections gives 3 and 10.
			actionBar.setTitle(String.format(getString(R.string.survey_progress_format), sectionIndex+1, survey.getSections().size()));
			
			// The U_G section is forced to landscape. Every other section follows the sensor.
			if(section.getType().equalsIgnoreCase(Section.SECTION_TYPE_UNISELECT) && section.getSubtype().equalsIgnoreCase(Section.SUBTYPE_UNISELECT_SMILEY)){
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}else{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
			
			// The key is the type alone when there is no subtype, e.g. "Q", and type_subtype
			// otherwise, e.g. "U_G".
			String typeSubtypeCode = section.getType() + (section.getSubtype() != null ? "_" + section.getSubtype() : "");
			if(surveyUIMap.containsKey(typeSubtypeCode)){
				// reuse from cache for all section types except file upload
				// since file upload we need index hence option of reusing the same.
				//
				// Note that file upload is named as "Ethnographic" even though we are supporting
				// too many media type.
				editor = surveyUIMap.get(typeSubtypeCode);
			}else{
				if(section.getType().equalsIgnoreCase(Section.SECTION_TYPE_DESCRIPTION)) {
					editor = new DescriptionQuestion();
				}else if(section.getType().equalsIgnoreCase(Section.SECTION_TYPE_UNISELECT)) {
					if(section.getSubtype().equalsIgnoreCase(Section.SUBTYPE_UNISELECT_SMILEY)){
						editor = new SmileyMultiple();
					}else if(section.getSubtype().equalsIgnoreCase(Section.SUBTYPE_UNISELECT_SMILEY_BOOL)){
						editor = new SmileyMultiple();
					}else{
						editor = new SelectOneQuestion();
					}
				}else if(section.getType().equalsIgnoreCase(Section.SECTION_TYPE_MULTISELECT)) {
					editor = new SelectManyQuestion();
				}else if(section.getType().equalsIgnoreCase(Section.SECTION_TYPE_FREE_FORM)){
					editor = new FreeFormQuestion();
				}else if(section.getType().equalsIgnoreCase(Section.SECTION_TYPE_GRID)) {
					editor = new MatrixQuestion();
				}else if(section.getType().equalsIgnoreCase(Section.SECTION_TYPE_RANKED_ORDER)){
					if(section.getSubtype().equalsIgnoreCase(Section.SUBTYPE_DRAGGABLE_RANK)){
						editor = new DraggableRankedOrderQuestion();
					}else{
						editor = new RankedOrderQuestion();
					}
				}else if(section.getType().equalsIgnoreCase(Section.SECTION_TYPE_CONSTANT_SUM)) {
					editor = new ConstantSumQuestion();
				}else if(section.getType().equalsIgnoreCase(Section.SECTION_TYPE_ETHNOGRAPHY)) {
					if(section.getSubtype().equalsIgnoreCase(Section.SUBTYPE_UPLOAD_AUDIO)){
						editor=uploadEditor = new AudioFileUpload(this);
					}else if(section.getSubtype().equalsIgnoreCase(Section.SUBTYPE_UPLOAD_VIDEO)){
						editor=uploadEditor = new VideoFileUpload(this); 
					}else{
						editor=uploadEditor=new Ethnography(this);
					}
				}else if(section.getType().equalsIgnoreCase(Section.SECTION_TYPE_NPS)) {
					editor = new NpsQuestion();
				}else{
					editor = new NotSupportedQuestion();
				}
				
				// Upload editors are never cached, so each upload section gets a fresh instance
				// and uploadEditor always points at the latest one.
				if(section.getType().equalsIgnoreCase(Section.SECTION_TYPE_ETHNOGRAPHY) == false){
					surveyUIMap.put(typeSubtypeCode, editor);
				}
			}
			
			// Scrolling is turned off only for the R_C draggable ranked order editor.
			if(section.getType().equalsIgnoreCase(Section.SECTION_TYPE_RANKED_ORDER) && section.getSubtype().equalsIgnoreCase(Section.SUBTYPE_DRAGGABLE_RANK)){
				scrollingContainer.enableScrolling(false);
			}else{
				scrollingContainer.enableScrolling(true);
			}
			
			// Both containers are cleared first, because a cached editor is loaded again into the
			// same container.
			scrollingContainer.removeAllViews();
			nonscrollingContainer.removeAllViews();
			lastContainedView = editor.load(scrollingContainer, this, survey, section);
			// The editor may already have added its view to the container. A view that already has
			// a parent cannot be added again, so it is added only when missing.
			if(scrollingContainer.indexOfChild(lastContainedView) == -1){
				scrollingContainer.addView(lastContainedView);
			}

			scrollingContainer.setVisibility(View.VISIBLE);
			nonscrollingContainer.setVisibility(View.GONE);
			scrollingContainer.resetNeedSurgery();
			
			Button btnTakePhoto = (Button)lastContainedView.findViewById(R.id.takePhotoBtn);
			if(btnTakePhoto != null){
				btnTakePhoto.setOnClickListener(clickListener);
				// Only the photo question's layout has this button, and the camera's picture goes
				// to that editor.
				ethnoEditor = (EthnographyQuestion)editor;
			}
			
			// The editor and index are updated only after load has succeeded.
			currentEditor = editor;
			currentSectionIndex = sectionIndex;
		}
	}	
	/** Convenience function which will tell if UI is showing current section is
	 * first or no.
	 * @return
	 */
	private boolean isFirst(){
		return currentSectionIndex == 0;
	}
	/** Convenience function which will tell if UI is showing current section is last or no.
	 * @return
	 */
	private boolean isLast(){
		return currentSectionIndex == survey.getSections().size() - 1;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The repeat count check makes a held back key move only one section.
		if((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if(isFirst() == false) {
				int prvSectionIndex = getPrevQuestionIndex(currentSectionIndex);
				// false keeps the preprocessor from reshuffling a section the user has already
				// seen.
				showUIForSection(prvSectionIndex, false);					
				result = true;
			}
		}
		
		// On the first section the key goes to the default handling.
		if(result == false){
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	/** index of question for which user wants to navigate to previous.*/
	public int getPrevQuestionIndex(int curIndex){
		int prevIndex;
		if(questionIndexHistroy.size()>0){
			prevIndex = questionIndexHistroy.pop();
		}else{
			prevIndex = curIndex -1;
		}
		return prevIndex;
	}
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The camera may outlive this activity, so the photo's file is kept for onActivityResult.
		savedInstanceState.putParcelable("photoURI", photoURI);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		photoURI = savedInstanceState.getParcelable("photoURI");
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(asyncTask != null){
			asyncTask.setIsActive(isActive);
		}
		// Location is requested again on every resume, and onLocationUpdate stops it after the
		// first update.
		LocationReceiver.startService(this, this, false);
		// The audio methods below use this player, so they rely on onResume having run.
		audioPlayerTask = AudioPlayer.getPlayer(this);
	}
	public void startAudio(String audioPath){
		// generic audio file descriptor player.
		audioPlayerTask.execute(audioPath);
	}
	public boolean isAudioStarted(){
		return audioPlayerTask.isAudioStarted();
	}
	public void pauseAudio(){
		audioPlayerTask.pause();
	}
	public void resumeAudio(){
		audioPlayerTask.resume();
	}
	public void stopAudio(){
		audioPlayerTask.stop();
	}
	public void setAudioPath(String path){
		audioPlayerTask.setAudioPath(path);
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(asyncTask != null){
			asyncTask.setIsActive(isActive);
		}
		
		String surveyParamName = getIntent().getExtras().getString("survey");
		Assert.assertEquals(false, Utils.stringIsNullOrEmpty(surveyParamName));
		if(Utils.stringIsNullOrEmpty(surveyParamName) == false){
			// While the activity is not finishing, the draft survey is stored back so a recreated
			// activity can find it. When it is finishing, the entry is removed.
			if(isFinishing() == false){
				// user will restore the draft survey object.
				WelneBex.setIntentParameter(surveyParamName, survey);
			}else{
				WelneBex.removeIntentParameter(surveyParamName);
			}
		}

		audioPlayerTask.stop();
	}
	@Override
	public void asyncTaskCompleted(Object sender, Void result, boolean hadError) {
		// upload done.
		if(sender.equals(asyncTask)){
			if(hadError == false){
				setResult(RESULT_OK);
				finish();
			}
			asyncTask = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PICK_FILE:
				// uploadEditor stays null until an upload section has been shown.
				if (resultCode == RESULT_OK && uploadEditor != null) {
					uploadEditor.parseData(data, requestCode);
				}
				break;
				
	        case TAKE_PICTURE:
	        	if (resultCode == RESULT_OK && uploadEditor != null) {
					uploadEditor.parseData(data, requestCode);
				}
	            break;
	            
	        case IMAGE_CAPTURED:
	        	if(resultCode == RESULT_OK){
					getContentResolver().notifyChange(photoURI, null);
					ContentResolver cr = getContentResolver();
					Bitmap bitmap;
					try {
						bitmap = android.provider.MediaStore.Images.Media.getBitmap(cr, photoURI);
						// The photo is scaled to exactly 320x480 whatever its aspect ratio, and
						// the full-size bitmap is freed at once.
						Bitmap out = Bitmap.createScaledBitmap(bitmap, 320, 480, true);
						bitmap.recycle();
						
						// The camera file is deleted after decoding, so the photo survives only as
						// the Base64 string.
						File curFile = new File(photoURI.getPath());
						if(curFile.exists()){
							curFile.delete();
						}

						ImageView iVw = (ImageView)findViewById(R.id.previewImgVw);
						iVw.setImageBitmap(out);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// PNG is lossless, so the quality value of 100 has no effect.
						out.compress(Bitmap.CompressFormat.PNG, 100, baos);
						
						byte[] byteArrayImage = baos.toByteArray();
						String bmpString = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
						ethnoEditor.setBase64Photo(bmpString);
					}catch (Exception e) {
						Toast.makeText(this, R.string.question_ethno_photo_err, Toast.LENGTH_SHORT).show();
						Log.e(TAG, e.toString());
					}
	        	}
		        break;
	        default:
	        	break;
        }
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFirstFixCancelled() {
		// nothing to do here.
	}
	@Override
	public void onLocationUpdate(Location location, boolean firstFix) {
		// Only the first fix is used, because the service is stopped straight after it.
		receivedLocation = location;
		LocationReceiver.stopService();
	}
}
