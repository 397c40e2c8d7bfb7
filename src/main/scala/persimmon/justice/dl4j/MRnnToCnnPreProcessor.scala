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
import org.deeplearning4j.nn.conf.inputs.InputType.InputTypeRecurrent
import org.nd4j.linalg.api.ndarray.INDArray

/**
 * RNN counterpart: joins each run of maxSentenceCount sequences into one CNN example, with time
 * steps stacked along height.
 */
@Data
// for Multi
// vectorSize        # word vector length
// maxSentenceCount  # sentences to input
// maxSentenceLength # max sentence length
class MRnnToCnnPreProcessor(
  private[this] val vectorSize: Int,
  private[this] val maxSentenceCount: Int,
  private[this] val maxSentenceLength: Int
) extends InputPreProcessor {
  // all sentences stacked along the height of a single channel
  private val maxLength = maxSentenceCount * maxSentenceLength

  /**
   * Example with vectorSize 100, maxSentenceCount 3, maxSentenceLength 20: [6,100,20] is permuted
   * to [6,20,100], then reshaped to [2,1,60,100]. Sequence length must equal maxSentenceLength.
   */
  override def preProcess(minput: INDArray, miniBatchSize: Int): INDArray = {
    val input = if (minput.ordering == 'c') minput.dup('f') else minput
    val shape = input.shape
    // Features move last, so each time step becomes one row of the image.
    val ret = input.permute(0, 2, 1)
    ret.dup('c')
      .reshape('c', shape(0) / maxSentenceCount, 1, maxLength, vectorSize)
  }

  /**
   * Reverse of preProcess: [2,1,60,100] becomes [6,20,100], then is permuted back to [6,100,20].
   */
  override def backprop(moutput: INDArray, miniBatchSize: Int): INDArray = {
    val output = if (moutput.ordering == 'f') moutput.dup('c') else moutput
    val shape = output.shape
    val ret = output
      .reshape('c', shape(0) * maxSentenceCount, maxSentenceLength, vectorSize)
    ret.dup('f').permute(0, 2, 1)
  }

  override def clone(): MRnnToCnnPreProcessor =
    new MRnnToCnnPreProcessor(vectorSize, maxSentenceCount, maxSentenceLength)

  override def getOutputType(inputType: InputType): InputType = {
    if (inputType == null || inputType.getType != Type.RNN) {
      throw new IllegalStateException(
        "Invalid input type: Expected input of type RNN, got " + inputType)
    }

    val c = inputType.asInstanceOf[InputTypeRecurrent]
    // Only the feature size is checked; sequence length is not checked here.
    if (c.getSize != vectorSize) {
      throw new IllegalStateException(
        "Invalid input: expected RNN input of size " +
          vectorSize +
          " = (d=1 * w=" + vectorSize +
          " * h=1), got " + inputType)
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
          "Received mask array of rank " + maskArray.rank() +
            "; expected rank 2 mask array." +
            " Mask array shape: " + Arrays.toString(maskArray.shape)
        )

      val shape = maskArray.shape
      // [6,20] becomes [2,60], matching the stacked height of 60.
      new Pair(
        maskArray.reshape('c', shape(0)/maxSentenceCount, maxLength),
        currentMaskState
      )
    }
  }
}
