/*
 * Tests the preprocessors that join several sentences of a document into one network example and
 * split them apart again. Each joining preprocessor is built from (components, sentences per
 * example, words per sentence). It groups every run of that many rows of the first axis into one
 * example and lays their words end to end, so 6 sentences of 5 words become 2 examples of 15
 * steps. backprop reverses the join, getOutputType accepts only the matching input type, and
 * feedForwardMaskArray joins a 2-D per-word mask the same way. The single-sentence pair only drops
 * and restores a trailing axis, and the last test runs a joiner inside a small network.
 */
package persimmon.justice.dl4j

import org.deeplearning4j.nn.api.MaskState
import org.deeplearning4j.nn.conf.NeuralNetConfiguration
import org.deeplearning4j.nn.conf.inputs.InputType
import org.deeplearning4j.nn.conf.layers.{ConvolutionLayer, OutputLayer}
import org.deeplearning4j.nn.multilayer.MultiLayerNetwork
import org.junit.Assert._
import org.junit.Test
import org.nd4j.linalg.activations.Activation
import org.nd4j.linalg.api.ndarray.INDArray
import org.nd4j.linalg.factory.Nd4j
import org.nd4j.linalg.indexing.NDArrayIndex

class PreProcessorTest {

  // 2 examples of 3 sentences, each 5 words of 4 components
  private def cnnInput = Nd4j.linspace(1, 120, 120).reshape('c', 6, 1, 5, 4)

  /**
   * The same 6 sentences in recurrent layout: 4 components by 5 time steps each.
   */
  private def rnnInput = Nd4j.linspace(1, 120, 120).reshape('c', 6, 4, 5)

  /**
   * Passes only when the block throws an E or a subclass of it; any other throwable propagates,
   * and a normal return fails.
   */
  private def assertThrows[E <: Throwable](block: => Any)(implicit tag: reflect.ClassTag[E]): Unit =
    try { block; fail() } catch { case e: Throwable if tag.runtimeClass.isInstance(e) => }

  @Test def joinsCnnSentencesIntoOneExample(): Unit = {
    val processor = new MCnnToCnnPreProcessor(4, 3, 5)
    val input = cnnInput
    // The second argument is the minibatch size counted in sentences.
    val joined = processor.preProcess(input, 6)
    assertArrayEquals(Array(2, 1, 15, 4), joined.shape)
    // sentence 4 is the second sentence of example 1, rows 5 to 9
    assertEquals(input.getDouble(4, 0, 2, 3), joined.getDouble(1, 0, 7, 3), 0)
    // backprop, given 2 examples, restores the six-sentence array exactly.
    assertEquals(input, processor.backprop(joined, 2))
    assertEquals(InputType.convolutional(15, 4, 1).toString, processor.getOutputType(InputType.convolutional(5, 4, 1)).toString)
    // A height of 6 does not match 5 words per sentence, and a recurrent type is not
    // convolutional, so both are refused.
    assertThrows[IllegalStateException](processor.getOutputType(InputType.convolutional(6, 4, 1)))
    assertThrows[IllegalStateException](processor.getOutputType(InputType.recurrent(4)))
    // A mask with one row per sentence and one column per word becomes one row of 15 steps per
    // example, and the mask state passes through unchanged.
    val mask = processor.feedForwardMaskArray(Nd4j.ones(6, 5), MaskState.Active, 6)
    assertArrayEquals(Array(2, 15), mask.getFirst.shape)
    assertEquals(MaskState.Active, mask.getSecond)
    // A null mask stays null.
    assertNull(processor.feedForwardMaskArray(null, MaskState.Passthrough, 6).getFirst)
    // A 3-D mask is refused.
    assertThrows[IllegalArgumentException](processor.feedForwardMaskArray(Nd4j.ones(6, 5, 1), MaskState.Active, 6))
  }

  @Test def joinsRnnSentencesIntoOneCnnExample(): Unit = {
    val processor = new MRnnToCnnPreProcessor(4, 3, 5)
    val input = rnnInput
    val joined = processor.preProcess(input, 6)
    assertArrayEquals(Array(2, 1, 15, 4), joined.shape)
    // component 3 of word 2 in sentence 4
    assertEquals(input.getDouble(4, 3, 2), joined.getDouble(1, 0, 7, 3), 0)
    assertEquals(input, processor.backprop(joined, 2))
    assertEquals(InputType.convolutional(15, 4, 1).toString, processor.getOutputType(InputType.recurrent(4)).toString)
    // Size 5 differs from the 4 components given at construction.
    assertThrows[IllegalStateException](processor.getOutputType(InputType.recurrent(5)))
    assertThrows[IllegalStateException](processor.getOutputType(InputType.convolutional(5, 4, 1)))
    assertArrayEquals(Array(2, 15), processor.feedForwardMaskArray(Nd4j.ones(6, 5), MaskState.Active, 6).getFirst.shape)
    assertThrows[IllegalArgumentException](processor.feedForwardMaskArray(Nd4j.ones(6, 5, 1), MaskState.Active, 6))
  }

