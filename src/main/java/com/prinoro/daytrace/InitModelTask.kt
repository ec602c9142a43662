/*
 * Loads the on-device model and picks the runtime by file extension. A .litertlm file starts a
 * LiteRT-LM engine with a disk cache, and any other file starts a MediaPipe LlmInference. Any
 * runtime already held is released first and the loaded flag and path cleared, so a failed load
 * does not leave the previous model marked loaded. On success it records the path, sets the flag
 * and resolves with the selected model name. A missing or unreadable file, or any exception,
 * rejects with INIT_ERROR.
 */
package com.prinoro.daytrace

import android.content.Context
import android.util.Log
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import expo.modules.kotlin.Promise
import java.io.File

internal class InitModelTask(
  private val module: DayTraceAIModelModule,
  private val context: Context,
  private val promise: Promise
) : Runnable {
  public override fun run() {
    try {
      Log.d("DayTraceAI", "initModel: releasing any previously active runtime")
      try {
        module.liteRtEngine?.close()
        module.liteRtEngine = null
        module.llmInference?.close()
        module.llmInference = null
      } catch (e: Exception) {
        Log.w("DayTraceAI", "initModel: pre-init cleanup (non-fatal): ${e.message}")
      }
      // These are cleared before the file is looked up, so the early returns below leave the
      // module unloaded.
      module.isModelLoaded = false
      module.currentModelPath = null

      val modelPath = module.findModelFile(context)
      if (modelPath == null) {
        // This only logs the names and sizes of files in the models directory; nothing is changed.
        val modelsDir = File(context.filesDir, "models")
        if (modelsDir.exists()) {
          for (f in modelsDir.listFiles() ?: emptyArray()) {
            Log.d("DayTraceAI", "  - ${f.name} (${f.length()} bytes)")
          }
        }
        promise.reject("INIT_ERROR", "No model file found. Download the model first.", null)
        return
      }
      val modelFile = File(modelPath)
      Log.d("DayTraceAI", "initModel: ${modelFile.length()} bytes, readable=${modelFile.canRead()}")
      if (!modelFile.canRead()) {
        promise.reject("INIT_ERROR", "Model file not readable: $modelPath", null)
        return
      }

      if (modelPath.endsWith(".litertlm")) {
        Log.d("DayTraceAI", "initModel: starting LiteRT-LM Engine (backend=${module.selectBackend()})...")
        val cacheDir = File(context.cacheDir, "litert_model_cache")
        if (!cacheDir.exists()) cacheDir.mkdirs()
        // Remaining engine options keep their defaults; only the cache directory is set.
        val config =
          EngineConfig(modelPath, module.selectBackend(), cacheDir = cacheDir.absolutePath)
        module.liteRtEngine = Engine(config)
        // The engine is stored before initialize, so if initialize throws, the catch below can
        // still reach it and close it.
        module.liteRtEngine!!.initialize()
        module.isModelLoaded = true
        module.currentModelPath = modelPath
        Log.d("DayTraceAI", "initModel: LiteRT-LM ready (cache=${cacheDir.absolutePath})")
      } else {
        Log.d("DayTraceAI", "initModel: starting MediaPipe LlmInference...")
        val options =
          LlmInference.LlmInferenceOptions.builder().setModelPath(modelPath).setMaxTokens(512).build()
        module.llmInference = LlmInference.createFromOptions(context, options)
        module.isModelLoaded = true
        module.currentModelPath = modelPath
        Log.d("DayTraceAI", "initModel: MediaPipe ready")
      }
      Log.d("DayTraceAI", "initModel: SUCCESS from $modelPath")
      promise.resolve("Model initialized: ${module.getSelectedModelName()}")
    } catch (e: Exception) {
      val errorDetail = "initModel: FAILED — ${e.javaClass.simpleName}: ${e.message}"
      Log.e("DayTraceAI", errorDetail, e)
      // Undoes any partial load so that later tasks see no runtime and an unloaded flag.
      try { module.liteRtEngine?.close() } catch (ignored: Exception) {}
      module.liteRtEngine = null
      module.llmInference = null
      module.isModelLoaded = false
      promise.reject("INIT_ERROR", "${e.javaClass.simpleName}: ${e.message}", e)
    }
  }
}
