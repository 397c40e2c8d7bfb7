/*
 * Collects (label index, score) pairs from the network's last output, keeping labels in the
 * context's label set whose score exceeds a threshold that subclasses supply.
 */
package persimmon.justice.features.nnplugins

import org.nd4j.linalg.api.ndarray.INDArray
import persimmon.justice.features.NnFeatureUtils

import scala.collection.mutable.ArrayBuffer

trait SoftmaxPredictor extends NnFeatureUtils.NnPredictor {
  import collection.JavaConversions._
  protected def threshold: Double
  // cached in the context under "labelScore"
  final def predict(context: NnContext): Array[(Int, Double)] = context.%.labelScore {
    val buffer = new ArrayBuffer[(Int, Double)]
    val output: INDArray = context.outputs.last

    for {
      index <- 0 until output.shape()(1)
      if context.labelSet(index)
    } {
      val score = output.getDouble(index)
      // The comparison is strict, so a score exactly equal to threshold is dropped.
      if(score > threshold) buffer += ((index, score))
    }

    buffer.toArray
  }
}
