/*
 * Relays LiteRT streaming output as DayTraceToken events. Each chunk is sent with isComplete
 * false, and a final empty token is sent with isComplete true. On done or error it queues the
 * conversation close on the module's AI executor and then settles the promise.
 */
package com.prinoro.daytrace

import android.util.Log
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.MessageCallback
import expo.modules.kotlin.Promise

class StreamMessageCallback internal constructor(
  private val module: DayTraceAIModelModule,
  private val promise: Promise,
  private val conv: Conversation
) : MessageCallback {
  public override fun onMessage(message: Message) {
    val text = message.text
    // Null chunk text is sent as an empty token.
    module.sendEvent("DayTraceToken", mapOf("token" to (text ?: ""), "isComplete" to false))
  }

  public override fun onDone() {
    module.sendEvent("DayTraceToken", mapOf("token" to "", "isComplete" to true))
    module.aiExecutor.submit(CloseConversationOnDone(conv))
    promise.resolve("done")
  }

  public override fun onError(throwable: Throwable) {
    Log.e("DayTraceAI", "generateSummaryStream: LiteRT stream error", throwable)
    module.aiExecutor.submit(CloseConversationOnError(conv))
    promise.reject("INFERENCE_ERROR", throwable.message, throwable)
  }
}
