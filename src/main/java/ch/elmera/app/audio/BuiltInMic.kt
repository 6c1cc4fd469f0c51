package ch.elmera.app.audio

/**
 * Auswahl des eingebauten Hauptmikrofons.
 *
 * Regel: es wird NUR ein eingebautes Mikrofon gewaehlt.
 *  - genau eines -> dieses.
 *  - mehrere eingebaute -> das mit Adresse [MAIN_MIC_ADDRESS]; Fallback das erste.
 *  - keines eingebaut -> null.
 */
object BuiltInMic {

    // AudioDeviceInfo.TYPE_* als Konstanten.
    const val TYPE_BUILTIN_MIC = 15
    const val TYPE_WIRED_HEADSET = 3      // Kabel-Headset
    const val TYPE_BLE_HEADSET = 26       // LE-Audio
    const val TYPE_BLUETOOTH_SCO = 7
    const val TYPE_BLUETOOTH_A2DP = 8
    const val TYPE_HEARING_AID = 23
    const val TYPE_USB_HEADSET = 22
    const val TYPE_USB_DEVICE = 11
    const val TYPE_USB_ACCESSORY = 12
    const val TYPE_AUX_LINE = 19
    const val TYPE_LINE_ANALOG = 5
    const val TYPE_LINE_DIGITAL = 6

    /** Adresse des unteren Hauptmikrofons. */
    const val MAIN_MIC_ADDRESS = "bottom"

    /** Kompakte Routing-Sicht eines Eingabegeraets. */
    data class Device(
        val id: Int,
        val type: Int,
        val address: String = "",
        val productName: String = "",
    )

    /** Ein eingebautes Mikrofon wählen, sonst null. */
    fun pick(inputs: List<Device>): Device? {
        /**
         * Only built-in mics qualify. USB, headset or line inputs are never picked, even as the
         * sole input, so the result is null then.
         */
        val builtIn = inputs.filter { it.type == TYPE_BUILTIN_MIC }
        /**
         * The address match ignores case. If there are several built-in mics and none is at
         * "bottom", the first one in input order wins.
         */
        return builtIn.firstOrNull { it.address.equals(MAIN_MIC_ADDRESS, ignoreCase = true) }
            ?: builtIn.firstOrNull()
    }

    /** Anzeigename des gerouteten Geraets; "unbekannt" ohne Geraet. */
    fun label(routed: Device?): String =
        if (routed == null) "unbekannt" else {
            val name = typeName(routed.type)
            // A blank address shows the bare type name; otherwise e.g. "eingebautes Mikrofon
            // (bottom)".
            if (routed.address.isBlank()) name else "$name (${routed.address})"
        }

    /**
     * Unmapped types still get a label, e.g. type 2 gives "Eingang Typ 2".
     */
    fun typeName(type: Int): String = when (type) {
        TYPE_BUILTIN_MIC -> "eingebautes Mikrofon"
        TYPE_WIRED_HEADSET -> "Kabel-Headset"
        TYPE_BLE_HEADSET -> "LE-Audio-Headset"
        TYPE_BLUETOOTH_SCO -> "Bluetooth-Headset"
        TYPE_BLUETOOTH_A2DP -> "Bluetooth-Gerät"
        TYPE_HEARING_AID -> "Hörgerät"
        TYPE_USB_HEADSET -> "USB-Headset"
        TYPE_USB_DEVICE -> "USB-Mikrofon"
        TYPE_USB_ACCESSORY -> "USB-Zubehör"
        TYPE_AUX_LINE -> "Aux-Eingang"
        TYPE_LINE_ANALOG -> "Line-Eingang"
        TYPE_LINE_DIGITAL -> "Digitaleingang"
        else -> "Eingang Typ $type"
    }
}
