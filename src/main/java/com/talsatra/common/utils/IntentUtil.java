package com.talsatra.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.talsatra.common.BaseTalsaTraApplication;

import java.io.File;

public class IntentUtil {

    private IntentUtil(){
    }

    /**
     * When a path fits several classifiers, the earlier check wins. isLocalUri is ignored for
     * APKs, which always get a file Uri.
     */
    public static Intent openContentUri(String filePath, boolean isLocalUri){
        if(ExtUtil.isAudio(filePath)){
            return getAudioIntent(filePath, isLocalUri);
        } else if(ExtUtil.isVideo(filePath)){
            return getVideoIntent(filePath, isLocalUri);
        } else if(ExtUtil.isImage(filePath)){
            return getImageIntent(filePath, isLocalUri);
        } else if(ExtUtil.isApk(filePath)){
            return getApkFileIntent(filePath);
        } else if(ExtUtil.isPpt(filePath)){
            return getPptIntent(filePath, isLocalUri);
        } else if(ExtUtil.isExcel(filePath)){
            return getExcelIntent(filePath, isLocalUri);
        } else if(ExtUtil.isWord(filePath)){
            return getWordIntent(filePath, isLocalUri);
        } else if(ExtUtil.isPdf(filePath)){
            return getPdfIntent(filePath, isLocalUri);
        } else if(ExtUtil.isChm(filePath)){
            return getChmIntent(filePath, isLocalUri);
        } else if(ExtUtil.isTxt(filePath)){
            return getTextIntent(filePath, isLocalUri);
        } else {
            return getAllIntent(filePath, isLocalUri);
        }
    }



    /**
     * For unknown types: new task, read permission for local targets, and a wildcard MIME type so
     * any viewer can offer itself.
     */
    public static Intent getAllIntent(String param, boolean isLocal) {
        Uri contentUri = prepareUri(param, isLocal);
        Intent intent = buildOrUpdateOpenFileIntent(null, true, isLocal, contentUri);
        intent.setDataAndType(contentUri, "*/*");
        return intent;
    }

