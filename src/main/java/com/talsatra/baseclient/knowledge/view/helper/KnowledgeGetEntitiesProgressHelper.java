package com.talsatra.baseclient.knowledge.view.helper;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.baseclient.R;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.utils.AnimationFactory;
import com.talsatra.common.utils.JavaUtils;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Helper class for showing the progress of KL job API calls.
 */
public final class KnowledgeGetEntitiesProgressHelper {


  /**
   * Share of the bar shown as soon as a job starts. PROGRESSED events scale real progress into the
   * remaining 90%, so the bar never moves back below this value.
   */
  private static final int DEFAULT_INITIAL_FAKE_PROGRESS_PERCENT = 10;

  private static final String TAG = "KnowledgeGetEntitiesProgressHelper";

  /**
   * Result of handling one job broadcast. Null is returned instead when the intent was filtered
   * out.
   */
  public enum ProgressEvent {
    STARTED,
    FINISHED_EMPTY,
    FINISHED_WITH_RESULT,
    PROGRESSED
  }

  private KnowledgeGetEntitiesProgressHelper() {
  }

  //region ## Lifecycle-related API

  /** Registers to the Jobs Start, Stop, Error and Progress broadcasts API calls in the Knowledge Layer. */
  public static void registerForJobBroadcasts(BroadcastReceiver receiver) {
    IntentFilter jobFilter = new IntentFilter();
    jobFilter.addAction("action.job.started");
    jobFilter.addAction("action.job.ended");
    jobFilter.addAction("action.fbjob.error");
    jobFilter.addAction("action.job.progressed");
    LocalBroadcastManager localBM = LocalBroadcastManager.getInstance(BaseTalsaTraApplication.getContext());
    localBM.registerReceiver(receiver, jobFilter);
  }

  /**
   * Unregisters from listening to the Jobs broadcasts API calls in the
   * Knowledge Layer.
   */
  public static void unregisterFromJobBroadcasts(BroadcastReceiver receiver) {
    LocalBroadcastManager localBM = LocalBroadcastManager.getInstance(BaseTalsaTraApplication.getContext());
    localBM.unregisterReceiver(receiver);
  }
  //endregion

  //region ## Update API
  public static ProgressEvent updateProgress(Intent incomingIntent, boolean isSnippetEntityType,
      int folderId, boolean filterBySearchTerm, String searchTerm, ProgressBar progressBar) {
    return updateProgress(incomingIntent, isSnippetEntityType, folderId, filterBySearchTerm, searchTerm,
        progressBar, null);
  }

  /**
   * Updates the ProgressBar according to the broadcast intent.
   * @param progressBar The ProgressBar that will be updated.
   * @param folderId The folder or snippet id.
   * @param filterBySearchTerm Whether to filter the broadcast intents by search term.
   * @return the handled progress event or null if not handled specifically.
   */
  public static ProgressEvent updateProgress(Intent incomingIntent,
      boolean isSnippetEntityType, int folderId, boolean filterBySearchTerm, String searchTerm, ProgressBar progressBar,
      @Nullable List<String> jobTags) {

    String intentAction = incomingIntent.getAction();
    if (intentAction == null) {
      return null;
    }

    if (!isRelevantJobAction(intentAction)) {
      return null;
    }

    // Before proceeding, let's verify that we are listening to a relevant job.
    String jobTag = incomingIntent.getStringExtra("extra.job.tag");
    // A non-empty jobTags list replaces the built-in tag list entirely.
    if (!isRelevantKLJob(jobTag, isSnippetEntityType, jobTags)) {
      return null; // Ignore irrelevant jobs.
    }

    // Now, let's see if this is the same folder.
    PersistableBundleCompat extras =
        PersistableBundleCompat.fromXml(incomingIntent.getStringExtra("extra.job.extras"));
    // The id is read under a different key for snippets. A missing key reads as 0, so a caller
    // with folderId 0 matches jobs that carry no id.
    String extraIdKey = "folder_id";
    if (isSnippetEntityType) {
      extraIdKey = "snippet_id";
    }
    int extraId = extras.getInt(extraIdKey, 0);
    if (folderId != extraId) {
      return null; // Not the same snippet/folder.
    }


    // Let's see if need to filter out by search term.
    if (filterBySearchTerm) {
      String extraSearchTerm = extras.getString("search_term", null);
      // TextUtils.equals treats two nulls as equal, so an empty search matches a job with no
      // search term.
      if (!TextUtils.equals(searchTerm, extraSearchTerm)) {
        return null; // Not the same search terms. Ignore this broadcast.
      }
    }
    return updateProgressBarVisibility(incomingIntent, progressBar);

  }

