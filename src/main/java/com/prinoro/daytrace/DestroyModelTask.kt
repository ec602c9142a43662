/*
 * Releases both runtimes and marks the model unloaded; unlike the close task, it answers no
 * promise and leaves the model path untouched.
 */
package com.prinoro.daytrace

import android.util.Log

internal class DestroyModelTask(
  private val module: DayTraceAIModelModule
) : Runnable {
  public override fun run() {
    try {
      module.liteRtEngine?.close()
      module.liteRtEngine = null
      module.llmInference?.close()
      module.llmInference = null
    } catch (e: Exception) {
      Log.w("DayTraceAI", "OnDestroy AI cleanup: ${e.message}")
    }
    module.isModelLoaded = false
  }
}
