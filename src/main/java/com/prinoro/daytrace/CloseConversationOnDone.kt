/*
 * Closes a streaming conversation as a Runnable and swallows any exception the close throws.
 */
package com.prinoro.daytrace

import com.google.ai.edge.litertlm.Conversation

internal class CloseConversationOnDone(
  private val conv: Conversation
) : Runnable {
  public override fun run() {
    try {
      conv.close()
    } catch (ignored: Exception) {
    }
  }
}
