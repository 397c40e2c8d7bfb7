/*
 * Loads Spark ML models through one lazily created local SparkSession; each ModelWrapper getValue
 * call reads its model from path again.
 */
package persimmon.justice

import org.apache.spark.ml.util.MLReadable
import org.apache.spark.sql.SparkSession
import persimmon.collections.DynamicCache
import persimmon.concurrents.Refreshable

object SparkUtils {
  private lazy val spark = new SparkSession.Builder().master("local").getOrCreate()

  val models = new DynamicCache

  class ModelWrapper[T](readable: MLReadable[T], path: String) extends Refreshable[T] {
    override def getValue: T = readable.read.session(spark).load(path)
  }
}
