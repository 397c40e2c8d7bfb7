/*
 * Flags the sentence words a convolutional network relied on for each output the analyzer reports.
 * For each tuple, the first top-scoring position anchors a kernel-wide window, and each word in it
 * is scored by its own contribution to that output. The span scoring near the window's best is set
 * true in one sentence-length array shared by all tuples.
 */
package persimmon.justice.features.nnplugins

import org.nd4j.linalg.api.ndarray.INDArray
import org.nd4j.linalg.indexing.NDArrayIndex
import persimmon.justice.features.NnFeatureUtils.{NnContext, NnEvaluator}

import scala.math.{max, min}

/** Extract selected region by convolution kernel
  */
case class KernelEvaluator(analyzer: MaxPoolingSoftmaxAnalyzer,
                           cWeight: INDArray,
                           oWeight: INDArray,
                           threshold: Double)
    extends NnEvaluator {

  /**
   * Offsets around the centre word come from the kernel width in dimension 2: width 3 gives -1..1,
   * and width 4 gives -1..2, since -3/2 truncates to -1.
   */
  private val lowerBound      = -(cWeight.shape()(2) - 1) / 2
  private val upperBound      = cWeight.shape()(2) / 2
  private val vectorSize      = cWeight.shape()(3)
  private val featureMapCount = cWeight.shape()(0)

  override def apply(context: NnContext): Array[Boolean] = {
    val flags = Array.ofDim[Boolean](context.sentenceLength)
    analyzer
      .analyze(context)
      .foreach {
        case (index, maxScore, scoreArray) =>
          // first position holding the highest score
          var maxWordIndex = -1
          var maxWordScore = Double.NegativeInfinity
          (scoreArray.indices zip scoreArray).map {
            case (wordIndex, score) =>
              if (score > maxWordScore) {
                maxWordIndex = wordIndex
                maxWordScore = score
              }
          }

          // The window is clipped to the input, and the kernel indices shift to match: width 3 and
          // maxWordIndex 0 give minIndex 0 on kernel row 1, the centre.
          val minIndex      = max(maxWordIndex + lowerBound, 0)
          val maxIndex      = min(maxWordIndex + upperBound, context.length - 1)
          val actualSize    = maxIndex - minIndex + 1
          val kernelMinIndex = minIndex - maxWordIndex - lowerBound
          val kernelMaxIndex = maxIndex - maxWordIndex - lowerBound

          val newScoreArray: Array[Double] = Array.ofDim[Double](actualSize)

          for (i <- 0 until actualSize) {
            val reshapedKernel: INDArray =
              cWeight.get(NDArrayIndex.all(),
                          NDArrayIndex.point(0),
                          NDArrayIndex.point(kernelMinIndex + i),
                          NDArrayIndex.all())
            val reshapedInput: INDArray = context.input.get(
              NDArrayIndex.point(0),
              NDArrayIndex.point(0),
              NDArrayIndex.point(minIndex + i),
              NDArrayIndex.all()
            )

            // The kernel slice times the word vector gives one activation per feature map;
            // transposed and multiplied by oWeight's column for this output, it becomes the word's
            // scalar contribution.
            val product: INDArray =
              reshapedKernel.mmul(reshapedInput).permute(1, 0)
            val reshapedWeight: INDArray =
              oWeight.get(NDArrayIndex.all(), NDArrayIndex.point(index))

            newScoreArray(i) = product.mmul(reshapedWeight).getDouble(0, 0)
          }

          // Cutoff lies below this window's best score by (1 - threshold) of its size, so the best
          // position always reaches it; for a positive best this is the fraction threshold of it.
          val thresholdValue = newScoreArray.max - math.abs(newScoreArray.max) * (1 - threshold)

          // The best position always passes, so get cannot fail; the first and last passing
          // positions bound the span, with any weaker words between them included.
          val maxScoreMinIndex =
            newScoreArray.indices.find(newScoreArray(_) >= thresholdValue).get

          val maxScoreMaxIndex =
            newScoreArray.indices.reverse.find(newScoreArray(_) >= thresholdValue).get

          (context.indexArray(minIndex + maxScoreMinIndex) to context
            .indexArray(minIndex + maxScoreMaxIndex)).map(flags(_) = true)
      }
    flags
  }
}