  /**
   * Applies no job, folder or search filtering; callers that need it go through updateProgress.
   * Any other action leaves the bar unchanged and returns null.
   */
  public static ProgressEvent updateProgressBarVisibility(Intent incomingIntent, ProgressBar progressBar) {
    ProgressEvent event = null;
    String intentAction = incomingIntent.getAction();
    if (intentAction == null) {
      return null;
    }
    switch (intentAction) {
      case "action.job.started":
        progressBar.setVisibility(View.VISIBLE);
        AnimationFactory.animateProgressbar(progressBar, DEFAULT_INITIAL_FAKE_PROGRESS_PERCENT);
        event = ProgressEvent.STARTED;
        break;
      case "action.job.progressed":
        // Page number is zero-based: pages 0..pageNumber are done.
        int pageNumber = incomingIntent.getIntExtra("extra.job.page_number", 0);
        int pageSize = incomingIntent.getIntExtra("extra.job.page_size", 0);
        int totalItems = incomingIntent.getIntExtra("extra.job.total_items", 0);
        // Invalid counts still report PROGRESSED, but record 0 items so a later "ended" reports
        // FINISHED_EMPTY.
        if (pageNumber < 0 || pageSize <= 0 || totalItems <= 0) {
          progressBar.setTag(R.id.TAG_PROGRESS_TOTAL_ITEMS, 0);
        } else {
          // Example: page 1, size 20, 100 items gives 40/100 = 0.4, then 0.4 * 90 + 10 = 46%.
          float progressPercent = (float) ((pageNumber + 1) * pageSize) / totalItems;
          progressPercent *= 100f - DEFAULT_INITIAL_FAKE_PROGRESS_PERCENT;
          progressPercent += DEFAULT_INITIAL_FAKE_PROGRESS_PERCENT;
          AnimationFactory.animateProgressbar(progressBar, (int) progressPercent);
          // Stored on the view so the "ended" case can tell an empty result from a non-empty one.
          progressBar.setTag(R.id.TAG_PROGRESS_TOTAL_ITEMS, totalItems);
        }
        event = ProgressEvent.PROGRESSED;
        break;
      case "action.job.ended":
        progressBar.setVisibility(View.GONE);
        int totalCount = JavaUtils.parseIntSafely(progressBar.getTag(R.id.TAG_PROGRESS_TOTAL_ITEMS));
        event = totalCount > 0 ? ProgressEvent.FINISHED_WITH_RESULT : ProgressEvent.FINISHED_EMPTY;
    }
    return event;
  }

  /** Validates that the action received is a KL Job's action. */
  private static boolean isRelevantJobAction(String action) {
    return TextUtils.equals(action, "action.job.started")
        || TextUtils.equals(action, "action.job.ended")
        || TextUtils.equals(action, "action.job.progressed");
  }

  /** Validates that the job is relevant to the caller. */
  private static boolean isRelevantKLJob(String jobTag, boolean isSnippetEntitiesFlow,
      @Nullable List<String> jobTags) {

    // Intents from other views will be ignored.
    if (!CollectionUtils.isEmpty(jobTags)) {
      // Explicit tags bypass the snippet check below.
      return jobTags.contains(jobTag);
    }

    return TextUtils.equals(jobTag, "get_all_entities_of_folder")
        || TextUtils.equals(jobTag, "get_all_entities_of_root_folder")
        || TextUtils.equals(jobTag, "get_all_favourited_entities")
        || TextUtils.equals(jobTag, "search_for_entities_deltas")
        || TextUtils.equals(jobTag, "get_linked_knowledge_items")
        || (isSnippetEntitiesFlow && TextUtils.equals(jobTag, "get_all_entities_of_snippet"));
  }
  //endregion
}
