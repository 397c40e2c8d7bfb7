/*
 * Keeps only the first field of each pair returned by predict.
 */
package persimmon.justice.features.nnplugins

case class MultiSoftmaxPredictor(threshold: Double) extends SoftmaxPredictor {

  override def apply(context: NnContext): Array[Int] = predict(context).map(_._1)
}
