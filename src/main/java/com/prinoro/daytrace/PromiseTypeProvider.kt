/*
 * Stateless singleton function returning the reflected KType of the Expo modules Promise.
 */
package com.prinoro.daytrace

import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseTypeProvider : Function0<KType> {
	override fun invoke(): KType {
		return typeOf<Promise>()
	}
}
