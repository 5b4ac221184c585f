/*
 * A Gson strategy that skips fields annotated with Exclude. It never skips classes, and a null
 * field is kept.
 */
package io.vallavik.adnetwork.internal

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes

class AnnotationExclusionStrategy : ExclusionStrategy {
    override fun shouldSkipField(f: FieldAttributes?): Boolean {
        return f?.getAnnotation(Exclude::class.java) != null
    }

    override fun shouldSkipClass(clazz: Class<*>?) = false
}
