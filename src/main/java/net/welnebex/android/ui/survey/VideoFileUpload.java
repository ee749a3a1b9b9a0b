/*
 * Adds a video preview to the FileUpload question. The constructor inflates the preview with its
 * Play button, and load puts the preview into FileUpload's filePreview container and relabels the
 * browse controls. Clicks on Play open the chosen contentUri in whatever app views video, and
 * every other click goes to FileUpload. The picker this class builds offers only openable video
 * content.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kankan.wheel.R;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.TakeSurvey;

/**
 * Video variant of FileUpload. Its preview has a Play button that opens the chosen video in the
 * device's video player.
 */
public class VideoFileUpload extends FileUpload {

    private View preview;
    private View play;

    public VideoFileUpload(TakeSurvey activity) {
        super(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflate video preview UI
        preview = inflater.inflate(R.layout.survey_video_preview, filePreview, false);
        play = preview.findViewById(R.id.btnPlayVideo);
        play.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == play) {
            // Until a file has been picked, contentUri is null and Play does nothing.
            if (contentUri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(contentUri, "video/*");
                activity.startActivity(intent);
            }
        } else {
            // Anything else, such as the browse button, goes to FileUpload.
            super.onClick(v);
        }
    }

    @Override
    public View load(ViewGroup parent, Context context, Survey s, Section sect) {
        View v = super.load(parent, context, s, sect);

        // A View can have only one parent, so the container is cleared before the preview is added
        // again on a repeat load.
        filePreview.removeAllViews();
        filePreview.addView(preview);

        // These run after super.load, so they replace the labels that call leaves.
        btnBrowse.setText("Choose video file");
        txtFileLoaded.setText("Video file loaded");

        return v;
    }

    @Override
    public Intent createChooserIntent(int source) {
        // The source argument makes no difference here: every source gets the same GET_CONTENT
        // picker, limited to openable items with a video MIME type.
        Intent intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);
        intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);
        intentBrowseFiles.setType("video/*");
        return intentBrowseFiles;
    }
}
