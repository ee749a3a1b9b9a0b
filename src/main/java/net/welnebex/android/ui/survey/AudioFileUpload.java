/*
 * Audio variant of FileUpload: it picks an audio file through the system content chooser and lets
 * the user play, pause and stop it through the hosting TakeSurvey activity. The constructor
 * inflates a preview panel once and routes its three buttons to this object's onClick. Each load
 * puts that panel into the inherited filePreview container and relabels the inherited controls.
 * Playback state lives in the activity, so this class only forwards button presses and the chosen
 * contentUri to it.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import kankan.wheel.R;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.TakeSurvey;

public class AudioFileUpload extends FileUpload {

    private View preview;
    private ImageButton play, pause, stop;

    public AudioFileUpload(TakeSurvey activity) {
        super(activity);

        // The panel is inflated against filePreview for its layout parameters but not attached to
        // it; load attaches it, so it is built once and reused.
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflate audio preview UI
        preview = inflater.inflate(R.layout.survey_audio_preview,filePreview,
                false);
        play = (ImageButton) preview.findViewById(R.id.btnPlayAudio);
        pause = (ImageButton) preview.findViewById(R.id.btnPauseAudio);
        stop = (ImageButton) preview.findViewById(R.id.btnStopAudio);

        play.setOnClickListener(this);
        pause.setOnClickListener(this);
        stop.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The first press starts playback from contentUri. Once the activity reports audio as
        // started, play sets the path again and resumes instead. Clicks on any other view fall
        // through to FileUpload.
        if (v == play) {
            if (!activity.isAudioStarted()) {
                if (contentUri != null)
                    activity.startAudio(contentUri.toString());
            } else {
                activity.setAudioPath(contentUri.toString());
                activity.resumeAudio();
            }
        } else if (v == pause) {
            activity.pauseAudio();
        } else if (v == stop) {
            activity.stopAudio();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public View load(ViewGroup parent, Context context, Survey s, Section sect) {
        View v = super.load(parent, context, s, sect);

        // Clearing first keeps the same reused preview view from being added twice across loads.
        filePreview.removeAllViews();
        filePreview.addView(preview);

        btnBrowse.setText("Choose audio file");
        txtFileLoaded.setText("Audio file loaded");

        return v;
    }

    @Override
    public Intent createChooserIntent(int source) {
        Intent intentBrowseFiles = new Intent(
                Intent.ACTION_GET_CONTENT);
        intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);
        intentBrowseFiles.setType("audio/*");
        return intentBrowseFiles;
    }
}
