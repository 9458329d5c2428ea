package com.renvevex.lime.hlsdk.models.gss

// Purpose for AI chat
private const val AI_CHAT_PURPOSE = "hl-chat-ai"

// Purpose for AI chat (internal)
private const val AI_CHAT_INTERNAL_PURPOSE = "hl-chat-ai-internal"
