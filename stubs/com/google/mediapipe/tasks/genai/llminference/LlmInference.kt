// Stand-in for MediaPipe's LLM Inference task (an on-device engine, not served). It loads no weights:
// it checks the model file and answers with the user's text of the prompt, turn markers left out.
package com.google.mediapipe.tasks.genai.llminference

import android.content.Context
import java.io.File

fun interface ProgressListener<T> {
    fun run(partialResult: T?, done: Boolean)
}

class LlmInference private constructor() : AutoCloseable {
    private var open = true

    fun generateResponse(prompt: String): String {
        check(open) { "LlmInference is closed" }
        return prompt.replace(TURN_MARKER, "").trim()
    }

    /** Gives the reply in word-sized pieces, then an empty piece with done. */
    fun generateResponseAsync(prompt: String, listener: ProgressListener<String>) {
        // Runs on the caller's thread and returns only after done. MediaPipe's async call instead
        // returns a future and streams from its own thread.
        Regex("\\S+\\s*").findAll(generateResponse(prompt)).forEach { listener.run(it.value, false) }
        listener.run("", true)
    }

    override fun close() {
        open = false
    }

    class LlmInferenceOptions private constructor(val modelPath: String?, val maxTokens: Int) {
        class Builder {
            private var modelPath: String? = null
            private var maxTokens = 512

            fun setModelPath(modelPath: String?) = apply { this.modelPath = modelPath }
            fun setMaxTokens(maxTokens: Int) = apply { this.maxTokens = maxTokens }
            fun build() = LlmInferenceOptions(modelPath, maxTokens)
        }

        companion object {
            fun builder() = Builder()
        }
    }

    companion object {
        private val TURN_MARKER = Regex("<(start|end)_of_turn>(user|model)?")

        /** Refuses a model file that is missing or unreadable, or no path at all. */
        fun createFromOptions(context: Context, options: LlmInferenceOptions): LlmInference {
            val path = requireNotNull(options.modelPath) { "No model path given" }
            require(File(path).let { it.isFile && it.canRead() }) { "Cannot read model file $path" }
            return LlmInference()
        }
    }
}
