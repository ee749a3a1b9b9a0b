/*
 * Builds a JSON submission of the current user's survey responses and either posts it with
 * RestRequest or stores it on external storage for later. With no section index it sends every
 * section plus the user's location to METHOD_NAME; with an index it sends one section to
 * METHOD_NAME_PARTIAL_SUBMIT, and such a partial submission is never stored. Attachments from
 * ethnography sections go into the JSON as placeholders keyed by question ID. After serialization
 * the string is split at each placeholder and streamed into a temp file with the Base64 file
 * content in its place, and that file becomes the payload. A full submission that cannot reach the
 * server is saved under SUBMIT_JSON_DIR, and the survey is moved from the cached survey list into
 * its history.
 */
package net.welnebex.android.service;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import kankan.wheel.R;

import net.welnebex.android.SDCardUtils;
import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;

import nl.siegmann.epublib.util.IOUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Submit a survey for whichever survey are passed in using the RestRequest backend service. 
*/
public class SubmitSurveyAsyncTask extends WelneBexAsyncTask<Object, Integer, Void> 
{
	// params has 2 parts
	// 1: survey object to submit
	// 2: optional.  If present, the section currently being sent back (sent back 1 at a time)

	private static final String TAG = "SubmitSurveyAsyncTask";
	/**
	 * Besides naming the server method, METHOD_NAME is the prefix of the file a stored full
	 * submission is saved as.
	 */
	private static final String METHOD_NAME = "surveyanalytics.welnebex.submit";
	private static final String METHOD_NAME_PARTIAL_SUBMIT = "surveyanalytics.welnebex.submitPartial";
	private static final String TEMP_JSON_DIR = "TEMP_JSON_DIR";
	/**
	 * Each attachment's JSON value is this marker followed by the question ID, so one placeholder
	 * per question can be found again in the serialized text.
	 */
	private static final String PLACEHOLDER_FOR_BASE64ENCODED_TEXT = "net.welnebex.android.service.SubmitSurveyAsyncTask_PLACEHOLDER_FOR_BASE64ENCODED_TEXT";
	/**
	 * Question ID to attachment content URI. It is filled by appendJsonForSection and read while
	 * the file payload is assembled.
	 */
	private HashMap<Long,String> filesToBeBase64Encoded = new HashMap<Long, String>();
	/**
	 * The split loop expects to find placeholders in this order in the remaining text. IDs are
	 * added in the same order their objects go into the JSONArray, which keeps insertion order.
	 */
	private ArrayList<Long> qIdsToBeBase64Encoded = new ArrayList<Long>();
	/**
	 * Set by createFile. It holds the assembled payload only when there are attachments.
	 */
	private File tempJsonFile;

	public SubmitSurveyAsyncTask(Context context, IWelneBexAsyncTaskListener<Void> handler) 
	{
		super(context, handler);
	}	