  @Test def joinsRnnSentencesAlongTime(): Unit = {
    val processor = new MRnnToRnnPreProcessor(4, 3, 5)
    val input = rnnInput
    val joined = processor.preProcess(input, 6)
    assertArrayEquals(Array(2, 4, 15), joined.shape)
    assertEquals(input.getDouble(4, 3, 2), joined.getDouble(1, 3, 7), 0)
    assertEquals(input, processor.backprop(joined, 2))
    assertEquals(InputType.recurrent(4).toString, processor.getOutputType(InputType.recurrent(4)).toString)
    assertThrows[IllegalStateException](processor.getOutputType(InputType.recurrent(3)))
    // A null input type is also refused with IllegalStateException.
    assertThrows[IllegalStateException](processor.getOutputType(null))
    // Only word 2 of sentence 4 is set, so the joined mask must hold exactly one 1, at the
    // position that word moved to.
    val mask = Nd4j.zeros(6, 5)
    mask.putScalar(Array(4, 2), 1.0)
    val joinedMask = processor.feedForwardMaskArray(mask, MaskState.Active, 6).getFirst
    assertArrayEquals(Array(2, 15), joinedMask.shape)
    assertEquals(1.0, joinedMask.sumNumber.doubleValue, 0)
    // word 2 of sentence 4 is step 7 of example 1, as in the joined input
    assertEquals(1.0, joinedMask.getDouble(1, 7), 0)
    assertThrows[IllegalArgumentException](processor.feedForwardMaskArray(Nd4j.ones(6, 5, 1), MaskState.Active, 6))
  }

  @Test def dropsAndRestoresTheTrailingAxis(): Unit = {
    val cnnToRnn = new MSingleCnnToRnnPreProcessor
    // Two examples of 4 channels, height 5, width 1.
    val input = Nd4j.linspace(1, 40, 40).reshape('c', 2, 4, 5, 1)
    val sequence = cnnToRnn.preProcess(input, 2)
    assertArrayEquals(Array(2, 4, 5), sequence.shape)
    assertEquals(input, cnnToRnn.backprop(sequence, 2))
    // InputType.convolutional takes height, width and channels, so (5, 1, 4) maps to 4 recurrent
    // components over 5 steps.
    assertEquals(InputType.recurrent(4).toString, cnnToRnn.getOutputType(InputType.convolutional(5, 1, 4)).toString)
    assertThrows[IllegalStateException](cnnToRnn.getOutputType(InputType.recurrent(4)))
    val mask = Nd4j.ones(2, 5)
    // Time steps are unchanged, so the mask comes back as the same object.
    assertSame(mask, cnnToRnn.feedForwardMaskArray(mask, MaskState.Active, 2).getFirst)

    val rnnToCnn = new MSingleRnnToCnnPreProcessor(4, 5)
    val image = rnnToCnn.preProcess(sequence, 2)
    // Restoring the width axis gives back an array equal to the original image.
    assertEquals(input, image)
    assertEquals(sequence, rnnToCnn.backprop(image, 2))
    assertEquals(InputType.convolutional(5, 1, 4).toString, rnnToCnn.getOutputType(InputType.recurrent(4)).toString)
    assertThrows[IllegalStateException](rnnToCnn.getOutputType(InputType.convolutional(4, 5, 1)))
    assertSame(mask, rnnToCnn.feedForwardMaskArray(mask, MaskState.Active, 2).getFirst)
  }

  @Test def worksInsideANetwork(): Unit = {
    // A 3×4 kernel runs over the 15×4 joined image and feeds a three-way softmax;
    // setInputType(recurrent(4)) sizes the layers from the preprocessor's output type.
    val configuration = new NeuralNetConfiguration.Builder().seed(1).iterations(1).list()
      .layer(0, new ConvolutionLayer.Builder(3, 4).nOut(2).build())
      .layer(1, new OutputLayer.Builder().nOut(3).activation(Activation.SOFTMAX).build())
      .inputPreProcessor(0, new MRnnToCnnPreProcessor(4, 3, 5))
      .setInputType(InputType.recurrent(4))
      .build()
    val network = new MultiLayerNetwork(configuration)
    network.init()
    val output: INDArray = network.output(rnnInput)
    assertArrayEquals(Array(2, 3), output.shape)
    // Each of the 2 softmax rows sums to 1.
    assertEquals(2.0, output.sumNumber.doubleValue, 1e-5)
    // Feeding only the first three sentences reproduces row 0, which shows the examples do not
    // mix.
    assertEquals(output.getRow(0), network.output(rnnInput.get(NDArrayIndex.interval(0, 3), NDArrayIndex.all, NDArrayIndex.all)))
  }

}
