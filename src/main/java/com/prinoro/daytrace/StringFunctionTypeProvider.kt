package com.prinoro.daytrace

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns plain String as a KType, not a function type, despite the name.
 */
object StringFunctionTypeProvider : Function0<KType> {
	override fun invoke(): KType {
		return typeOf<String>()
	}
}
