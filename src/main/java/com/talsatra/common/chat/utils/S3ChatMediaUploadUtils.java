/*
 * Builds and parses upload file tags of the form "<tag>%%<id>", where the id is an int request id
 * for internal message requests or a string message id for external ones. Parsing splits on the
 * separator: part 0 is the type and part 1 the id. For example,
 * generateFileTagForInternalMessageRequest("audio", 12) gives "audio%%12", which extracts back to
 * 12 and type "audio".
 */
package com.talsatra.common.chat.utils;

public class S3ChatMediaUploadUtils {

    // Media Tags:
    public static final String TAG_AUDIO = "audio";
    public static final String TAG_VIDEO = "video";
    public static final String TAG_THUMB = "thumb";
    public static final String TAG_DOC = "document";
    public static final String TAG_PDF = "pdf";
	public static final String TAG_MARKER_IMAGE = "marker_image";
	public static final String TAG_ANNOTATIONS_IMAGE = "annotations_image";

	/**
	 * The separator goes in as a format argument, so its percent signs are never read as format
	 * specifiers. split treats it as a regex, but it has no special characters.
	 */
	private static final String UPLOAD_TAG_SEPARATOR = "%%";

	public static String generateFileTagForInternalMessageRequest(String tag, int requestId) {
		return String.format("%s%s%d", tag, UPLOAD_TAG_SEPARATOR, requestId);
	}

	/**
	 *
	 * @param fileNameTag the tag contains the requestId
	 * @return -1 on error, other wise the requestId.
	 */
	public static int extractRequestIDFromTagForInternalMessageRequest(String fileNameTag) {
		try{
			// A tag without the separator splits into one part, so index 1 throws and -1 is
			// returned. A non-numeric id also gives -1. A null tag is not caught.
			return Integer.parseInt(fileNameTag.split(UPLOAD_TAG_SEPARATOR)[1]);
		}
		catch (ArrayIndexOutOfBoundsException | NumberFormatException e){
			return -1;
		}
	}

	public static String generateFileTagForExternalMessageRequest(String tag, String messageId) {
		return String.format("%s%s%s", tag, UPLOAD_TAG_SEPARATOR, messageId);
	}

	/**
	 *
	 * @param fileNameTag the tag contains the messageID
	 * @return null on error, other wise the messageID.
	 */
	public static String extractMessageIDFromTagForExternalMessageRequest(String fileNameTag) {
		try{
			// If the id itself contains "%%", only the text up to that point is returned.
			return fileNameTag.split(UPLOAD_TAG_SEPARATOR)[1];
		}
		catch (ArrayIndexOutOfBoundsException e){
			return null;
		}
	}

	public static String extractTypeFromTag(String fileNameTag) {
		return fileNameTag.split(UPLOAD_TAG_SEPARATOR)[0];
	}

}
