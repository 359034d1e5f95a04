/*
 * A qualifier annotation kept in class files, for marking injected dispatchers.
 */
package tech.zenneria.callvault.di

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class IoDispatcher
