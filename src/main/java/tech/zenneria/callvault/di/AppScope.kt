package tech.zenneria.callvault.di

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/** Qualifier for the application-lifetime coroutine scope. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class AppScope
