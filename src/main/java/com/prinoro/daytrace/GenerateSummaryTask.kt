/*
 * Produces a whole summary synchronously and resolves the promise with the text. It prefers the
 * LiteRT engine when one is set and otherwise uses MediaPipe.
 */
package com.prinoro.daytrace

import android.util.Log
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.ConversationConfig
import expo.modules.kotlin.Promise

internal class GenerateSummaryTask(
  private val module: DayTraceAIModelModule,
  private val events: String,
  private val language: String,
  private val promise: Promise
) : Runnable {
  public override fun run() {
    try {
      var result = ""
      if (module.liteRtEngine != null) {
        val (systemPrompt, userPrompt) = module.buildLiteRtPrompt(events, language)
        val config = ConversationConfig(Contents.of(systemPrompt))
        // use closes the conversation once the reply is read, even if sendMessage throws.
        module.liteRtEngine!!.createConversation(config).use { conv ->
          val response = conv.sendMessage(userPrompt)
          // A null reply text becomes an empty string, so the promise resolves with "" rather than
          // null.
          result = response.text ?: ""
        }
      } else {
        val fullPrompt = module.buildSummaryPrompt(events, language)
        Log.d("DayTraceAI", "generateSummary: prompt length = ${fullPrompt.length}")
        result = module.llmInference!!.generateResponse(fullPrompt) ?: ""
      }
      Log.d("DayTraceAI", "generateSummary: result length = ${result.length}")
      promise.resolve(result)
    } catch (e: Exception) {
      Log.e("DayTraceAI", "generateSummary: FAILED — ${e.message}", e)
      // The exception's class name is prefixed to its message in the rejection.
      promise.reject("INFERENCE_ERROR", "${e.javaClass.simpleName}: ${e.message}", e)
    }
  }
}
