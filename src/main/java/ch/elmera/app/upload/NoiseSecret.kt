package ch.elmera.app.upload

import ch.elmera.dsp.geo.LocationNoise
import java.security.SecureRandom
import java.util.Base64

/**
 * The per-user location-noise secret: 32 random bytes, persisted under
 * [UploadStore]'s atomic read-modify-write so two enqueues cannot mint
 * distinct secrets, and stable thereafter because it is mixed into every
 * noisy position — regenerate it and the same spot maps to a different cell.
 */
object NoiseSecret {
    fun getOrCreate(store: UploadStore, random: SecureRandom = SecureRandom()): ByteArray {
        // The atomic step only mints the secret when missing; validation and
        // regeneration happen outside the transaction.
        val stored = store.update { snap ->
            if (snap.noiseSecret != null) snap
            else snap.copy(noiseSecret = encode(LocationNoise.newSecret(random)))
        }
        // The transform above never returns a snapshot without a secret, so !! cannot fail here.
        val bytes = decode(stored.noiseSecret!!)
        // A wrong length counts as unreadable, just like malformed Base64.
        if (bytes != null && bytes.size == 32) return bytes
        // Unreadable secret (truncated or corrupted at rest): regenerate rather
        // than throw. A fresh secret means the session's cells re-key.
        val fresh = LocationNoise.newSecret(random)
        // Replaces whatever is stored with the fresh value, regardless of its current content.
        store.update { it.copy(noiseSecret = encode(fresh)) }
        return fresh
    }

    private fun encode(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    private fun decode(s: String): ByteArray? =
        try {
            Base64.getDecoder().decode(s)
        } catch (_: IllegalArgumentException) {
            // Malformed Base64 maps to null, so the caller regenerates instead of throwing.
            null
        }
}
