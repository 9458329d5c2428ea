package com.renvevex.lime.hlsdk.message.ai.model

import com.google.gson.annotations.SerializedName

data class FileSearchResultResponse(
    @SerializedName("search_term")
    val searchTerm: String,
    @SerializedName("files")
    private val filePairs: List<FileSearchResultPair>

) {
    // Built lazily from the pairs; a second entry with a negative index is a placeholder and is skipped
    var foundFiles: List<FileSearchResult> = listOf()
        get() {
            // This checks for null as well as empty because Gson can build the object without
            // running the initializer. An empty result is rebuilt on every read.
            if (field.isNullOrEmpty()) {
                val foundFiles = mutableListOf<FileSearchResult>()
                for (filePair in filePairs) {
                    foundFiles.add(filePair.c0)
                    // c0 is always kept. For example, three pairs whose last c1 has index -1 give
                    // five files.
                    if ((filePair.c1 != null) && (filePair.c1.fileIndex >= 0)) {
                        foundFiles.add(filePair.c1)
                    }
                }
                field = foundFiles
            }
            return field
        }
}
