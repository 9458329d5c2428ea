/*
 * Subclasses FileProvider with no added behaviour, so it acts exactly as FileProvider.
 */
package com.renvevex.lime.hlsdk.misc;

import androidx.core.content.FileProvider;

public class HLFileProvider extends FileProvider {}
