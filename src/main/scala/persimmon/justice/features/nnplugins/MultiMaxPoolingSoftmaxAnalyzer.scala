/*
 * Exposes max-pooling word attribution as an analyzer that returns each label with its per-word
 * contributions.
 */
package persimmon.justice.features.nnplugins

case class MultiMaxPoolingSoftmaxAnalyzer(
    predictor: SoftmaxPredictor,
    convolutionLayerIndex: Int,
    weight: org.nd4j.linalg.api.ndarray.INDArray)
    extends MaxPoolingSoftmaxAnalyzer {

  override def apply(context: NnContext): Array[(Int, Array[Double])] = {
    // The predictor's score is dropped, and labels keep the predictor's order.
    analyze(context).map { case (label, score, scoreArray) =>
      (label, scoreArray)
    }
  }
}
