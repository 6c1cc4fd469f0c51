@file:JvmName("ElmeRaAppKt")

package ch.elmera.app

import android.content.Context

/**
 * Throws if the application class is not ElmeRaApp, and throws before onCreate has assigned the
 * container.
 */
val Context.container: AppContainer get() = (applicationContext as ElmeRaApp).container
