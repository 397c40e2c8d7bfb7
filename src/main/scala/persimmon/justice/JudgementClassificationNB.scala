/*
 * Labels each sentence of a paragraph with a Spark Naive Bayes model, using a preprocessing
 * pipeline whose first stage supplies the label names and whose second supplies the vocabulary.
 * Model paths come from config, with fixed fallbacks. `refresh` reloads both models and rebuilds
 * the label and word indexes under the same lock `apply` uses to read them, so a call never mixes
 * an old model with new indexes.
 */
package persimmon.justice

import java.util.TreeMap

import io.github.yizhiru.thulac4j.base.SegItem
import org.apache.spark.ml.classification.{NaiveBayesModel, ProbabilisticClassificationModel}
import org.apache.spark.ml.feature.{CountVectorizerModel, StringIndexerModel}
import org.apache.spark.ml.linalg.SparseVector
import org.apache.spark.ml.{PipelineModel, PredictionModel}
import persimmon.collections.IndexedArray
import persimmon.concurrents.Lockable
import persimmon.justice.SparkUtils.{ModelWrapper, models}
import persimmon.nlps.seg.DictUtils
import persimmon.utils.ConfigUtils

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer
import scala.util.Try

object JudgementClassificationNB extends JudgementClassificationUtils with Lockable {
  authorize()

  private val preprocessPath = Try(ConfigUtils.getConfig[String](ConfigUtils.config, this.getClass, "preprocessPath"))
    .getOrElse("hdfs://203.0.113.10:65420/judicature/divorce/judgement_preprocess_pipeline")

  private val classifyPath = Try(ConfigUtils.getConfig[String](ConfigUtils.config, this.getClass, "classifyPath"))
    .getOrElse("hdfs://203.0.113.10:65420/judicature/divorce/judgement_classify_naivebayes")

  private val preprocessModel = models.judgementPreprocess[ModelWrapper[PipelineModel]](new ModelWrapper(PipelineModel, preprocessPath))

  private val classifyModel = models.judgementClassify[ModelWrapper[NaiveBayesModel]](new ModelWrapper(NaiveBayesModel, classifyPath))

  /**
   * Looked up by reflection with an `Object` parameter because the generic feature type erases to
   * `Object`; it is invoked with a `SparseVector`.
   */
  private val predictMethod = classOf[PredictionModel[_, _]].getMethod("predict", classOf[Object])

  private val predictProbabilityMethod = classOf[ProbabilisticClassificationModel[_, _]].getMethod("predictProbability", classOf[Object])

  /**
   * A predicted class index is a position in this labels array.
   */
  private var labelIndex = IndexedArray(preprocessModel.value.stages(0).asInstanceOf[StringIndexerModel].labels)

  /**
   * A word's position in the vocabulary is its feature index.
   */
  private var wordIndex = IndexedArray(preprocessModel.value.stages(1).asInstanceOf[CountVectorizerModel].vocabulary)

  def refresh: Unit = lock {
    preprocessModel.refresh
    classifyModel.refresh
    labelIndex = IndexedArray(preprocessModel.value.stages(0).asInstanceOf[StringIndexerModel].labels)
    wordIndex = IndexedArray(preprocessModel.value.stages(1).asInstanceOf[CountVectorizerModel].vocabulary)
  }

  def apply(paragraph: String): Seq[(String, String)] = {
    // Takes one snapshot of the model and both indexes, so a concurrent `refresh` cannot split
    // them.
    val (nbModel, wordIdx, labelIdx) = lock {
      (classifyModel.value, wordIndex, labelIndex)
    }
    // label, clause
    val buffer = new ArrayBuffer[(String, String)]()

    val segmentor = SentenceUtils.sentenceSegmentor((words: Seq[SegItem]) => {
      // `TreeMap` keeps indices ascending, as `SparseVector` needs: words hitting indices 7, 2, 7
      // give indices [2, 7] and values [1.0, 2.0].
      val treeMap = new TreeMap[Int, Int]()
      SentenceUtils.reservePos(words).foreach((x) => {
        val word = DictUtils.category(x)
        // Words outside the vocabulary are dropped; a sentence with no hits becomes an empty
        // vector and is still classified.
        wordIdx.get(word).foreach((index) => treeMap.update(index, treeMap.getOrElse(index, 0) + 1))
      })
      val entries = treeMap.entrySet().iterator().toArray
      val vector = new SparseVector(wordIdx.size, entries.map(_.getKey), entries.map(_.getValue.toDouble))
      val label = labelIdx(predictMethod.invoke(nbModel, vector).asInstanceOf[Double].toInt)
      // Sentence text is rebuilt by joining the words with no separator.
      buffer += (label -> words.map(_.word).mkString)
    })
    // The callback fills `buffer` as a side effect, one entry per sentence.
    segmentor(segPipeline(paragraph))

    buffer
  }
}
