@file:JvmName("DayTraceAIModelModuleKt")

package com.prinoro.daytrace

import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Message

// First text part of the message, or null if it has none.
internal val Message.text: String?
    get() {
        // Only the first text part is returned; any later text parts are not joined.
        return contents.contents.filterIsInstance<Content.Text>().firstOrNull()?.text
    }