	@Override
	protected Void doInBackground(Object... params) 
	{
		Log.i(TAG, "doInBackground");

		// params[0] must be the Survey, or this cast throws.
		Survey survey = (Survey)params[0];

		// -1 marks a full submission. Any other value is taken as an index into the survey's
		// sections.
		int curSectionIndex = -1;
		
		if ((params.length >= 2)) {
			// A second parameter that is not an Integer leaves the index at -1, so the whole
			// survey is sent.
			try {curSectionIndex = (Integer)params[1];} catch (Exception e){}
		}

		User user = WelneBex.UM.getCurrentUser();
		JSONObject json = new JSONObject();

		try
		{	
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("WelneBex-Client-Version", appVersion);
			json.put("surveyID", survey.getSurveyID());
			json.put("invitationID", survey.getInvitationID());	
			JSONArray jsonArray = new JSONArray();
			List<Section> sections = survey.getSections();

			Section s;

			if (curSectionIndex == -1)
			{
				// Location is added only to full submissions, and a failure while building it just
				// leaves the field out.
				Location userLocation = user.getLocation();

				if (userLocation != null)
				{
					try
					{
						JSONObject locationJson = new JSONObject();
						locationJson.put("latitude", userLocation.getLatitude());
						locationJson.put("longitude", userLocation.getLongitude());
						json.put("location", locationJson);		
					}
					catch (Exception e){}	
				}

				for(int si = 0; si < sections.size(); si ++)
				{
					// The responses come from the section returned by getSectionToShow, not from
					// the listed section itself.
					s = sections.get(si).getSectionToShow();
					appendJsonForSection(s, jsonArray);
				}
			}
			else
			{
				s = sections.get(curSectionIndex).getSectionToShow();
				appendJsonForSection(s, jsonArray);
			}

			// When nothing was answered the task returns without posting or saving, and no error
			// is set.
			if (jsonArray.length() == 0) return null ;

			json.put("responses", jsonArray );				
		}
		catch (JSONException e)
		{
			e.printStackTrace();					
			return null;
		}

		// Attachment data is still only placeholders in this string.
		String jsonString = json.toString();

		boolean saveToFile = false;
		boolean isPayloadInFile = false;

		// The file path is taken only when at least one attachment was found.
		if(qIdsToBeBase64Encoded.size()>0)
		{
			// Generate unique Id for json file.
			String uuid = UUID.randomUUID().toString();
			// Gives "JsonFile" followed by the UUID with dashes replaced by underscores, e.g.
			// "JsonFile1b2c_...".
			String tempJsonFileName = "JsonFile" +  uuid.replace('-', '_');
			FileOutputStream strmJsonFile = createFile(TEMP_JSON_DIR, tempJsonFileName);
			// Without a file to build the payload in, nothing is sent or saved; createFile has set
			// the error.
			if (strmJsonFile == null) return null;
			for(long qid : qIdsToBeBase64Encoded)
			{
				// Each round writes the text before this question's placeholder, then the encoded
				// file, and keeps the text after it. For "a,P7,b,P9,c" with IDs 7 and 9 the file
				// receives "a," + file7 + ",b," + file9, and ",c" is written after the loop.
				String[] splitStrings = splitJsonStringAtPlaceHolder(jsonString, qid);
				String strBeforePlaceHolder = splitStrings[0];
				jsonString = splitStrings[1];
				appendStringTo(strmJsonFile, strBeforePlaceHolder);
				
				String contentUri = filesToBeBase64Encoded.get(qid);
				appendBase64EncodedFile(strmJsonFile, contentUri);
			}
			
			appendStringTo(strmJsonFile, jsonString);
			try {
				strmJsonFile.close();
			} catch (IOException e) {
			}
			// A file that could not be read or a write that failed leaves the payload incomplete,
			// so it is neither sent nor saved.
			if (hasError()) {
				tempJsonFile.delete();
				return null;
			}
			isPayloadInFile = true;
		}

		if (Utils.isNetworkAvailable())
		{
			RestRequest request = new RestRequest();
			request.setAction(RestAction.POST);
			
			if(isPayloadInFile)
			{
				// With the payload cleared, the request body is read from tempJsonFile.
				request.setPayload(null);
				request.setPayLoadFilePath(tempJsonFile);
			}
			else
			{
				request.setPayload(jsonString);
			}
			
			if (curSectionIndex == -1) 	{ request.setObjectPath(METHOD_NAME); } 
			else 							{ request.setObjectPath(METHOD_NAME_PARTIAL_SUBMIT); }

			
			RestResult result = request.getData(null);
			
			// Only a server or network error on a full submission leads to saving. Success, other
			// errors, and any partial result are checked instead: checkNoErrors sets the error or
			// keeps user record updates, and the temp file is removed.
			if (result.hasServerOrNetError() && (curSectionIndex == -1))
			{saveToFile = true;}
			else
			{
				checkNoErrors(result);
				try{
				tempJsonFile.delete();
				}catch(Exception ex){}
			}
		}
		else if (curSectionIndex == -1)
		{saveToFile = true;}


		if (saveToFile) 
		{
			if(isPayloadInFile)
			{
				try {
					// The stored name is METHOD_NAME plus "_" plus the survey ID, e.g.
					// "surveyanalytics.welnebex.submit_123". The same survey always maps to the
					// same name.
					SDCardUtils.copyFile(tempJsonFile, SDCardUtils.getFile(context, "SUBMIT_JSON_DIR", METHOD_NAME + "_" + survey.getSurveyID()));
					tempJsonFile.delete();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
			{
				SDCardUtils.saveToSdcard(context, jsonString, "SUBMIT_JSON_DIR", METHOD_NAME + "_" + survey.getSurveyID());
			}
			// Move this survey from the stored survey list to the history
			try 
			{
				// The cached GetSurveysTask response holds a "surveys" array and a "history"
				// array.
				String storedResp = SDCardUtils.readAsText(context, "GET_JSON_DIR", GetSurveysTask.GET_SURVEYS_METHOD_NAME);			
				JSONObject responseJson = new JSONObject(storedResp);
				JSONArray surveys = responseJson.getJSONArray("surveys");
				JSONArray surveyHistory = responseJson.getJSONArray("history");

				JSONArray newSurveys = new JSONArray();
				Survey curSurvey;

				for (int i = 0; i < surveys.length(); i++) 
				{
					JSONObject curSurveyJson = (JSONObject)surveys.get(i);

					curSurvey = new Survey();
					curSurvey.fromJSONObj(curSurveyJson, "survey");

					// Every entry with this survey's ID is moved to history, and all others stay
					// in the survey list.
					if (curSurvey.getSurveyID() != survey.getSurveyID())
					{newSurveys.put(curSurveyJson);}
					else 
					{surveyHistory.put(curSurveyJson);}
				}
				
				// The history array was changed in place, so only the rebuilt survey list has to
				// be put back.
				responseJson.put("surveys", newSurveys);

				SDCardUtils.saveToSdcard(context, responseJson.toString(), "GET_JSON_DIR", GetSurveysTask.GET_SURVEYS_METHOD_NAME);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();			
				setErrorMessage(context.getString(R.string.unable_to_store_response_locally));		
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();			
				setErrorMessage(context.getString(R.string.unable_to_store_response_locally));		
			}
		}		
		return null;
	}

	/**
	 * The placeholder must occur in jsonString, and only its first occurrence is used. For
	 * example, "x" + marker + "7" + "y" with key 7 splits into "x" and "y".
	 */
	private String[] splitJsonStringAtPlaceHolder(String jsonString, Long key) {
		
		String placeHolder = PLACEHOLDER_FOR_BASE64ENCODED_TEXT + key;
		String[] splitedResult = new String[2];
		int part1End = jsonString.indexOf(placeHolder);
		int part2Start = part1End + placeHolder.length();
		splitedResult[0] = jsonString.substring(0, part1End);
		splitedResult[1] = jsonString.substring(part2Start);
		return splitedResult;
	}

	private void appendBase64EncodedFile(FileOutputStream strmJsonFile, String contentUri)
	{		
		ContentResolver cr = context.getContentResolver();
		InputStream fileStream = null;

		try
		{
			Uri uriFile = Uri.parse(contentUri);
			fileStream = cr.openInputStream(uriFile);
			// 9999 is 3 × 3333, so a full buffer encodes to exactly 13332 characters with no "="
			// padding. Consecutive chunks therefore join into one valid Base64 string.
			byte[] fileBytes = new byte[9999];

			// Chunks are encoded separately, so line breaks added by the encoder are stripped
			// and only full buffers (a multiple of 3 bytes) are encoded before the last chunk
			int filled = 0;
			int count;
			// A single read may return fewer bytes than asked for, so reads keep filling the same
			// buffer until it is full or the stream ends.
			while ((count = fileStream.read(fileBytes, filled, fileBytes.length - filled)) != -1){
				filled += count;
				if (filled == fileBytes.length) {
					String encodedFileContent = Base64.encodeToString(fileBytes, 0, filled, Base64.DEFAULT).replace("\n", "");
					appendStringTo(strmJsonFile, encodedFileContent);
					filled = 0;
				}
			}
			// Only this final partial chunk may end with padding.
			if (filled > 0) {
				appendStringTo(strmJsonFile, Base64.encodeToString(fileBytes, 0, filled, Base64.DEFAULT).replace("\n", ""));
			}

			fileStream.close();
		}
		catch (FileNotFoundException fe)
		{
			fe.printStackTrace();
			// Setting the error makes doInBackground delete the incomplete payload file and return
			// without sending.
			setErrorMessage("Unable to read the attached file");
		}
		catch (IOException e)
		{
			e.printStackTrace();			
			setErrorMessage("Unable to read the attached file");
		}
		catch(OutOfMemoryError e){
			Log.e(TAG, e.getMessage());
			setErrorMessage("Unable to read the attached file");
		}
		finally
		{
			try {if (fileStream != null) fileStream.close();} catch (IOException e) {}
		}
	}
	
	/**
	 * Sets tempJsonFile as a side effect. The file is always placed in getExternalDir, and any
	 * existing file is truncated. Returns null, with the error message set, when storage is not
	 * writable or the file cannot be opened.
	 */
	public FileOutputStream createFile(final String dirName, final String fileName) 
	{
		File tempJsonDir = getExternalDir(this.context);
		FileOutputStream fos = null;
		if (tempJsonDir == null) 
		{
			// This runs off the main thread, so the message is shown by onPostExecute.
			setErrorMessage("Sd card may not be mounted in device");
		} 
		else 
		{
			try {
				String path = tempJsonDir + File.separator + fileName;
				// Any earlier file at this path is replaced because the stream is opened without
				// append.
				tempJsonFile = new File(path);
				fos = new FileOutputStream(tempJsonFile,false);
			} catch (FileNotFoundException e) {
				setErrorMessage(context.getString(R.string.unable_to_store_response_locally));
			}
		}
		return fos;
	}
	
	/**
	 * Returns TEMP_JSON_DIR under the app's external files directory and creates it if absent. It
	 * returns null when storage is not MEDIA_MOUNTED (read-only included) or when the app has no
	 * external files directory.
	 */
	public static File getExternalDir(final Context cntx) 
	{
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		File tempJsonDir =null ;
		String state = Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) 
		{
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		}
		else if (android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		{
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else 
		{
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		if (mExternalStorageAvailable && mExternalStorageWriteable) 
		{
			
			File rootDir = cntx.getExternalFilesDir(null);

			if (rootDir != null) 
			{
				tempJsonDir = new File(rootDir.getAbsolutePath()+ File.separator + TEMP_JSON_DIR);
				if (!tempJsonDir.exists()) tempJsonDir.mkdir();
			}
		}
		return tempJsonDir;
	}
	
	/**
	 * Writes UTF-8 bytes. Returns false on failure, with the error message set, and leaves the
	 * stream open.
	 */
	public boolean appendStringTo(FileOutputStream strm, String appendString)
	{
		try
		{
			// Bytes go straight to the stream, so the order of calls here is the order in the
			// payload.
			strm.write(appendString.getBytes("UTF-8"));
			return true;		
		}
		catch (UnsupportedEncodingException e) {}
		catch (IOException e) {}
		setErrorMessage(context.getString(R.string.unable_to_store_response_locally));
		return false;		
	}

	private void appendJsonForSection(Section s, JSONArray jsonArray) throws JSONException
	{
		JSONObject inner;

		for (int qi = 0; qi < s.getQuestions().size(); qi++)
		{
			Question q = s.getQuestions().get(qi);  

			Response response = q.getResponse();

			// Free-form and date/time sections send the text tagged with the question's first
			// answer ID. Empty text is skipped, and each of these questions needs at least one
			// answer.
			if ((s.getType().equalsIgnoreCase(Section.SECTION_TYPE_FREE_FORM)) || (s.getType().equalsIgnoreCase(Section.SECTION_TYPE_DATETIME))) // text response
			{
				if (!Utils.stringIsNullOrEmpty(response.getText()))
				{
					inner = new JSONObject();
					inner.put("questionID", q.getQuestionId());
					inner.put("topcStarterVw", response.getText());
					inner.put("text", response.getText());
					inner.put("answerID", q.getAnswers().get(0).getId());
					jsonArray.put(inner);
				}
			}
			else if (s.getType().equalsIgnoreCase(Section.SECTION_TYPE_ETHNOGRAPHY))
			{
				// Only questions with a non-empty content URI produce an entry and a file to
				// encode.
				if (!(response.getContentUri() == null || response.getContentUri().length() == 0) )
				{
					try
					{
						inner = new JSONObject();
						inner.put("questionID", q.getQuestionId());						
						// The marker stands in for the file data until the serialized JSON is
						// streamed to the temp file.
						inner.put("binaryData", PLACEHOLDER_FOR_BASE64ENCODED_TEXT+q.getQuestionId());						
						this.filesToBeBase64Encoded.put(q.getQuestionId(), response.getContentUri());
						this.qIdsToBeBase64Encoded.add(Long.valueOf(q.getQuestionId()));
						jsonArray.put(inner);
					}
					catch(Exception e)
					{
						Log.e(TAG,e.getMessage());
					}
				}
			}
			else
			{
				if ((s.getType().equalsIgnoreCase(Section.SECTION_TYPE_RANKED_ORDER)) || (s.getType().equalsIgnoreCase(Section.SECTION_TYPE_CONSTANT_SUM))) // ranked questions
				{					
					// Ranked and constant-sum sections send one object per answer ID, with the
					// rank at the same index, so the ranks list must be at least as long as the
					// answer IDs.
					for (int ai = 0; ai < response.getAnswerIds().size(); ai++)
					{
						inner = new JSONObject();
						inner.put("answerID", response.getAnswerIds().get(ai)); 
						inner.put("rank", response.getRanks().get(ai)); 						
						inner.put("questionID", q.getQuestionId());
						jsonArray.put(inner);
					}
				}
				else 
				{
					// Other section types send one object per selected answer. A null answer list
					// adds nothing.
					if (response.getAnswerIds() != null)
					{
						for (int ai = 0; ai < response.getAnswerIds().size(); ai++)
						{
							inner = new JSONObject();
							inner.put("answerID", response.getAnswerIds().get(ai)); 
							inner.put("questionID", q.getQuestionId());
							jsonArray.put(inner);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the whole content into memory and encodes it in one piece. Failures are only logged,
	 * so the builder comes back empty when nothing could be read.
	 */
	protected StringBuilder getContent(String contentUri) 
	{
		ContentResolver cr = context.getContentResolver();

		StringBuilder encodedContent = new StringBuilder();

		try
		{
			Uri uriFile = Uri.parse(contentUri);
			InputStream fileStream = cr.openInputStream(uriFile);
			byte[] fileBytes = IOUtil.toByteArray(fileStream);
			fileStream.close();
			encodedContent.append(Base64.encodeToString(fileBytes, Base64.DEFAULT));
		}
		catch (FileNotFoundException fe)
		{
			fe.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();			
		}
		catch(OutOfMemoryError e){
			Log.e(TAG, e.getMessage());
		}
		return encodedContent;
	}

	@Override
	protected void handleSuccess(Void v) {
		Log.i(TAG, TAG + ".handleSuccess");
	}

	@Override
	protected void handleError(Void v) {	}

	@Override
	protected int getProgressMessageId() { return R.string.progress_submitting_survey; }

	/**
	 * Deletes every file in TEMP_JSON_DIR on a new thread and returns at once. A file that fails
	 * to delete is skipped.
	 */
	public static void cleanTempFiles(final Context cntx)
	{
		Thread th = new Thread(new Runnable() 
		{
			
			public void run() 
			{
				File dir = getExternalDir(cntx);

				if (dir != null) 
				{
					for (File file : dir.listFiles()) 
					{
						try {file.delete();}catch(Exception ex){}
					}	
				}
			}
		});

		th.start();
	}
}
