/*
 * Converts 3-D recurrent activations [batch, size, steps] to 4-D convolutional ones by adding a
 * trailing dimension of 1, and removes it again for gradients. Data is copied to c order before
 * each reshape so the elements stay in row-major order. The reported convolutional type uses the
 * recurrent size as depth and maxSentenceLength as height.
 */
package persimmon.justice.dl4j

import org.deeplearning4j.berkeley
import org.deeplearning4j.nn.api.MaskState
import org.deeplearning4j.nn.conf.InputPreProcessor
import org.deeplearning4j.nn.conf.inputs.InputType
import org.deeplearning4j.nn.conf.inputs.InputType.{InputTypeRecurrent, Type}
import org.nd4j.linalg.api.ndarray.INDArray

/** A preprocessor to be used by recurrent networks.
  */
@lombok.Data
class MSingleRnnToCnnPreProcessor(vectorSize: Int, maxSentenceLength: Int) extends InputPreProcessor {

  override def preProcess(input: INDArray, miniBatchSize: Int): INDArray = {
    val shape = input.shape
    val minput = if (input.ordering != 'c') input.dup('c') else input
    // The extra dimension of 1 leaves the element count unchanged, so no data is moved.
    minput.reshape('c', shape(0), shape(1), shape(2), 1)
  }

  override def backprop(output: INDArray, miniBatchSize: Int): INDArray = {
    val shape = output.shape
    val moutput = if (output.ordering != 'c') output.dup('c') else output
    // Drops the fourth dimension, which matches the element count only when that dimension is 1.
    moutput.reshape('c', shape(0), shape(1), shape(2))
  }

  override def getOutputType(inputType: InputType): InputType = inputType match {
    case _ if inputType != null && inputType.getType == Type.RNN =>
      val c = inputType.asInstanceOf[InputTypeRecurrent]
      // Depth is the recurrent size, height is maxSentenceLength, and width is 1.
      InputType.convolutional(maxSentenceLength, 1, c.getSize)
    case _ =>
      throw new IllegalStateException("Invalid input type: Expected input of type RNN, got " + inputType)
  }

  // The mask is printed and passed through unchanged
  override def feedForwardMaskArray(maskArray: INDArray, currentMaskState: MaskState, minibatchSize: Int): berkeley.Pair[INDArray, MaskState] = {
    println(maskArray)
    new berkeley.Pair[INDArray, MaskState](maskArray, currentMaskState)
  }
}
