/*
 * For each score array from the analyzer, finds the highest-scoring position, widens it into a
 * kernel-sized window, maps both window ends through context.indexArray, and marks the inclusive
 * span between them in a Boolean array sized to the sentence.
 */
package persimmon.justice.features.nnplugins

import persimmon.justice.features.NnFeatureUtils._

case class SimpleEvaluator(analyzer: MaxPoolingSoftmaxAnalyzer, kernelSize: Int) extends NnEvaluator {
  /**
   * Offsets cover kernelSize positions; for example, kernelSize 4 gives -3/2 = -1 and 4/2 = 2, so
   * the window runs from -1 to +2.
   */
  private val lowerBound = -(kernelSize - 1) / 2
  private val upperBound = kernelSize / 2

  override def apply(context: NnContext): Array[Boolean] = {
    val flags = Array.ofDim[Boolean](context.sentenceLength)
    analyzer.analyze(context).foreach {
      case (_, _, scoreArray) =>
        var maxWordIndex = -1
        var maxWordScore = Double.NegativeInfinity
        // find the position with the highest score
        scoreArray.indices.zip(scoreArray).map {
          case (index, score) =>
            // Strict > keeps the earliest index when scores tie.
            if (score > maxWordScore) {
              maxWordIndex = index
              maxWordScore = score
            }
        }
        // Both window ends are clamped to 0 and length - 1 before indexArray maps them into flags'
        // range.
        val minIndex = context.indexArray(math.max(maxWordIndex + lowerBound, 0))
        val maxIndex = context.indexArray(math.min(maxWordIndex + upperBound, context.length - 1))
        (minIndex to maxIndex).map(flags(_) = true)
    }
    flags
  }
}
