package persimmon
package justice
package dl4j

import lombok.Data
import java.util.Arrays

import org.deeplearning4j.berkeley.Pair
import org.deeplearning4j.nn.api.MaskState
import org.deeplearning4j.nn.conf.InputPreProcessor
import org.deeplearning4j.nn.conf.inputs.InputType
import org.deeplearning4j.nn.conf.inputs.InputType.Type
import org.deeplearning4j.nn.conf.inputs.InputType.InputTypeConvolutional
import org.nd4j.linalg.api.ndarray.INDArray

/**
 * Joins each run of maxSentenceCount consecutive examples into one example, with sentences stacked
 * along height; backprop splits them again.
 */
@Data
// for Multi
// vectorSize        # word vector length
// maxSentenceCount  # sentences to input
// maxSentenceLength # max sentence length
class MCnnToCnnPreProcessor(
  private[this] val vectorSize: Int,
  private[this] val maxSentenceCount: Int,
  private[this] val maxSentenceLength: Int
) extends InputPreProcessor {
  // all sentences stacked along the height of a single channel
  private val maxLength = maxSentenceCount * maxSentenceLength

  /**
   * Example with vectorSize 100, maxSentenceCount 3, maxSentenceLength 20: [6,1,20,100] becomes
   * [2,1,60,100]. shape(0) must be a multiple of maxSentenceCount or the reshape fails.
   */
  override def preProcess(minput: INDArray, miniBatchSize: Int): INDArray = {
    val input = if (minput.ordering == 'f') minput.dup('c') else minput
    val shape = input.shape
    // Always a fresh copy, so the result never shares memory with minput.
    val ret = input.dup('c')
    ret.reshape('c', shape(0) / maxSentenceCount, 1, maxLength, vectorSize)
  }

  /**
   * Reverse of preProcess: [2,1,60,100] becomes [6,1,20,100].
   */
  override def backprop(moutput: INDArray, miniBatchSize: Int): INDArray = {
    val output = if (moutput.ordering == 'f') moutput.dup('c') else moutput
    val shape = output.shape
    output.reshape('c', shape(0) * maxSentenceCount, 1, maxSentenceLength, vectorSize)
  }

  override def clone(): MCnnToCnnPreProcessor =
    new MCnnToCnnPreProcessor(vectorSize, maxSentenceCount, maxSentenceLength)

  override def getOutputType(inputType: InputType): InputType = {
    if (inputType == null || inputType.getType != Type.CNN) {
      throw new IllegalStateException(
        "Invalid input type: Expected input of type CNN, got " + inputType)
    }

    val c = inputType.asInstanceOf[InputTypeConvolutional]
    // Only height and width are checked; a 20 x 100 input yields a 60 x 100 output of depth 1.
    if (c.getHeight != maxSentenceLength || c.getWidth != vectorSize) {
      throw new IllegalStateException(
        "Invalid input: expected CNN input of size " +
          vectorSize * maxSentenceLength +
          " = (d=1 * w=" + vectorSize +
          " * h=" + maxSentenceLength + "), got " + inputType)
    }

    InputType.convolutional(maxLength, vectorSize, 1)
  }

  override def feedForwardMaskArray(
    maskArray: INDArray,
    currentMaskState: MaskState,
    minibatchSize: Int
  ): Pair[INDArray, MaskState] = {
    // With no mask, the current mask state passes through unchanged.
    if (maskArray == null) {
      new Pair(maskArray, currentMaskState)
    } else {
      // if the mask array is present:
      // it should have same shape as the labels or output arrays. For example,
      // for
      // time series classification with N examples, T time steps
      // and c sentence, mask arrays have shape [N*c,T]
      if (maskArray.rank != 2)
        throw new IllegalArgumentException(
          "Received mask array of rank " + maskArray.rank() + "; expected rank 2 mask array." +
            " Mask array shape: " + Arrays.toString(maskArray.shape)
        )

      val shape = maskArray.shape
      // Puts each example's sentence masks in one row: [6,20] becomes [2,60]. T must equal
      // maxSentenceLength.
      new Pair(maskArray.reshape('c', shape(0)/maxSentenceCount, maxLength), currentMaskState);
    }
  }
}
