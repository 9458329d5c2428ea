/*
 * Shows whether a knowledge item is saved for offline use by tinting, fading and showing or hiding
 * an ImageView. updateItemOfflineIndicator reads the item's self-saved flag and download status
 * and hands the status to setOfflineIndicatorProgress, which maps it to a look.
 * registerForJobBroadcasts separately hooks a receiver to the local job broadcasts.
 */
package com.talsatra.baseclient.knowledge.view.helper;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talsatra.baseclient.R;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.utils.BrandingManager;

/**
 * Helper class for showing the offline availability status of the knowledge layer items
 */
public final class KnowledgeOfflineIndicatorHelper {
  private KnowledgeOfflineIndicatorHelper() {
  }

  //region ## Lifecycle-related API

  /**
   * Registers to the Jobs Start, Stop and Progress broadcasts API calls in the Knowledge Layer.
   */
  public static void registerForJobBroadcasts(BroadcastReceiver receiver) {
    // Only the started, ended and progressed job actions are matched, and the receiver is
    // registered on the app context's LocalBroadcastManager, so unregistering must go through that
    // same manager.
    IntentFilter jobFilter = new IntentFilter();
    jobFilter.addAction("action.job.started");
    jobFilter.addAction("action.job.ended");
    jobFilter.addAction("action.job.progressed");
    LocalBroadcastManager localBM = LocalBroadcastManager.getInstance(BaseTalsaTraApplication.getContext());
    localBM.registerReceiver(receiver, jobFilter);
  }
  //endregion /Lifecycle-related API

  //region ## Update API
  public static void setOfflineIndicatorProgress(ImageView offlineIndicator, int offlineStatus) {
    // Statuses 0 and 1 share the faded grey look and 2 gets the full-opacity branding color; any
    // other value matches no case and leaves the tint, alpha and visibility as they were.
    switch (offlineStatus) {
      case 0:
      case 1:
        // Greyed out, half transparent indicator
        ImageViewCompat.setImageTintList(offlineIndicator,
            offlineIndicator.getResources().getColorStateList(R.color.knowledge_button_grey_color));
        offlineIndicator.setAlpha(.5f);
        offlineIndicator.setVisibility(View.VISIBLE);
        break;
      case 2:
        // Indicator in the branding main color
        ImageViewCompat.setImageTintList(offlineIndicator, ColorStateList.valueOf(BrandingManager.getInstance()
            .getMainColor()));
        offlineIndicator.setAlpha(1f);
        offlineIndicator.setVisibility(View.VISIBLE);
        break;
    }
  }

  public static void updateItemOfflineIndicator(ImageView offlineIndicator,
      KnowledgeBaseEntityDB itemDb, String logTag) {
    boolean seelfSavedOffline = itemDb.isSelfSavedOffline();
    Integer offlineProgress = itemDb.getOfflineDownloadStatus();

    // Items not saved by the user are hidden with INVISIBLE, which keeps their layout space; a
    // saved item with no status yet is drawn as status 1, so a null status shows the grey
    // half-transparent icon.
    if (seelfSavedOffline) {
      if (offlineProgress == null) {
        setOfflineIndicatorProgress(offlineIndicator, 1);
      } else {
        setOfflineIndicatorProgress(offlineIndicator, offlineProgress);
      }
    } else {
      offlineIndicator.setVisibility(View.INVISIBLE);
    }
  }


  //endregion


}
