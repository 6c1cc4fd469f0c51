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
        // The atomic step only mints the secret when missing; validation happens
        // outside it, and a regeneration re-checks inside its own.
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
        // Replaces the stored value only while it is still unreadable, so concurrent callers
        // all return the one secret that stays stored.
        val fixed = store.update { s ->
            if (s.noiseSecret?.let(::decode)?.size == 32) s else s.copy(noiseSecret = encode(fresh))
        }
        return decode(fixed.noiseSecret!!)!!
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
