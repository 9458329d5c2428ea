/*
 * Two kinds of shared knowledge content: PDF or image.
 */
package com.renvevex.lime.hlsdk.events

enum class KnowledgeType {
    PDF, IMAGE
}
