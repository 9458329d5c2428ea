/*
 * Serves a RecyclerView whose pages are empty full-size ConstraintLayouts, and moves one shared
 * RenderFrameLayout into whichever page most recently reached the window. Attached holders are
 * kept in a list in attach order. On attach, a page takes the frame. On detach, if the leaving
 * page held the frame and other pages remain attached, the last one in the list takes it back.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Every page shows the same single RenderFrameLayout; attaching a page to the window moves that one
 * view into it.
 */
public class RenderFrameGroupAdapter extends RecyclerView.Adapter<RenderFrameGroupAdapter.ViewHolder> {
    private ConstraintLayout container;
    private int participantCount;
    private Context context;
    private RenderFrameLayout renderFrame;
    private final List<ViewHolder> attachedHolders = new ArrayList<>();

    public RenderFrameGroupAdapter(Context context, int participantCount, RenderFrameLayout renderFrame) {
        this.participantCount = participantCount;
        this.context = context;
        this.renderFrame = renderFrame;
        // The shared frame gets its id once, and keeps it through every move between pages.
        renderFrame.setId(View.generateViewId());
    }

    public void setParticipantCount(int participantCount) {
        this.participantCount = participantCount;
    }

    @NonNull
    @Override
    public RenderFrameGroupAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each new page overwrites this field, so it refers only to the newest page created.
        container = new ConstraintLayout(context);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT
        );
        container.setLayoutParams(params);

        return new ViewHolder(container);
    }

    @Override
    public void onBindViewHolder(@NonNull RenderFrameGroupAdapter.ViewHolder holder, int position) {
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RenderFrameGroupAdapter.ViewHolder holder) {
        // Appending keeps the list in attach order, so its last entry is the newest page still on
        // screen.
        attachedHolders.add(holder);
        holder.updateRenderFrame();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RenderFrameGroupAdapter.ViewHolder holder) {
        attachedHolders.remove(holder);
        // A page that leaves the screen unselected, as in a swipe let go early, hands the frame
        // back to a page still shown.
        if (renderFrame.getParent() == holder.layout && !attachedHolders.isEmpty()) {
            attachedHolders.get(attachedHolders.size() - 1).updateRenderFrame();
        }
    }

    @Override
    public int getItemCount() {
        // One page per group of up to four participants
        return ((participantCount - 1) / 4) + 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout layout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            layout = (ConstraintLayout) itemView;
        }

        public void updateRenderFrame() {
            layout.removeAllViews();

            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                    0, ConstraintLayout.LayoutParams.MATCH_PARENT
            );
            // A value of 0 is ConstraintLayout's parent id. With a width of 0 (match constraints),
            // the frame spans the page's full width.
            params.endToEnd = 0;
            params.startToStart = 0;

            renderFrame.setLayoutParams(params);
            ConstraintLayout renderFrameOldParent = (ConstraintLayout) renderFrame.getParent();
            // A view may have only one parent, and addView throws if the frame is still attached
            // elsewhere, so the old page is emptied first.
            if (renderFrameOldParent != null) { renderFrameOldParent.removeAllViews(); }
            layout.addView(renderFrame);
        }
    }
}
