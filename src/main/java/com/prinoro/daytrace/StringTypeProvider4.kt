/*
 * Singleton Function0 with no state whose invoke yields non-nullable String KType.
 */
package com.prinoro.daytrace

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProvider4 : Function0<KType> {
	override fun invoke(): KType {
		return typeOf<String>()
	}
}
