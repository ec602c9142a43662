/*
 * Stateless object implementing Function0, answering each invoke with String's non-null KType.
 */
package com.prinoro.daytrace

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProvider5 : Function0<KType> {
	override fun invoke(): KType {
		return typeOf<String>()
	}
}
