/*
 * Supplies the reflected KType of the Expo Promise class when invoked as a zero-argument function.
 */
package com.prinoro.daytrace

import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object PromiseTypeProviderTwo : Function0<KType> {
  public override operator fun invoke(): KType = typeOf<Promise>()
}
