package com.renvevex.libballyhooj.comm;

public class Constants {
    // static Strings of common Request Types
    public static class Requests {
        /**
         * A remote name in snake_case; an incoming request with it maps to
         * remoteUploadResourceWithId.
         */
        public static String UPLOAD_RESOURCE_WITH_ID = "upload_resource_with_id";
    }
}
