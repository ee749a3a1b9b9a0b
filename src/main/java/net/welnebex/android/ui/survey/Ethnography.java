package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.Calendar;

import kankan.wheel.R;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.TakeSurvey;

/**
 * Photo variant of FileUpload. captureType is PICK_FILE after a Browse press and TAKE_PICTURE
 * after a Capture press.
 */
public class Ethnography extends FileUpload {

    private View preview;
    private ImageView ethnoPreview;
    /** The file the camera is asked to write; it becomes the answer once the camera returns OK. */
    private Uri captureUri;

    public Ethnography(TakeSurvey activity) {
        super(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflate preview UI
        preview = inflater.inflate(R.layout.survey_ethnography_preview,
                filePreview, false);

        ethnoPreview = (ImageView) preview.findViewById(R.id.ethnoPreview);
    }

    @Override
    public View load(ViewGroup parent, Context context, Survey s, Section sect) {
        View v = super.load(parent, context, s, sect);

        filePreview.removeAllViews();
        filePreview.addView(preview);

        btnBrowse.setText("Choose picture");
        btnCapture.setText("Capture picture");
        btnCapture.setVisibility(View.VISIBLE);
        txtFileLoaded.setText("Audio file loaded");

        // A previously chosen photo is shown again, decoded at a bounded size.
        if(contentUri != null )
            ethnoPreview.setImageBitmap(Utils.decodeFile(activity, contentUri,400,400));

        return v;
    }

    @Override
    public Intent createChooserIntent(int source) {

        // Let's see if we are capturing or choosing an ethnography photo
        Intent intent;
        // CHOOSE opens the image picker. Any other value launches the camera with an output file.
        if(source == CHOOSE) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
        } else {
            intent = new Intent("android.media.action.IMAGE_CAPTURE");
            // The file name carries the current time in milliseconds, as in
            // "Welnebex<millis>.jpg", so each capture gets a new file.
            String fileName = String.format("Welnebex%d.jpg", Calendar.getInstance().getTime().getTime());
            File photo = new File(Environment.getExternalStorageDirectory()
                    + File.separator + fileName);
            Uri photoURI = Uri.fromFile(photo);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // Kept apart from contentUri until the camera returns OK, since a cancelled capture
            // writes no file.
            captureUri = photoURI;
        }

        return intent;
    }

    @Override
    public void onClick(View v) {
        if(v == btnBrowse) {
            captureType = TakeSurvey.PICK_FILE;
        } else if(v == btnCapture) {
            captureType = TakeSurvey.TAKE_PICTURE;
        }

        // captureType is set before delegating so FileUpload's handling sees the matching type.
        super.onClick(v);
    }

    @Override
    public void parseData(Intent data, int captureType) {
        if (captureType == TakeSurvey.TAKE_PICTURE) {
            contentUri = captureUri;
        }
        super.parseData(data, captureType);
    }

    @Override
    public void fileLoaded(Uri contentUri) {
        if (contentUri != null) {
            // The preview is decoded at a bounded size rather than at full resolution.
            ethnoPreview.setImageBitmap(Utils.decodeFile(activity, contentUri, 200,400));
        }
        super.fileLoaded(contentUri);
    }

}
