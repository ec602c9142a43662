/*
 * Forwards each MediaPipe partial result as a DayTraceToken event, sending null as an empty token,
 * and resolves the promise once done is true.
 */
package com.prinoro.daytrace

import com.google.mediapipe.tasks.genai.llminference.ProgressListener
import expo.modules.kotlin.Promise

internal class StreamProgressListener(
  private val module: DayTraceAIModelModule,
  private val promise: Promise
) : ProgressListener<String> {
  public override fun run(partialResult: String?, done: Boolean) {
    module.sendEvent("DayTraceToken", mapOf("token" to (partialResult ?: ""), "isComplete" to done))
    if (done) {
      promise.resolve("done")
    }
  }
}
