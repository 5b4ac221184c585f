package io.vallavik.adnetwork.internal

/**
 * Marks a field that AnnotationExclusionStrategy keeps out of Gson's JSON.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class Exclude
