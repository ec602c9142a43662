package com.prinoro.daytrace

import kotlin.jvm.functions.Function1

class DestructuredStringConsumer : Function1<Array<out Any?>, Any> {
	/**
	 * Throws if the array is empty or its first element is not a String.
	 */
	override fun invoke(array: Array<out Any?>): Any {
		// Only checks that the first argument is a String; the value is not used.
		array[0] as String
		return Unit
	}
}
