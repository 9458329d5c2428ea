/*
 * Maps each sharing mode to a fixed lowercase title string, and resolves a title back to its mode
 * through the companion lookup.
 */
package com.renvevex.libballyhooj.gss.models.state

enum class ShareMode(val title: String) {
    LiveVideo("live_video"),
    LibraryPhoto("library_photo"),
    /**
     * This title is "take_photo", not a form of the constant name, so fromTitle("take_photo")
     * returns CapturePhoto.
     */
    CapturePhoto("take_photo"),
    QuickKnowledge("quick_knowledge"),
    Whiteboard("whiteboard"),
    Document("document_sharing"),
    ScreenShare("screen_sharing");

    companion object {

        /**
         * Compares by exact, case-sensitive string equality, so null or an unknown title such as
         * "Live_Video" returns null instead of throwing.
         */
        fun fromTitle(
            title: String?
        ) =
            when (title) {
                LiveVideo.title -> LiveVideo
                LibraryPhoto.title -> LibraryPhoto
                CapturePhoto.title -> CapturePhoto
                QuickKnowledge.title -> QuickKnowledge
                Whiteboard.title -> Whiteboard
                Document.title -> Document
                ScreenShare.title -> ScreenShare
                else -> null
            }
    }
}
