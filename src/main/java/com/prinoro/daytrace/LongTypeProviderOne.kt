/*
 * Supplies the reflected KType for Long when invoked as a zero-argument function.
 */
package com.prinoro.daytrace

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object LongTypeProviderOne : Function0<KType> {
  public override operator fun invoke(): KType = typeOf<Long>()
}
