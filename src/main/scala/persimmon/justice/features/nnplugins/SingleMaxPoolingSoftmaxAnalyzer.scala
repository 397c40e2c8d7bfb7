/*
 * Collapses the max-pooling softmax analysis into one result: a single entry passes through with
 * its index and scores, while several are summed position by position under index -1.
 */
package persimmon.justice.features.nnplugins

import org.nd4j.linalg.api.ndarray.INDArray

case class SingleMaxPoolingSoftmaxAnalyzer(predictor: SoftmaxPredictor,
  convolutionLayerIndex: Int,
  weight: INDArray)
  extends MaxPoolingSoftmaxAnalyzer {

  override def apply(context: NnContext): Array[(Int, Array[Double])] = {
    val array = analyze(context)
    array.length match {
      case 0 => Array.empty
      case 1 => Array((array.head._1, array.head._3))
      case _ =>
        // Sized by context.length, each entry's scores add at matching positions, e.g. [0.2, 0.5]
        // and [0.1, 0.3] give [0.3, 0.8].
        val newScoreArray = Array.ofDim[Double](context.length)
        array.foreach {
          case (_, _, scoreArray) =>
            for((index, score) <- scoreArray.indices zip scoreArray) {
              newScoreArray(index) += score
            }
        }
        Array((-1, newScoreArray))
    }
  }
}
