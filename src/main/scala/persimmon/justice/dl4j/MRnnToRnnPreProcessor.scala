/*
 * Rearranges recurrent activations between two layouts: one row per sentence, and one row per
 * document with that document's sentences laid end to end along the time axis. preProcess reads
 * rows in runs of maxSentenceCount and copies each sentence's [vectorSize, maxSentenceLength]
 * slice into its own time interval of one output row. backprop does the reverse copy for
 * gradients. feedForwardMaskArray reshapes the per-sentence mask the same way, and getOutputType
 * checks only that the recurrent size equals vectorSize.
 */
package persimmon.justice.dl4j

import java.util

import org.deeplearning4j.berkeley
import org.deeplearning4j.nn.api.MaskState
import org.deeplearning4j.nn.conf.InputPreProcessor
import org.deeplearning4j.nn.conf.inputs.InputType.{InputTypeRecurrent, Type}
import org.deeplearning4j.nn.conf.inputs.InputType
import org.nd4j.linalg.api.ndarray.INDArray
import org.nd4j.linalg.indexing.{INDArrayIndex, NDArrayIndex}
import org.nd4j.linalg.factory.Nd4j._

/** A preprocessor to be used by recurrent networks.
  */
@lombok.Data
class MRnnToRnnPreProcessor(vectorSize: Int, maxSentenceCount: Int, maxSentenceLength: Int) extends InputPreProcessor {

  /**
   * Time steps per document row: 3 sentences of 10 steps give 30.
   */
  private val maxLength = maxSentenceCount * maxSentenceLength

  override def preProcess(minput: INDArray, miniBatchSize: Int): INDArray = {
    val shape = minput.shape
    // Integer division, so 6 input rows with maxSentenceCount 3 give 2 documents; rows past the
    // last full run are not copied.
    val batchCount = shape(0) / maxSentenceCount
    val newInput = create(Array(batchCount, vectorSize, maxLength), 'f')
    val indicesIn = Array(NDArrayIndex.point(0), NDArrayIndex.all, NDArrayIndex.all)
    val indicesOut = Array(NDArrayIndex.point(0), NDArrayIndex.all, NDArrayIndex.all)
    for (batchIndex <- 0 until batchCount) {
      for (sentenceIndex <- 0 until maxSentenceCount) {
        // Sentence s of document b is input row b * maxSentenceCount + s; with 3 sentences per
        // document, b=1 and s=2 read row 5.
        indicesIn(0) = NDArrayIndex.point(batchIndex * maxSentenceCount + sentenceIndex)
        indicesOut(0) = NDArrayIndex.point(batchIndex)
        // Sentence s fills steps [s * maxSentenceLength, (s + 1) * maxSentenceLength), so with
        // length 10, s=2 fills steps 20 to 29.
        indicesOut(2) = NDArrayIndex.interval(sentenceIndex * maxSentenceLength, sentenceIndex * maxSentenceLength + maxSentenceLength)
        newInput.put(indicesOut, minput.get(indicesIn: _*))
      }
    }
    newInput
  }

  override def backprop(moutput: INDArray, miniBatchSize: Int): INDArray = {
    val shape = moutput.shape
    val batchCount = shape(0)
    // Restores one row per sentence, so a [2, vectorSize, 30] gradient becomes [6, vectorSize, 10]
    // with 3 sentences of 10 steps.
    val newOutput = create(Array(batchCount * maxSentenceCount, vectorSize, maxSentenceLength), 'f')
    val indicesIn = Array(NDArrayIndex.point(0), NDArrayIndex.all, NDArrayIndex.all)
    val indicesOut = Array(NDArrayIndex.point(0), NDArrayIndex.all, NDArrayIndex.all)
    for (batchIndex <- 0 until batchCount) {
      for (sentenceIndex <- 0 until maxSentenceCount) {
        indicesIn(0) = NDArrayIndex.point(batchIndex)
        // Takes the same time interval that preProcess wrote for this sentence, so each gradient
        // goes back to the row it came from.
        indicesIn(2) = NDArrayIndex.interval(sentenceIndex * maxSentenceLength, sentenceIndex * maxSentenceLength + maxSentenceLength)
        indicesOut(0) = NDArrayIndex.point(batchIndex * maxSentenceCount + sentenceIndex)
        newOutput.put(indicesOut, moutput.get(indicesIn: _*))
      }
    }
    newOutput
  }

  override def getOutputType(inputType: InputType): InputType = inputType match {
    case _ if inputType != null && inputType.getType == Type.RNN =>
      val c = inputType.asInstanceOf[InputTypeRecurrent]
      if (c.getSize != vectorSize) {
        throw new IllegalStateException("Invalid input: expected RNN input of size " + vectorSize + " = (d=1 * w=" + vectorSize + " * h=1), got " + inputType)
      }
      InputType.recurrent(vectorSize)
    case _ =>
      throw new IllegalStateException("Invalid input type: Expected input of type RNN, got " + inputType)
  }

  override def feedForwardMaskArray(maskArray: INDArray, currentMaskState: MaskState, minibatchSize: Int): berkeley.Pair[INDArray, MaskState] = {
    // A null mask is returned as it is, with its mask state.
    if (maskArray == null) return new berkeley.Pair[INDArray, MaskState](maskArray, currentMaskState)
    if (maskArray.rank != 2) {
      throw new IllegalArgumentException("Received mask array of rank " + maskArray.rank + "; expected rank 2 mask array. Mask array shape: " + util.Arrays.toString(maskArray.shape))
    }
    val shape = maskArray.shape
    // Each run of maxSentenceCount rows joins into one row, in step order: [6,10] becomes [2,30].
    new berkeley.Pair[INDArray, MaskState](maskArray.reshape('c', shape(0) / maxSentenceCount, maxLength), currentMaskState)
  }
}
