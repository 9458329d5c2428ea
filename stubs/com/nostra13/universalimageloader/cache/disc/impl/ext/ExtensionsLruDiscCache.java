/* Stand-in for Universal Image Loader's ExtensionsLruDiscCache, which no registry here serves:
 * the served LruDiskCache does the caching. */
package com.nostra13.universalimageloader.cache.disc.impl.ext;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.io.File;
import java.io.IOException;

public class ExtensionsLruDiscCache extends LruDiskCache {

    public ExtensionsLruDiscCache(File cacheDir, FileNameGenerator fileNameGenerator, long cacheMaxSize) throws IOException {
        super(cacheDir, fileNameGenerator, cacheMaxSize);
    }
}
