// Stand-in for LiteRT-LM's Conversation and messages (an on-device engine whose native library is
// Android-only). The reply is the user's text given back; streamed, it comes word by word.
package com.google.ai.edge.litertlm

sealed class Content {
    class Text(val text: String) : Content()
}

class Contents(val contents: List<Content>) {
    companion object {
        fun of(text: String) = Contents(listOf(Content.Text(text)))
    }
}

class Message(val contents: Contents)

interface MessageCallback {
    fun onMessage(message: Message)
    fun onDone()
    fun onError(throwable: Throwable)
}

class Conversation : AutoCloseable {
    private var open = true

    fun sendMessage(text: String): Message {
        check(open) { "Conversation is closed" }
        return Message(Contents.of(text.trim()))
    }

    fun sendMessageAsync(text: String, callback: MessageCallback) {
        try {
            val reply = sendMessage(text).contents.contents.filterIsInstance<Content.Text>().single().text
            Regex("\\S+\\s*").findAll(reply).forEach { callback.onMessage(Message(Contents.of(it.value))) }
            callback.onDone()
        } catch (e: Exception) {
            callback.onError(e)
        }
    }

    override fun close() {
        open = false
    }
}
