/*
 * Checks that the loaded model answers a fixed greeting and resolves with its reply. With LiteRT
 * it sends one message in a conversation that is closed afterwards. With MediaPipe it sends a
 * hand-built turn-formatted prompt and, on a blank reply, retries once with a simpler question,
 * prefixing any answer with [Fallback]. Blank replies reject with EMPTY_RESPONSE, and exceptions
 * reject with INFERENCE_ERROR unless their message starts with EMPTY_RESPONSE.
 */
package com.prinoro.daytrace

import android.util.Log
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.ConversationConfig
import expo.modules.kotlin.Promise

internal class TestModelTask(
  private val module: DayTraceAIModelModule,
  private val promise: Promise
) : Runnable {
  public override fun run() {
    try {
      if (module.liteRtEngine != null) {
        val config =
          ConversationConfig(Contents.of("You are a helpful assistant."))
        module.liteRtEngine!!.createConversation(config).use { conv ->
          val response = conv.sendMessage("Say hello and confirm you are working.")
          val text: String? = response.text
          if (text != null && !text.isBlank()) {
            promise.resolve(text)
          } else {
            promise.reject("EMPTY_RESPONSE", "Model returned empty.", null)
          }
        }
        // Returning here keeps execution out of the MediaPipe path, which dereferences
        // llmInference with !!.
        return
      }
      Log.d("DayTraceAI", "testModel: running test prompt...")
      // The MediaPipe path writes the turn markers itself, whereas the LiteRT path passes a system
      // prompt through ConversationConfig.
      val testPrompt =
        "<start_of_turn>user\nSay hello and tell me you are working.\n<end_of_turn>\n<start_of_turn>model\n"
      val result: String? = module.llmInference!!.generateResponse(testPrompt)
      Log.d("DayTraceAI", "testModel: result = '${result?.take(300)}'")
      if (result != null && !result.isBlank()) {
        promise.resolve(result)
        return
      }
      Log.w("DayTraceAI", "testModel: empty, trying fallback...")
      val fallbackPrompt =
        "<start_of_turn>user\nWhat is 1+1?\n<end_of_turn>\n<start_of_turn>model\n"
      val fallbackResult: String? = module.llmInference!!.generateResponse(fallbackPrompt)
      if (fallbackResult != null && !fallbackResult.isBlank()) {
        promise.resolve("[Fallback] $fallbackResult")
      } else {
        promise.reject("EMPTY_RESPONSE", "Model returned empty. May be corrupt.", null)
      }
    } catch (e: Exception) {
      Log.e("DayTraceAI", "testModel: FAILED — ${e.message}", e)
      promise.reject(
        if (e.message?.startsWith("EMPTY_RESPONSE") == true) "EMPTY_RESPONSE" else "INFERENCE_ERROR",
        "${e.javaClass.simpleName}: ${e.message}",
        e
      )
    }
  }
}
