package ch.elmera.app.audio

import android.media.AudioDeviceInfo
import java.security.MessageDigest

/**
 * Die Mikrofon-Wahl als reine Logik: Gruppierung, Auswahllisten-Zeilen,
 * Namensfindung und die Wieder-Erkennung eines gewaehlten Geraets.
 * Alles hier bekommt eingefrorene Eingabedaten.
 */
object MicChoice {

    /** Der Schluessel fuer das Eingebaute -- auch der Vorgabewert ohne jede Wahl. */
    const val BUILTIN = "builtin"

    /** Die vier bewusst klaren Typen. */
    enum class Kind(val id: String) {
        /**
         * These ids are the part of every key before the colon. Changing one changes every key of
         * that kind, and earlier chosen keys stop matching.
         */
        BUILTIN("builtin"),
        WIRED("wired"),
        USB("usb"),
        BLUETOOTH("bluetooth"),
    }

    /** Was der Benutzer gewaehlt hat: Schluessel und angezeigter Name. */
    data class Chosen(val key: String, val label: String)

    /**
     * Was [resolve] daraus macht: das Mikrofon plus den Text fuer seine Statuszeile.
     * Bei Ausweichen auf das Eingebaute beschreiben [key]/[label] das Eingebaute,
     * nicht das Gewaehlte.
     */
    data class Resolution(
        val key: String,
        val label: String,
        val device: BuiltInMic.Device?,
        val status: String,
    ) {
        /**
         * This is derived from the key, so every fallback resolution counts as built-in.
         */
        val builtIn: Boolean get() = isBuiltIn(key)
    }

    fun isBuiltIn(key: String): Boolean = key == BUILTIN

