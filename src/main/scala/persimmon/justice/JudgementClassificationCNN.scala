/*
 * Classifies each sentence of a paragraph with a convolutional network chosen by case cause, and
 * returns the predicted label paired with the sentence text. The word vectors and network for each
 * case cause are loaded from files under rootPath on first use and cached. apply gets them from
 * model, maps each sentence's known words to rows of a masked feature matrix, and asks the network
 * for one label. refresh empties the cache, so the next call loads the files again.
 */
package persimmon.justice

import java.util

import io.github.yizhiru.thulac4j.base.SegItem
import persimmon.nlps.seg.{DictUtils, segItemWrapTag}
import org.nd4j.linalg.dataset.DataSet
import java.util.Arrays

import org.deeplearning4j.nn.multilayer.MultiLayerNetwork
import org.nd4j.linalg.api.ndarray.INDArray
import org.nd4j.linalg.factory.Nd4j
import org.nd4j.linalg.indexing.{INDArrayIndex, NDArrayIndex}
import persimmon.collections.IndexedArray
import persimmon.justice.dl4j._
import persimmon.justice.dl4j.Doc2VecUtils._
import persimmon.utils.ConfigUtils._

import scala.collection.mutable
import scala.collection.JavaConversions.collectionAsScalaIterable
import scala.util.Try

object JudgementClassificationCNN extends JudgementClassificationUtils {

  authorize

  private val rootPath = getConfig[String](config, getClass, "rootPath")

  /**
   * Falls back to 64 when the setting is missing or unreadable.
   */
  private val maxSentenceLength = Try { getConfig[Int](config, getClass, "maxSentenceLength") }.getOrElse(64)

  /**
   * Keyed by case cause; holds word index, label index, vector table, network, vector size and
   * label names.
   */
  private lazy val models = {
    persimmon.collections.threadsafe[String, (IndexedArray[String], IndexedArray[String], Array[INDArray], MultiLayerNetwork, Int, util.List[String])]()
  }

  def refresh: Unit = models.clear()

  def apply(casecause: String, paragraph: String): Seq[(String, String)] = {
    // Any failure while loading the models gives an empty result instead of an exception.
    Try { model(casecause) }.toOption match {
      case Some((wordIndex, _, lut, cnn, vectorSize, labelNames)) => {

        val buffer = mutable.ArrayBuffer[(String, String)]()

        val segmentor = SentenceUtils.sentenceSegmentor((words: Seq[SegItem]) => {
          // Words missing from the index are dropped before truncation, so a sentence with 80
          // known words keeps only its first 64.
          val mwords = SentenceUtils.reservePos(words).map(DictUtils.category).flatMap(wordIndex.get(_).toSeq).take(maxSentenceLength)

          // A sentence with no known words adds nothing to the result.
          if (mwords.size > 0) {

            val features = Nd4j.create(Array(1, 1, maxSentenceLength, vectorSize): _*)

            val featuresMask = Nd4j.zeros(maxSentenceLength, vectorSize)

            val indices = Array[INDArrayIndex](NDArrayIndex.point(0), NDArrayIndex.point(0), NDArrayIndex.all(), NDArrayIndex.all())

            for ((index, word) <- mwords.indices.zip(mwords)) {
              val vector = lut(word)
              // Only the row position changes per word, so one index array is reused.
              indices(2) = NDArrayIndex.point(index)
              features.put(indices, vector)
            }

            // mark only the positions that were filled with word vectors
            featuresMask.get(NDArrayIndex.interval(0, mwords.size), NDArrayIndex.all()).assign(1.0)

            val dataset = new DataSet(features, null, featuresMask, null)
            dataset.setLabelNames(labelNames)
            val result = cnn.predict(dataset)

            buffer += (result.get(0) -> words.map(word => word.word).mkString)

          }

        })

        segmentor.apply(segPipeline(paragraph))

        buffer
      }
      case None => Seq.empty
    }
  }

  /**
   * getOrElseUpdate loads the files only when the case cause is not cached yet.
   */
  private def model(casecause: String): (IndexedArray[String], IndexedArray[String], Array[INDArray], MultiLayerNetwork, Int, util.List[String]) = {
    models.getOrElseUpdate(casecause, {
      val doc2vec = loadModel(s"$rootPath/$casecause/word2vec.model")

      val cnn = org.deeplearning4j.util.ModelSerializer.restoreMultiLayerNetwork(s"$rootPath/$casecause/cnn.model")

      // drop the two wrapping characters on each side of a label
      val labels = doc2vec.labels.map(word => word.substring(2, word.length - 2))

      val wordIndex = IndexedArray(doc2vec.vocab.words.toSeq: _*)
      val labelIndex = IndexedArray(labels: _*)
      // Entry i holds the vector for word i, so wordIndex.get gives the position to read from lut.
      val lut = (0 until wordIndex.size).map(index => doc2vec.lookupTable.vector(wordIndex(index))).toArray

      (wordIndex, labelIndex, lut, cnn, doc2vec.getLayerSize, Arrays.asList(labels: _*))
    })
  }
}
