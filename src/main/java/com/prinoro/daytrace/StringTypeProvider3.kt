/*
 * A singleton Function0 whose invoke builds typeOf<String>(), so the String KType can be handed
 * around as a supplier value.
 */
package com.prinoro.daytrace

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Yields the non-nullable String type, like the other numbered String providers.
 */
object StringTypeProvider3 : Function0<KType> {
	override fun invoke(): KType {
		return typeOf<String>()
	}
}
