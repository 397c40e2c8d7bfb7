/*
 * Attributes each predicted label's score to individual words. For every label the predictor
 * returns, each channel's strongest word in the convolution output is credited with that
 * activation times the channel's weight for the label.
 */
package persimmon.justice.features.nnplugins

import persimmon.justice.features.NnFeatureUtils.NnAnalyzer

import scala.collection.mutable.ArrayBuffer

trait MaxPoolingSoftmaxAnalyzer extends NnAnalyzer {
  protected def predictor: SoftmaxPredictor
  protected def convolutionLayerIndex: Int
  protected def weight: org.nd4j.linalg.api.ndarray.INDArray

  final def analyze(context: NnContext): Array[(Int, Double, Array[Double])] = context.%.labelWordScore {
    context.outputs.get(convolutionLayerIndex + 2)
    val buffer = new ArrayBuffer[(Int, Double, Array[Double])]()
    predictor.predict(context).foreach { case (label, score) =>
      val matrix = context.outputs.get(convolutionLayerIndex)
      // One slot per word; several channels can add to the same word, so contributions accumulate
      // rather than overwrite.
      val scoreArray = Array.ofDim[Double](context.length)
      (0 until weight.shape()(0)).foreach { index =>
        // Max pooling over the words of this channel
        var max                  = 0.0
        // Starting max at 0.0 means only positive activations can win; if a channel has none,
        // maxIndex stays -1.
        var maxIndex             = -1
        (0 until context.length).foreach { wordIndex =>
          val score = matrix.getDouble(0, index, wordIndex, 0)
          if (score > max) {
            max = score
            maxIndex = wordIndex
          }
        }
        // Channels without a positive activation add nothing. Example: max 0.5 at word 2 with
        // weight 0.4 adds 0.2 to scoreArray(2).
        if(maxIndex >= 0) {
          scoreArray(maxIndex) += max * weight.getDouble(index, label)
        }
      }
      buffer += ((label, score, scoreArray))
    }
    buffer.toArray
  }
}
