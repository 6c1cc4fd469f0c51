/*
 * Wraps the calibration content in a section card so it can be used as a lazy-list item.
 */
package ch.elmera.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ch.elmera.app.audio.MicChoice
import ch.elmera.app.data.CalibrationEntity
import ch.elmera.app.service.LiveState
import ch.elmera.dsp.NoiseFloor

internal class ActiveCalibrationSectionItem(
    private val vm: CalibrationViewModel,
    private val active: State<CalibrationEntity?>,
    private val noiseFloor: State<NoiseFloor.Limit?>,
    private val mic: State<MicChoice.Resolution>,
    private val live: State<LiveState>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        SectionCard {
            // The item scope is not used; the content object is built and invoked in one step with
            // the same State holders, so its reads still trigger recomposition of this card.
            ActiveCalibrationContent(vm, active, noiseFloor, mic, live)()
        }
    }
}
