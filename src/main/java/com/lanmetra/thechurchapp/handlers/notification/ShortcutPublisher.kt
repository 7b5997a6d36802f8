/*
 * Publishes a long-lived dynamic launcher shortcut tied to a message sender. The constructor
 * builds the sender twice from the same name and optional bitmap: a platform Person for the
 * shortcut, and an androidx Person that callers can read. publishShortcut then attaches the
 * platform Person, reuses its icon when there is one, pushes the shortcut and returns its id.
 */
package com.lanmetra.thechurchapp.handlers.notification

import android.app.Person
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import androidx.core.app.Person as CompatPerson
import androidx.core.graphics.drawable.IconCompat

class ShortcutPublisher(id: String, name: String, senderName: String, bitmap: Bitmap?) {
    private val shortcutId: String = id
    private val shortcutName: String = name
    private val sender: Person = Person.Builder()
            .setName(senderName)
            .setIcon(if (bitmap != null) Icon.createWithBitmap(bitmap) else null)
            .build()
    val compatSender: CompatPerson = CompatPerson.Builder()
            .setName(senderName)
            .setIcon(if (bitmap != null) IconCompat.createWithBitmap(bitmap) else null)
            .build()

    fun publishShortcut(context: Context, intent: Intent): String {
        var builder = ShortcutInfo.Builder(context, shortcutId)
                .setLongLived(true)
                .setIntent(intent)
                .setPerson(sender)
                .setShortLabel(shortcutName)

        // The icon is set only when a bitmap was given; otherwise the shortcut carries no icon of
        // its own.
        if (sender.icon != null) {
            builder = builder.setIcon(sender.icon)
        }

        val shortcut = builder.build()
        val shortcutManager = context.getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
        shortcutManager.pushDynamicShortcut(shortcut)

        return shortcut.id
    }
}
