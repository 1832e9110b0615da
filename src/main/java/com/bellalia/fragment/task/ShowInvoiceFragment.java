/*
 * Shows the current task's invoice HTML in a WebView, reloading it from the task each time the
 * fragment becomes visible. JavaScript is enabled, and every touch is swallowed, so the page can't
 * be scrolled, zoomed or tapped.
 */
package com.bellalia.fragment.task;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.structure.BaseFragmentX;

public class ShowInvoiceFragment extends BaseFragmentX {
    private WebView webViewInvoice;
    private TaskActivity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task_show_invoice, container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Views are looked up here because onCreateView only inflates.
        init(view);
    }

    private void init(View parentView) {
        activity = (TaskActivity) getActivity();
        webViewInvoice = (WebView) parentView.findViewById(R.id.webViewInvoice);
        webViewInvoice.getSettings().setJavaScriptEnabled(true);
        webViewInvoice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so the WebView never scrolls or follows
                // links.
                return true;
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            activity.setSubTitle(R.string.view_invoice);
            // The HTML is loaded again on each show, with a null base URL, so changes to the
            // task's invoice appear.
            webViewInvoice.loadDataWithBaseURL(null,activity.getCurrentTask().getFields().getExtras().getInvoice_html(),"text/html","utf-8",null);
        }
    }
}
