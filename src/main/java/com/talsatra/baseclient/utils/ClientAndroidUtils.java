/*
 * Static helpers for client screens: filling a country code picker from user data, coloring the
 * status bar, sizing dialog windows, and turning picked files into capture or chat flows. A
 * gallery pick goes from its Uri through a MIME type and display-name lookup and a copy into
 * cache. It then leads either to a CaptureMediaActivity launch for result or to a ticket media
 * intent. A picked document goes through getAttachmentChatMessage, which maps its extension to a
 * chat message type, and is then wrapped in a media send request stamped with the ticket id and
 * local path. The Uri lookups catch their own exceptions and fall back to defaults instead of
 * throwing.
 */
package com.talsatra.baseclient.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talsatra.baseclient.capturemedia.CaptureMediaActivity;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse;
import com.talsatra.common.quickBlox.messages.AttachmentChatMessage;
import com.talsatra.common.quickBlox.messages.AudioChatMessage;
import com.talsatra.common.quickBlox.messages.BaseChatMessageSendRequest;
import com.talsatra.common.quickBlox.messages.DocumentChatMessage;
import com.talsatra.common.quickBlox.messages.MediaChatMessageSendRequest;
import com.talsatra.common.quickBlox.messages.PdfChatMessage;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.CaptureImageHelper;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.TicketUtils;
import com.talsatra.common.utils.Toaster;
import com.hbb20.CountryCodePicker;

public class ClientAndroidUtils {

    /**
     * Fraction of the display width used for dialog windows; a 1080 px wide display gives a 918 px
     * window.
     */
    private static final float WINDOW_DEFAULT_PERCENT_WIDTH = 0.85f;
    private static final String TAG = "ClientAndroidUtils";

    /**
     * Null user data leaves the picker unchanged. With no stored code, the picker uses the device
     * locale's country. Otherwise the numeric code is parsed, so "+44" and "44" both select 44,
     * and a non-numeric code throws NumberFormatException to the caller.
     */
    public static void setDefaultCountryCodePickerValue(CountryCodePicker countryCodePicker, final GetUserDataResponse userDataResponse) {
        if (userDataResponse == null) {
            return;
        }
        final String countryCode = userDataResponse.getCountryCode();
        if (TextUtils.isEmpty(countryCode)) {
            final String userCountry = ResourcesManager.getResources().getConfiguration().locale.getCountry();
            countryCodePicker.setCountryForNameCode(userCountry);
        } else {

            //get rid of the plus sign if needed
            int intCountryCode = Integer.parseInt(countryCode.startsWith("+") ? userDataResponse.getCountryCode().substring(1) : countryCode);
            countryCodePicker.setCountryForPhoneCode(intCountryCode);
        }

    }

    public static void setStatusBarColorResId(final Activity activity, int colorResId) {
        setStatusBarColor(activity, ResourcesManager.getColor(colorResId));
    }

    public static void setStatusBarColor(final Activity activity, int color) {
        // Drawing of system bar backgrounds must be enabled and translucent status cleared, or the
        // window does not apply setStatusBarColor.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().setStatusBarColor(color);
    }

    public static void startActivityWithMediaFromGallery(Activity activity, Intent data, Ticket ticket, Fragment fragment) {
        // Same flow without creating a brainstorm chat.
        startActivityWithMediaFromGallery(activity, data, ticket, false, fragment);
    }

    public static void startActivityWithMediaFromGallery(Activity activity, Intent data, Ticket ticket, boolean createBrainStormForChat, Fragment fragment) {
        // Does nothing unless the activity, the result intent and its data Uri are all present.
        if (activity != null && data != null && data.getData() != null) {
            Uri inputFileUri = data.getData();
            startActivityWithMediaFromGallery(activity, ticket, createBrainStormForChat, fragment, inputFileUri);

        }
    }

