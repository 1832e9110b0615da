/*
 * Shows the current task's description, time and reference images, turning web addresses in the
 * description into blue clickable links. init fills the views once at creation, and
 * onHiddenChanged refreshes the description and time each time the fragment is shown.
 * getLinkedSpannable splits the padded text on the platform web-URL pattern: the pieces are plain
 * text, and each gap between two pieces is recovered as a URL by finding where the next piece
 * starts.
 */
package com.bellalia.fragment.task;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.adapter.TaskDescriptionImagesAdapter;
import com.bellalia.model.Task;
import com.bellalia.plugin.MyGridView;
import com.bellalia.structure.BaseFragmentX;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;
import com.bellalia.utility.Utils;

public class TaskDescriptionFragment extends BaseFragmentX{

    private final String TAG = getClass().getSimpleName();
    private TextView tvTaskDescription,tvTaskType,tvTaskTime;
    private TaskActivity activity;
    private Task currentTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_task_description, container,false);
        init(parentView);
        return parentView;
    }

    private void init(View parentView) {
        activity = (TaskActivity) getActivity();
        currentTask = activity.getCurrentTask();
        tvTaskDescription = (TextView) parentView.findViewById(R.id.tvTaskDescription);
        tvTaskDescription.setTypeface(Font.getRegular(activity));
        tvTaskTime = (TextView) parentView.findViewById(R.id.tvTaskTime);
        tvTaskType = (TextView) parentView.findViewById(R.id.tvTaskType);
        Font.bind(activity,0,tvTaskTime,tvTaskType,tvTaskDescription);
        // The grid adapter is set only when the task has reference images.
        if(currentTask.hasReferenceImages()) {
            MyGridView gridView = (MyGridView) parentView.findViewById(R.id.myGridView);
            gridView.setAdapter(new TaskDescriptionImagesAdapter(activity, currentTask.getFields().getRef_images()));
        }
        String jobDescription = Utils.assign(currentTask.getJob_description(),"",getString(R.string.no_description_text));
        // LinkMovementMethod is what lets the ClickableSpans receive taps.
        tvTaskDescription.setMovementMethod(LinkMovementMethod.getInstance());
        tvTaskDescription.setText(getLinkedSpannable(jobDescription), TextView.BufferType.SPANNABLE);
        tvTaskTime.setText(Utils.assign(currentTask.getTimeOfTask(activity).toLowerCase()));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            activity.setSubTitle(R.string.task_description);
            String jobDescription = Utils.assign(currentTask.getJob_description(),"",getString(R.string.no_description_text));
            tvTaskDescription.setMovementMethod(LinkMovementMethod.getInstance());
            tvTaskDescription.setText(getLinkedSpannable(jobDescription), TextView.BufferType.SPANNABLE);
            tvTaskTime.setText(Utils.assign(currentTask.getTimeOfTask(activity).toLowerCase()));
        }
    }

    public SpannableStringBuilder getLinkedSpannable(String desc){
        SpannableStringBuilder spanTxt = new SpannableStringBuilder();
        desc = " "+desc+" ";
        final String str = desc;
        String[] words=desc.split(Patterns.WEB_URL.pattern());
        int currentPosition = 0;
        int wordsLength = words.length;
        for (int i = 0; i < wordsLength; i++) {
            String currentText = words[i];
            spanTxt.append(currentText);
            Log.e(TAG,"currentText: "+currentText);
            currentPosition += currentText.length();
            if(i<wordsLength-1) {
                int startUrlPosition = currentPosition;
                currentPosition = str.substring(currentPosition).indexOf(words[i + 1])+currentPosition;
                final String url = str.substring(startUrlPosition, currentPosition);
                Log.e(TAG,"url: "+url);
                spanTxt.append(url);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // Passes the matched text unchanged to Utils.redirectUserToUrl.
                        Utils.redirectUserToUrl(activity,url);
                    }
                };
                // The click and colour spans cover exactly the URL's range [startUrlPosition,
                // currentPosition).
                spanTxt.setSpan(clickableSpan,startUrlPosition,currentPosition, 0);
                spanTxt.setSpan(new ForegroundColorSpan(Color.BLUE),startUrlPosition,currentPosition, 0);
            }
        }
        return spanTxt;
    }

}
