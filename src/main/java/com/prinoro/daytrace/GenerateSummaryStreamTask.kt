/*
 * Starts a streamed summary. With a LiteRT engine it opens a conversation seeded with the system
 * prompt and hands tokens to a message callback; otherwise it streams through MediaPipe with a
 * progress listener. Those callbacks settle the promise later; this task settles it only when
 * setup throws.
 */
package com.prinoro.daytrace

import android.util.Log
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.ConversationConfig
import expo.modules.kotlin.Promise

internal class GenerateSummaryStreamTask(
  private val module: DayTraceAIModelModule,
  private val events: String,
  private val language: String,
  private val promise: Promise
) : Runnable {
  public override fun run() {
    try {
      if (module.liteRtEngine != null) {
        val (systemPrompt, userPrompt) = module.buildLiteRtPrompt(events, language)
        val config = ConversationConfig(Contents.of(systemPrompt))
        val conv = module.liteRtEngine!!.createConversation(config)
        // The conversation is not closed here, because the callback closes it on done or on error.
        conv.sendMessageAsync(userPrompt, StreamMessageCallback(module, promise, conv))
      } else {
        val fullPrompt = module.buildSummaryPrompt(events, language)
        Log.d("DayTraceAI", "generateSummaryStream: starting MediaPipe stream...")
        module.llmInference!!.generateResponseAsync(
          fullPrompt,
          StreamProgressListener(module, promise)
        )
      }
    } catch (e: Exception) {
      Log.e("DayTraceAI", "generateSummaryStream: FAILED — ${e.message}", e)
      promise.reject("INFERENCE_ERROR", e.message, e)
    }
  }
}
