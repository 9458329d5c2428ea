package com.talsatra.common.persistence;

import androidx.core.content.FileProvider;

/**
 * A generic {@link FileProvider} that can be reused across usecases
 */
public class GenericFileProvider extends FileProvider {
    /**
     * Begins with a dot, so it is a suffix for a package name rather than a full authority.
     */
    public static final String FILE_PROVIDER_PACKAGE = ".com.talsatra.provider";

}
