/*
 * Closes a conversation after a stream error and discards any exception raised while closing.
 */
package com.prinoro.daytrace

import com.google.ai.edge.litertlm.Conversation

internal class CloseConversationOnError(
  private val conv: Conversation
) : Runnable {
  public override fun run() {
    try {
      conv.close()
    } catch (ignored: Exception) {
    }
  }
}
