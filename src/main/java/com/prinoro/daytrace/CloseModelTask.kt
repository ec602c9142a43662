/*
 * A Runnable that releases whichever inference runtime the module holds, clears its loaded flag
 * and model path, and resolves the promise with null.
 */
package com.prinoro.daytrace

import android.util.Log
import expo.modules.kotlin.Promise

internal class CloseModelTask(
  private val module: DayTraceAIModelModule,
  private val promise: Promise
) : Runnable {
  public override fun run() {
    Log.d("DayTraceAI", "closeModel: releasing resources")
    try {
      module.liteRtEngine?.close()
      module.liteRtEngine = null
      module.llmInference?.close()
      module.llmInference = null
    } catch (e: Exception) {
      Log.w("DayTraceAI", "closeModel: non-fatal: ${e.message}")
    }
    // This runs after the catch, so the state is cleared and the promise resolved even when a
    // close throws.
    module.isModelLoaded = false
    module.currentModelPath = null
    Log.d("DayTraceAI", "closeModel: done")
    promise.resolve(null)
  }
}
