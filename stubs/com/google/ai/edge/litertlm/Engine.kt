// Stand-in for LiteRT-LM's Engine (an on-device engine whose native library is Android-only).
// It loads no weights: it checks the model file and answers from the prompt it gets.
package com.google.ai.edge.litertlm

import java.io.File

sealed class Backend {
    class GPU : Backend()
    class CPU : Backend()
}

class EngineConfig(val modelPath: String, val backend: Backend, val cacheDir: String? = null)

class SamplerConfig(val topK: Int, val topP: Double, val temperature: Double)

class SessionConfig(val samplerConfig: SamplerConfig)

class ConversationConfig(val systemInstruction: Contents? = null)

class Engine(private val config: EngineConfig) : AutoCloseable {
    private var initialized = false

    /** Refuses a model file that is missing or unreadable. */
    fun initialize() {
        val model = File(config.modelPath)
        require(model.isFile && model.canRead()) { "Cannot read model file ${config.modelPath}" }
        initialized = true
    }

    fun createSession(config: SessionConfig): Session {
        check(initialized) { "Engine is not initialized" }
        return Session()
    }

    /**
     * ConversationConfig is ignored, so a system instruction never shapes the reply. LiteRT-LM, by
     * contrast, conditions the conversation on it.
     */
    fun createConversation(config: ConversationConfig): Conversation {
        check(initialized) { "Engine is not initialized" }
        return Conversation()
    }

    override fun close() {
        initialized = false
    }
}

class Session : AutoCloseable {
    override fun close() {}
}
