package com.prinoro.daytrace

import kotlin.jvm.functions.Function1

class DestructuredIntConsumer : Function1<Array<out Any?>, Any> {
	/**
	 * An empty array or a non-Number first element throws; 3.9 would become 3.
	 */
	override fun invoke(array: Array<out Any?>): Any {
		// Only checks that the first argument is a number; the value is not used.
		(array[0] as Number).toInt()
		return Unit
	}
}
