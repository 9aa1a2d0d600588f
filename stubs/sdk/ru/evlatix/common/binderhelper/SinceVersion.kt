// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls: marks the service version since which a call exists.
package ru.evlatix.common.binderhelper

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class SinceVersion(val version: Int)