    /**
     * Stops silently when the MIME type can't be read, is neither image nor video, or the cache
     * copy fails. Matching is by substring, so "image/png" gives media type 0 and "video/mp4"
     * gives 1. Without a ticket, the capture screen is started for result with request code 3, and
     * the display name is passed along. It goes through the fragment when one is given, so the
     * fragment's onActivityResult receives the result. With a ticket, a media intent is started
     * with no result expected and no name.
     */
    public static void startActivityWithMediaFromGallery(Activity activity, Ticket ticket, boolean createBrainStormForChat, Fragment fragment, Uri inputFileUri) {
        if (inputFileUri != null && activity != null) {
            String mimeType = getMimeType(activity, inputFileUri);
            if (mimeType == null) {
                return;
            }
            String mimeName = getNameFromUri(activity, inputFileUri);
            int mediaType;
            if (mimeType.contains("image")) {
                mediaType = 0;
            } else if (mimeType.contains("video")) {
                mediaType = 1;
            } else {
                return;
            }
            // Every launch below receives this cache copy, not the original gallery Uri.
            Uri cacheFileUri = CaptureImageHelper.copyFromGalleryToCache(activity, inputFileUri);
            if (cacheFileUri == null) {
                return;
            }
            if (ticket == null) {
                if (fragment == null) {
                    activity.startActivityForResult(CaptureMediaActivity.createReturnValueIntent(cacheFileUri, mediaType, false,mimeName), 3);
                } else {
                    fragment.startActivityForResult(CaptureMediaActivity.createReturnValueIntent(cacheFileUri, mediaType, false,mimeName), 3);
                }
            } else {
                AndroidUtils.startActivityWithCheck(activity, CaptureMediaActivity.createMediaIntent(ticket, cacheFileUri, mediaType, false, createBrainStormForChat));
            }
        }
    }

    /**
     * Resolver failures become null, which the caller treats as an unsupported file.
     */
    private static String getMimeType(Context context, Uri uri) {
        String mimeType;
        try {
            mimeType = context.getContentResolver().getType(uri);
        } catch (Exception e) {
            mimeType = null;
        }
        return mimeType;
    }

    /**
     * Reads the display-name column of the first row. If the query fails, returns no row or lacks
     * that column, it falls back to the last path segment, so path /media/external/images/42 gives
     * "42". If the Uri has no path, it returns "file".
     */
    public static String getNameFromUri(Context context, Uri uri) {
        String name = null;
        try {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                        if (columnIndex >= 0) {
                            name = cursor.getString(columnIndex);
                        }
                    }
                } catch (Throwable t) {
                    // Closes the cursor before rethrowing and keeps any close failure as a
                    // suppressed exception; an Exception is then logged by the outer catch.
                    try {
                        cursor.close();
                    } catch (Throwable t2) {
                        t.addSuppressed(t2);
                    }
                    throw t;
                }