    /**
     * Uses a plain file Uri built from the path instead of prepareUri, with no read-permission
     * flag.
     */
    public static Intent getApkFileIntent(String param) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(param));
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * Video and audio get CLEAR_TOP and, because newTask is false, no NEW_TASK flag, unlike the
     * other viewers.
     */
    public static Intent getVideoIntent(String param, boolean isLocal) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("oneshot", 0);
        intent.putExtra("configchange", 0);
        Uri contentUri = prepareUri(param, isLocal);
        intent = buildOrUpdateOpenFileIntent(intent, false, isLocal, contentUri);
        String type = ExtUtil.getMimeTypeFromUrl(param, "video/*");
        intent.setDataAndType(contentUri, type);
        return intent;
    }

    public static Intent getAudioIntent(String param, boolean isLocal) {

        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("oneshot", 0);
        intent.putExtra("configchange", 0);
        Uri contentUri = prepareUri(param, isLocal);
        intent = buildOrUpdateOpenFileIntent(intent, false, isLocal, contentUri);
        intent.setDataAndType(contentUri, "audio/*");
        return intent;
    }

    public static Intent getHtmlIntent(String param) {
        Uri uri = Uri.parse(param);
        uri = uri.buildUpon().encodedAuthority("com.android.htmlfileprovider").scheme("content").encodedPath(param).build();
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri, "text/html");
        return intent;
    }

    /**
     * The image, PowerPoint, Word, CHM and PDF builders differ only in their fixed MIME type.
     */
    public static Intent getImageIntent(String param, boolean isLocal) {
        Uri contentUri = prepareUri(param, isLocal);
        Intent intent = buildOrUpdateOpenFileIntent(null, true, isLocal, contentUri);
        intent.setDataAndType(contentUri, "image/*");
        return intent;
    }

    public static Intent getPptIntent(String param, boolean isLocal) {
        Uri contentUri = prepareUri(param, isLocal);
        Intent intent = buildOrUpdateOpenFileIntent(null, true, isLocal, contentUri);
        intent.setDataAndType(contentUri, "application/vnd.ms-powerpoint");
        return intent;
    }

    public static Intent getExcelIntent(String param, boolean isLocal) {
        Uri contentUri = prepareUri(param, isLocal);
        Intent intent = buildOrUpdateOpenFileIntent(null, true, isLocal, contentUri);
        // Excel and text look the MIME type up through ExtUtil, passing the fixed type as the
        // fallback argument.
        String type = ExtUtil.getMimeTypeFromUrl(param, "application/vnd.ms-excel");
        intent.setDataAndType(contentUri, type);
        return intent;
    }

    public static Intent getWordIntent(String param, boolean isLocal) {
        Uri contentUri = prepareUri(param, isLocal);
        Intent intent = buildOrUpdateOpenFileIntent(null, true, isLocal, contentUri);
        intent.setDataAndType(contentUri, "application/msword");
        return intent;
    }

    public static Intent getChmIntent(String param, boolean isLocal) {
        Uri contentUri = prepareUri(param, isLocal);
        Intent intent = buildOrUpdateOpenFileIntent(null, true, isLocal, contentUri);
        intent.setDataAndType(contentUri, "application/x-chm");
        return intent;
    }

    public static Intent getTextIntent(String param, boolean isLocal) {
        Uri contentUri = prepareUri(param, isLocal);
        Intent intent = buildOrUpdateOpenFileIntent(null, true, isLocal, contentUri);
        String type = ExtUtil.getMimeTypeFromUrl(param, "text/plain");
        intent.setDataAndType(contentUri, type);
        return intent;
    }

    public static Intent getPdfIntent(String param, boolean isLocal) {
        Uri contentUri = prepareUri(param, isLocal);
        Intent intent = buildOrUpdateOpenFileIntent(null, true, isLocal, contentUri);
        intent.setDataAndType(contentUri, "application/pdf");
        return intent;
    }


    /**
     * Neither flag is set and a file Uri is used, so the caller adds any flags it needs.
     */
    public static Intent getInstallApkIntent(File file) {
        Intent intent = buildOrUpdateOpenFileIntent(null, false, false);
        intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
        return intent;
    }

    public static Intent getTakePictureIntent(File outFile) {
        // Camera capture with the output location passed as a file Uri extra; no flags are set.
        Intent intent =  buildOrUpdateOpenFileIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), false, false);
        Uri uri = Uri.fromFile(outFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        return intent;
    }


    public static Intent getSelectFileIntent(String mimeType, String title){
        Intent intent = new Intent();
        intent.setType(mimeType);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Wrapping ACTION_GET_CONTENT in a chooser makes the user pick an app, under the given
        // title.
        return Intent.createChooser(intent, title);
    }


    /**
     * Empty input yields Uri.EMPTY rather than null. A local path loses any file prefix and
     * becomes a content Uri from the app's FileProvider. The authority is the package name plus
     * ".com.talsatra.provider", e.g. "a.b" gives "a.b.com.talsatra.provider". If the conversion
     * throws, the bare path is parsed instead.
     */
    public static Uri prepareUri(String filePathOrUri, boolean isLocal){
        Uri contentUri;
        if(TextUtils.isEmpty(filePathOrUri)){
            return Uri.EMPTY;
        }
        if(isLocal){
            // If local file name then we need to convert to private content uri
            String filePath = FileUtils.dropAnyLocalFilePrefix(filePathOrUri);
            try {
                Context context = BaseTalsaTraApplication.getContext();
                contentUri = FileProvider
                        .getUriForFile(context, context.getPackageName()+".com.talsatra.provider", new File(filePath));
            } catch (Exception exc){
                contentUri = Uri.parse(filePath);
            }
        } else {
            // Non-local input is parsed unchanged, with no prefix handling.
            contentUri = Uri.parse(filePathOrUri);
        }
        return contentUri;
    }


    private static Intent buildOrUpdateOpenFileIntent(Intent intent, boolean newTask, boolean allowReading, Uri contentUri){
        // Reuses the given intent or starts a new ACTION_VIEW one. Flags are only added, never
        // cleared, so flags already on a passed intent remain.
        Intent result = intent != null ? intent : new Intent(Intent.ACTION_VIEW);
        if(newTask){
            result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if(allowReading){
            result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return result;
    }

    private static Intent buildOrUpdateOpenFileIntent(Intent intent, boolean newTask, boolean allowReading){
        return buildOrUpdateOpenFileIntent(intent, newTask, allowReading, null);
    }

    /**
     * Debug text of the extras as "key : value. " pairs in the bundle's key order, e.g. {a=1,
     * b=null} gives "a : 1. b : NULL. ". The result is null for no intent or no extras, and "" for
     * an empty bundle.
     */
    public static String getIntentExtras(Intent intent){
        if(intent != null){
            Bundle bundle =  intent.getExtras();
            if(bundle != null){
                StringBuilder buffer = new StringBuilder();
                for (String key: bundle.keySet()) {
                    buffer.append(key).append(" : ").append(bundle.get(key) != null ? bundle.get(key) : "NULL")
                            .append(". ");
                }
                return buffer.toString();
            }
        }
        return null;
    }
}
