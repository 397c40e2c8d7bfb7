/*
 * Keeps only the highest-scoring label among the thresholded softmax predictions, or returns none
 * when none passed.
 */
package persimmon.justice.features.nnplugins

case class SingleSoftmaxPredictor(override val threshold: Double) extends SoftmaxPredictor {
  override def apply(context: NnContext): Array[Int] = {
    val array = predict(context)
    if(array.isEmpty) Array.empty[Int]
    else Array(array.maxBy(_._2)._1)
  }
}
