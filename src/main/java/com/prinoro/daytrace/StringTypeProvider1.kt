/*
 * Stateless singleton function that returns the reflected KType of non-null String.
 */
package com.prinoro.daytrace

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProvider1 : Function0<KType> {
	override fun invoke(): KType {
		return typeOf<String>()
	}
}
