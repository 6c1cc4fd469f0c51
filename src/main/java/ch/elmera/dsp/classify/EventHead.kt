package ch.elmera.dsp.classify

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.math.exp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A trained event-head classifier: per-feature standardization with median imputation of
 * NaN inputs, a one-hidden-layer ReLU MLP, sigmoid class scores, and a per-class
 * threshold decision. Weights are loaded from a JSON artifact.
 *
 * Scratch buffers are shared between calls, so [predict] is synchronized.
 */
class EventHead private constructor(
  override val name: String,
  override val inputNames: List<String>,
  override val classes: List<String>,
  private val median: DoubleArray,
  private val mean: DoubleArray,
  private val scale: DoubleArray,
  private val w1: FloatArray, // [inputs, hidden] row-major
  private val b1: FloatArray, // [hidden]
  private val w2: FloatArray, // [hidden, outputs] row-major
  private val b2: FloatArray, // [outputs]
  val hidden: Int,
  val enabled: BooleanArray,
  val thresholds: DoubleArray,
) : EventHeadClassifier
{
  // These scratch buffers are reused by every [predict] call instead of being reallocated.
  private val standardized = DoubleArray(inputNames.size)
  private val hiddenActivations = DoubleArray(hidden)

  /** The inputs absent from [available]; evaluating anyway would impute them with medians. */
  fun missingInputs(available: Set<String>): List<String> = inputNames.filter { it !in available }

  // Concurrent calls would overwrite each other's standardized and hidden values in the shared
  // buffers.
  @Synchronized
  override fun predict(inputs: DoubleArray): DoubleArray {
    // Inputs must follow [inputNames] order and length.
    require(inputs.size == inputNames.size)
    for (i in standardized.indices) {
      // Example: a NaN with median 2, mean 1 and scale 0.5 standardizes to (2 - 1) / 0.5 = 2.
      val value = if (inputs[i].isNaN()) median[i] else inputs[i]
      standardized[i] = (value - mean[i]) / scale[i]
    }
    for (h in 0 until hidden) {
      var sum = b1[h].toDouble()
      // Element (i, h) of W1 sits at i * hidden + h. With hidden 64, (2, 5) is index 133.
      for (i in standardized.indices) sum += standardized[i] * w1[i * hidden + h]
      hiddenActivations[h] = if (sum > 0.0) sum else 0.0 // ReLU
    }
    // The result is a fresh array, so callers may keep it after the next call.
    return DoubleArray(classes.size) { c ->
      var s = b2[c].toDouble()
      // Element (h, c) of W2 sits at h * classes.size + c.
      for (h in 0 until hidden) s += hiddenActivations[h] * w2[h * classes.size + c]
      // This maps to (0, 1); s = 0 gives 0.5.
      1.0 / (1.0 + exp(-s)) // sigmoid
    }
  }

  /** A class fires when the head enables it and its score reaches the threshold. */
  override fun decide(scores: DoubleArray): List<String> =
    classes.indices
      .filter { enabled[it] && scores[it] >= thresholds[it] }
      .map { classes[it] }

  companion object {
    const val DEFAULT_RESOURCE = "/ch/elmera/dsp/head/head_F1_MLP_v2.json"

    /** Load the bundled default head; the resource's basename is appended to the head's name. */
    fun loadDefault(): EventHead {
      val stream =
        requireNotNull(EventHead::class.java.getResourceAsStream(DEFAULT_RESOURCE)) {
          "missing $DEFAULT_RESOURCE"
        }
      // This yields "head_F1_MLP_v2", which is appended to the artifact's name as
      // "/head_F1_MLP_v2".
      val name = DEFAULT_RESOURCE.substringAfterLast('/').removeSuffix(".json")
      // The stream is closed even if parsing throws.
      return stream.use { parse(it.readBytes().toString(Charsets.UTF_8), "/$name") }
    }

    /** Parse a head JSON. [nameSuffix] is appended to the artifact's declared name. */
    fun parse(json: String, nameSuffix: String = ""): EventHead {
      val root = Json.parseToJsonElement(json).jsonObject
      val inputs = root.strings("inputs")
      val classes = root.strings("classes")
      val b1Shape = root.getValue("b1").jsonObject.getValue("shape").jsonArray
      // The hidden width comes from b1's declared shape. The tensor checks then make W1 and W2
      // agree with it.
      val hidden = b1Shape[0].jsonPrimitive.int
      val enabledJson = root.getValue("enabled").jsonObject
      val thresholdsJson = root.getValue("thresholds").jsonObject
      val baseName = root["name"]?.jsonPrimitive?.content ?: "event-head"
      // A class missing from "enabled" is disabled. A class missing from "thresholds" gets NaN,
      // and score >= NaN is always false, so it never fires.
      return EventHead(
        name = "$baseName$nameSuffix",
        inputNames = inputs,
        classes = classes,
        median = root.doubles("median"),
        mean = root.doubles("mean"),
        scale = root.doubles("scale"),
        w1 = root.tensor("W1", inputs.size, hidden),
        b1 = root.tensor("b1", hidden),
        w2 = root.tensor("W2", hidden, classes.size),
        b2 = root.tensor("b2", classes.size),
        hidden = hidden,
        enabled = BooleanArray(classes.size) { (enabledJson[classes[it]] as? JsonPrimitive)?.boolean ?: false },
        thresholds = DoubleArray(classes.size) { (thresholdsJson[classes[it]] as? JsonPrimitive)?.double ?: Double.NaN },
      ).also {
        // The statistics are indexed by input position in [predict], so each array needs one entry
        // per input.
        require(
          it.median.size == inputs.size && it.mean.size == inputs.size && it.scale.size == inputs.size,
        )
      }
    }

    private fun JsonObject.strings(key: String): List<String> =
      getValue(key).jsonArray.map { it.jsonPrimitive.content }

    private fun JsonObject.doubles(key: String): DoubleArray =
      getValue(key).jsonArray.map { it.jsonPrimitive.double }.toDoubleArray()

    /** Decode a b64 float32-LE tensor, requiring its declared shape to match [expected]. */
    private fun JsonObject.tensor(key: String, vararg expected: Int): FloatArray {
      val node = getValue(key).jsonObject
      val shape = node.getValue("shape").jsonArray.map { it.jsonPrimitive.int }
      // The declared shape must match exactly, including rank and dimension order.
      require(shape == expected.toList()) { "$key: shape $shape, expected ${expected.toList()}" }
      val buffer =
        ByteBuffer.wrap(Base64.getDecoder().decode(node.getValue("b64").jsonPrimitive.content))
          .order(ByteOrder.LITTLE_ENDIAN)
          .asFloatBuffer()
      // The float count is the decoded byte count divided by 4, rounded down, and it must equal
      // the product of the dimensions.
      require(buffer.remaining() == expected.fold(1) { acc, d -> acc * d }) {
        "$key: ${buffer.remaining()} floats"
      }
      return FloatArray(buffer.remaining()).also { buffer.get(it) }
    }
  }
}
