/*
 * Bottom sheet that offers three ways to send an annotation: as AR, as a diagram or as an image.
 * Each direct child of the inflated layout gets this fragment as its click listener. onClick maps
 * the tapped view's id to one listener method and then dismisses the sheet. The listener comes
 * from newInstance; if it is missing after recreation, onAttach takes it from the parent fragment
 * first and then from the activity.
 */
package com.talsatra.baseclient.activities.main_activity.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsatra.baseclient.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class AnnotationEditorSelectionFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    private static final String TAG = "AnnotationEditorSelect";


    private IAnnotationSelectionListener mListener;

    public String getFragmentTag() {
        return TAG;
    }


    /**
     * The listener lives only in a field. After the system recreates the fragment it is taken
     * from the parent fragment or the activity when either implements the interface.
     */
    public static AnnotationEditorSelectionFragment newInstance(IAnnotationSelectionListener listener) {
        AnnotationEditorSelectionFragment resultFragment = new AnnotationEditorSelectionFragment();
        resultFragment.mListener = listener;
        return resultFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener already set by newInstance is kept, and only a null field triggers the
        // lookup.
        if (mListener == null) {
            if (getParentFragment() instanceof IAnnotationSelectionListener) {
                mListener = (IAnnotationSelectionListener) getParentFragment();
            } else if (context instanceof IAnnotationSelectionListener) {
                mListener = (IAnnotationSelectionListener) context;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_annotation_editor_selection, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initUI(view);
    }

    private void initUI(View view) {
        // The root view is cast to ViewGroup, and only its direct children are wired, so nested
        // views get no click listener.
        ViewGroup viewGroup = (ViewGroup) view;
        for(int i = 0; i < viewGroup.getChildCount(); i++){
            viewGroup.getChildAt(i).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // A child with an unmatched id, or a null listener, triggers no callback, but the sheet is
        // still dismissed.
        if(mListener != null){
            int id = v.getId();
            if (id == R.id.send_as_ar) {
                mListener.onSendAsAr();
            } else if (id == R.id.send_as_diagram) {
                mListener.onSendAsDiagram();
            } else if (id == R.id.send_as_image) {
                mListener.onSendAsImage();
            }
        }
        // Skips dismiss when the fragment is no longer added or is already being removed.
        if(isAdded() && !isRemoving()){
            dismiss();
        }
    }

    public interface IAnnotationSelectionListener{
        void onSendAsAr();

        void onSendAsImage();

        void onSendAsDiagram();
    }
}