                cursor.close();
            }
        } catch (Exception ex) {
            Log.e("UTIL", "getNameFromUri: " + ex);
        }
        if (name == null) {
            name = uri.getPath();
            if (name != null) {
                int cut = name.lastIndexOf('/');
                if (cut != -1) {
                    name = name.substring(cut + 1);
                }
            } else {
                name = "file";
            }
        }
        return name;
    }

    /**
     * Same query as getNameFromUri, but reads the size column. It returns 0 when the query fails
     * or has no row or column, so the result is never null.
     */
    public static Long getSizeFromUri(Context context, Uri uri) {
        Long size = 0L;
        try {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                        if (columnIndex >= 0) {
                            size = cursor.getLong(columnIndex);
                        }
                    }
                } catch (Throwable t) {
                    try {
                        cursor.close();
                    } catch (Throwable t2) {
                        t.addSuppressed(t2);
                    }
                    throw t;
                }

                cursor.close();
            }
        } catch (Exception ex) {
            Log.e("UTIL", "getNameFromUri: " + ex);
        }
        return size;
    }

    /**
     * The ticket must be non-null, because its id is read first. An unsupported extension ends
     * here and nothing is queued. For group chats the message is flagged as group and its internal
     * flag follows createBrainStorm; otherwise createBrainStorm has no effect.
     */
    public static void onFileUploadUrlAvailable(String extension, Uri selectedFilePath, String name, final Ticket mCurrentTicket, boolean createBrainStorm) {

        final AttachmentChatMessage attachmentChatMessage = getAttachmentChatMessage(extension, selectedFilePath, name, mCurrentTicket.getTicketId());
        if (attachmentChatMessage == null) {
            return;
        }
        if (TicketUtils.isGroupChat(mCurrentTicket)) {
            attachmentChatMessage.setFromGroupChat(true);
            attachmentChatMessage.setInternalMessage(createBrainStorm);
        }
        final MediaChatMessageSendRequest mediaRequest = new MediaChatMessageSendRequest(attachmentChatMessage, false);

        sendMessagesRequests(new BaseChatMessageSendRequest.AbsChatMessageSendRequestBatch(mediaRequest), mCurrentTicket);
    }

    /**
     * Extension matching is exact and case-sensitive: "pdf" yields a PdfChatMessage, but "PDF"
     * falls to the default branch and returns null, and a null extension throws from the switch.
     * Document types share DocumentChatMessage and differ only by subtype: txt is TEXT, doc/docx
     * WORD, xls/xlsx/csv EXCEL and ppt/pptx/ppa POWER_POINT. The stored local Uri is the path part
     * of selectedFilePath, not the full Uri string.
     */
    @Nullable
    public static AttachmentChatMessage getAttachmentChatMessage(String extension, Uri selectedFilePath, String name, int ticketId) {
        AttachmentChatMessage returnMessage;
        switch (extension) {
            case "pdf":
                returnMessage = new PdfChatMessage(ticketId);
                setChatMessageBaseAttributes(returnMessage, name, selectedFilePath.getPath());
                break;
            case "txt":
                DocumentChatMessage text = new DocumentChatMessage(ticketId);
                text.setSubType("TEXT");
                returnMessage = text;
                setChatMessageBaseAttributes(returnMessage, name, selectedFilePath.getPath());
                break;
            case "mp3":
            case "m4a":
                AudioChatMessage audio = new AudioChatMessage(ticketId);
                returnMessage = audio;
                setChatMessageBaseAttributes(returnMessage, name, selectedFilePath.getPath());
                break;
            case "doc":
            case "docx":
                DocumentChatMessage doc = new DocumentChatMessage(ticketId);
                doc.setSubType("WORD");
                returnMessage = doc;
                setChatMessageBaseAttributes(returnMessage, name, selectedFilePath.getPath());
                break;
            case "xls":
            case "xlsx":
            case "csv":
                DocumentChatMessage excel = new DocumentChatMessage(ticketId);
                excel.setSubType("EXCEL");
                returnMessage = excel;
                setChatMessageBaseAttributes(returnMessage, name, selectedFilePath.getPath());
                break;
            case "ppt":
            case "pptx":
            case "ppa":
                DocumentChatMessage powerPoint = new DocumentChatMessage(ticketId);
                powerPoint.setSubType("POWER_POINT");
                returnMessage = powerPoint;
                setChatMessageBaseAttributes(returnMessage, name, selectedFilePath.getPath());
                break;
            default:
                Log.d(TAG, "onFileUploadUrlAvailable: unknown file type - " + extension);
                Toaster.showForDev("Unsupported file type!");
                returnMessage = null;
                break;
        }

        return returnMessage;
    }

    /**
     * The display name is also used as the description.
     */
    private static void setChatMessageBaseAttributes(AttachmentChatMessage attachmentChatMessage, String name, String chosenFile) {
        attachmentChatMessage.setFileName(name);
        attachmentChatMessage.setDescription(name);
        attachmentChatMessage.setLocalUri(chosenFile);
    }

    /**
     * Each request gets the ticket id, and its attachment's local path is copied into its media
     * path. The cast assumes every request in the batch is a MediaChatMessageSendRequest, which
     * holds for the single-request batch built in onFileUploadUrlAvailable.
     */
    private static void sendMessagesRequests(BaseChatMessageSendRequest.AbsChatMessageSendRequestBatch baseChatMessageSendRequestBatch, Ticket currentTicket) {
        Log.d(TAG, "sendMessagesRequests() ");
        for (BaseChatMessageSendRequest chatMessageSendRequest : baseChatMessageSendRequestBatch.getChatMessageSendRequests()) {
            chatMessageSendRequest.getPendingMessage().setTicketId(currentTicket.getTicketId());

            ((MediaChatMessageSendRequest) chatMessageSendRequest).setMediaPath(((MediaChatMessageSendRequest) chatMessageSendRequest).getPendingAttachmentChatMessage().getLocalUri());
        }
    }

    /**
     * Width is 85% of the whole display, not of a parent view, so a 1080 px wide display gives a
     * 918 px window. Height wraps the content, and the window is centered.
     */
    public static void setWindowWidthRelatedToParentAndHeightAsWrapContent(final Window window) {
        Point size = new Point();
        window.getWindowManager().getDefaultDisplay().getSize(size);
        window.setLayout((int) (size.x * WINDOW_DEFAULT_PERCENT_WIDTH), LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }
}