    /** Ordnet einen Geraetetyp einer [Kind] zu; unbekannte Typen ergeben null. */
    fun kindOf(type: Int): Kind? = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> Kind.BUILTIN
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_LINE_ANALOG,
        AudioDeviceInfo.TYPE_LINE_DIGITAL,
        AudioDeviceInfo.TYPE_AUX_LINE -> Kind.WIRED
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_ACCESSORY,
        AudioDeviceInfo.TYPE_USB_HEADSET -> Kind.USB
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_HEARING_AID,
        AudioDeviceInfo.TYPE_BLE_HEADSET -> Kind.BLUETOOTH
        else -> null
    }

    /** Ob wir diesen Eintrag benutzen KOENNEN -- nicht nur zeigen. */
    fun usable(type: Int): Boolean =
        type != AudioDeviceInfo.TYPE_BLUETOOTH_SCO &&
            type != AudioDeviceInfo.TYPE_BLUETOOTH_A2DP &&
            type != AudioDeviceInfo.TYPE_HEARING_AID &&
            kindOf(type) != null

    /**
     * Schluessel: das Eingebaute bekommt den festen Wert [BUILTIN]; jedes andere
     * Geraet `<art>:<hash>` aus Typ, Produktname und Adresse, unbekannte Typen
     * `other:<hash>`.
     */
    fun key(d: BuiltInMic.Device): String {
        val kind = kindOf(d.type) ?: return "other:${hash(d)}"
        if (kind == Kind.BUILTIN) return BUILTIN
        return "${kind.id}:${hash(d)}"
    }

    private fun hash(d: BuiltInMic.Device): String {
        // The device id is left out of the hash, so the key depends only on type, trimmed product
        // name and trimmed address. Two devices that agree on all three get the same key, and
        // options() lists only the first.
        val ident = "${d.type}|${d.productName.trim()}|${d.address.trim()}"
        val digest = MessageDigest.getInstance("SHA-256").digest(ident.toByteArray())
        // Only the first 8 digest bytes are kept, each as two lowercase hex digits, giving 16
        // characters; for example, bytes 0x0a and 0xff become "0aff".
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }

    /** Die Art-ID vor dem Doppelpunkt. */
    fun kindId(key: String): String = key.substringBefore(':')

    /** Der Name, den wir dem Benutzer zeigen: Typname, dahinter der Produktname in Klammern, falls vorhanden. */
    fun label(d: BuiltInMic.Device): String {
        // The built-in microphone always gets the fixed label, whatever its product name.
        if (d.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) return BUILTIN_LABEL
        val product = d.productName.trim()
        return if (product.isNotEmpty()) "${BuiltInMic.typeName(d.type)} ($product)"
            else BuiltInMic.typeName(d.type)
    }

    data class Option(
        val key: String,
        val label: String,
        val usable: Boolean,
        /** true = das Eingebaute: Vorgabe, solange nichts gewaehlt ist. */
        val standard: Boolean,
    )

    /**
     * Die Eintraege, die die Auswahl anzeigt: das Eingebaute, falls [BuiltInMic.pick]
     * eines findet, dann jedes erkannte externe Geraet. Doppelte Schluessel erscheinen
     * nur einmal.
     */
    fun options(inputs: List<BuiltInMic.Device>): List<Option> {
        val out = mutableListOf<Option>()
        /**
         * Built-in devices are shown only through pick(). The loop below skips them.
         */
        if (BuiltInMic.pick(inputs) != null) {
            out += Option(BUILTIN, BUILTIN_LABEL, usable = true, standard = true)
        }
        for (d in inputs) {
            val kind = kindOf(d.type)
            // Unbekannte Typen und das Eingebaute (schon als Standard oben) auslassen:
            if (kind == null || kind == Kind.BUILTIN) continue
            val k = key(d)
            if (out.any { it.key == k }) continue
            out += Option(k, label(d), usable(d.type), standard = false)
        }
        return out
    }

    /**
     * Die fertige Zeilenfolge der Auswahl. Feste Reihenfolge: Standard oben, dann die
     * angeschlossenen; das GEWAEHLTE bleibt immer erreichbar, das getroffene ist immer
     * markiert.
     */
    fun rows(chosen: Chosen?, inputs: List<BuiltInMic.Device>): List<Row> {
        // With nothing chosen, the built-in row is the selected one.
        val sel = chosen?.key ?: BUILTIN
        val options = options(inputs)
        val rows = options.map { o ->
            Row(
                option = o,
                note = when {
                    o.standard -> "Standard"
                    !o.usable -> "nicht nutzbar"
                    else -> null
                },
                selected = o.key == sel,
                selectable = o.usable,
            )
        }.toMutableList()

        // Das Eingebaute fehlte -> trotzdem oben, als Standard.
        if (options.none { it.key == BUILTIN }) {
            // The built-in row is added even when pick() found no device, so the default row is
            // always present.
            rows.add(0, Row(Option(BUILTIN, BUILTIN_LABEL, true, true), "Standard", sel == BUILTIN, true))
        }
        // Das GEWAEHLTE hat sich verabschiedet: nie stillschweigend durch etwas
        // anderes ersetzen -- erreichbar zeigen, damit der Benutzer es bewusst loest.
        if (chosen != null && !isBuiltIn(chosen.key) && options.none { it.key == chosen.key }) {
            // A chosen device that is no longer present is appended last. It stays marked as
            // selected but cannot be selected again.
            rows.add(Row(Option(chosen.key, chosen.label, true, false), "nicht verbunden", true, false))
        }
        return rows
    }

    data class Row(
        val option: Option,
        val note: String?,
        val selected: Boolean,
        val selectable: Boolean,
    )

    /**
     * Was ein Start nutzt.
     *
     * Gewaehlt und anwesend -> genau diesen Eintrag; nicht eingesteckt oder nicht
     * benutzbar -> das EINGEBAUTE mit klarer Statuszeile.
     */
    fun resolve(chosen: Chosen?, inputs: List<BuiltInMic.Device>): Resolution {
        /**
         * The device may be null when pick() finds none. This is still the built-in resolution.
         */
        val builtIn = Resolution(BUILTIN, BUILTIN_LABEL, BuiltInMic.pick(inputs), STATUS_BUILTIN)
        if (chosen == null || chosen.key == BUILTIN) return builtIn

        /**
         * Entries of unknown type are skipped, so a chosen "other:" key always falls back as not
         * connected.
         */
        val found = inputs.firstOrNull { kindOf(it.type) != null && key(it) == chosen.key }
            ?: return builtIn.copy(status = STATUS_NOT_CONNECTED)
        /**
         * A chosen Bluetooth SCO, A2DP or hearing-aid entry is found but not usable, so the
         * built-in microphone is used with its own status.
         */
        if (!usable(found.type)) return builtIn.copy(status = STATUS_NOT_USABLE)
        return Resolution(chosen.key, label(found), found, "Mikrofon: ${label(found)}")
    }

    /** Die Quelle fuer die Uebertragung: beim Eingebauten unveraendert, sonst mit angehaengter Art-ID. */
    fun wireAudioSource(source: String, key: String): String =
        if (isBuiltIn(key)) source else "$source+${kindId(key)}"

    /**
     * Ob das tatsaechlich geroutete Geraet zur Wahl passt.
     *  - `true`  = es stimmt (auch wenn kein Geraet aufgeloest wurde),
     *  - `false` = es weicht ab,
     *  - `null`  = noch kein geroutetes Geraet bekannt.
     */
    fun routeMatches(r: Resolution, routed: BuiltInMic.Device?): Boolean? {
        // With no resolved device there is nothing to compare against, so this counts as a match.
        val d = r.device ?: return true
        if (routed == null) return null
        // The built-in microphone matches by type alone. An external one matches by the same id
        // or, failing that, by the same key.
        return if (r.builtIn) routed.type == AudioDeviceInfo.TYPE_BUILTIN_MIC
            else routed.id == d.id || key(routed) == r.key
    }

    /** Fehlertext mit Praefix; die Routen-Meldung steht fuer sich allein. */
    fun errorText(prefix: String, message: String?): String =
        if (message == ROUTE_MESSAGE) ROUTE_MESSAGE else prefix + message.orEmpty()

    const val BUILTIN_LABEL = "Eingebautes Mikrofon"

    const val STATUS_BUILTIN = "Mikrofon: eingebaut"

    const val STATUS_NOT_CONNECTED = "Mikrofon: eingebaut (gewähltes nicht verbunden)"

    const val STATUS_NOT_USABLE = "Mikrofon: eingebaut (gewähltes nicht nutzbar)"

    const val ROUTE_MESSAGE = "Android nimmt ein anderes Mikrofon als das gewählte. Bitte nochmals starten."
}
