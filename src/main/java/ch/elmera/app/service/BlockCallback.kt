package ch.elmera.app.service

/** The capture's per-block hook, forwarding each block to [MeasurementService.onBlock]. */
internal fun MeasurementService.blockCallback(): (FloatArray, Int) -> Unit =
    { block, frames -> onBlock(block, frames) }
