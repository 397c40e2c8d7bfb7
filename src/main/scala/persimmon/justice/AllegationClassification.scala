/*
 * Splits a paragraph into clauses at Chinese punctuation, segments each clause and keeps
 * dictionary words, then scores their counts with a naive Bayes model. The top label is paired
 * with its clause, and clauses labelled "废话" are dropped. The dictionary and segmenter load lazily
 * on first use; the config paths, model and reflected methods are set up when the object
 * initializes.
 */
package persimmon.justice

import io.github.yizhiru.thulac4j.base.SegItem
import persimmon.concurrents.Lockable
import persimmon.ios.IoUtils
import persimmon.justice.SparkUtils.ModelWrapper
import persimmon.nlps.seg._
import persimmon.utils.ConfigUtils

import scala.collection.mutable
import org.apache.spark.ml.PredictionModel
import org.apache.spark.ml.classification.{NaiveBayesModel, ProbabilisticClassificationModel}
import org.apache.spark.ml.linalg.SparseVector

import scala.util.Try

object AllegationClassification extends Lockable {

  authorize()

  private val classifyPath = Try(ConfigUtils.getConfig[String](ConfigUtils.config, this.getClass, "classifyPath"))
    .getOrElse("hdfs://203.0.113.10:65420/allegation_classification_model_v2")
  private val dictionaryPath = ConfigUtils.getConfig[String](ConfigUtils.config, this.getClass, "dictionaryPath")

  private val entityRulePath = ConfigUtils.getConfig[String](ConfigUtils.config, this.getClass, "entityRulePath")

  // 分句用
  private val separator = "[，。（）；：？！]"
  private val labels = Array(
    "财产", "彩礼", "抚养权", "嫁妆", "离婚", "赔偿", "废话", "诉讼费", "援助", "债务")
  private val classifyModel: ModelWrapper[NaiveBayesModel] =
    SparkUtils.models.judgementClassify(new ModelWrapper[NaiveBayesModel](NaiveBayesModel, classifyPath))

  private val predictMethod = classOf[PredictionModel[_, _]].getMethod("predict", classOf[Object])

  /**
   * Looked up once and called below with the model and a feature vector. Its result is a per-class
   * probability Vector.
   */
  private val predictProbabilityMethod = classOf[ProbabilisticClassificationModel[_, _]].getMethod("predictProbability", classOf[Object])

  private lazy val dictionary = {
    val map = new mutable.HashMap[String, Int]
    IoUtils.useLines(dictionaryPath) { line =>
      // Each line must contain exactly one " -> ", or the pattern throws a MatchError. If a word
      // appears twice, its later index wins.
      val Array(word, index) = line.split(" -> ")
      map += word -> index.toInt
    }
    map
  }

  private lazy val segPipeline = {
    val trie = EntityRuleUtils.loadRules(entityRulePath)
    EntityRuleUtils.rulePipeline[SegItem](trie, text => ThulacSegUtils.complex(text))
  }

  /**
    * 预测一句sentence由某个label的句子构成，label会取几个特定值。
    * @param paragraph 一个词段
    * @return Seq[(label, sentence)]
    */
  def apply(paragraph: String): Seq[(String, String)] = {
    paragraph.split(separator).flatMap { sentence =>
      val words = SentenceUtils.removeNatrualStopWords(
        SentenceUtils.reservePos(
          segPipeline(sentence)
        ).map(DictUtils.category),
        removeReserve = true
      ).flatMap(dictionary.get)

      // Clauses with no dictionary words, such as empty ones, yield no result.
      if (words.nonEmpty) {
        val map = new mutable.HashMap[Int, Int]()
        words.foreach(x => map(x) = map.getOrElse(x, 0) + 1)
        // Sorted by index because SparseVector expects ascending indices.
        val seq = map.toSeq.sortBy(_._1).toArray

        // Dictionary indices are shifted to start at zero. For example, words 3, 3 and 7 give
        // indices [2, 6] with values [2.0, 1.0].
        val vector = new SparseVector(dictionary.size,
          seq.map(_._1 - 1),
          seq.map(_._2.toDouble))
        val ps = predictProbabilityMethod.invoke(classifyModel.value, vector)
          .asInstanceOf[org.apache.spark.ml.linalg.Vector]
        // argmax is a class position, so the model's classes must line up with the order of
        // labels.
        val label = labels(ps.argmax)
        if (label == "废话") {
          Nil
        } else {
          List(label -> sentence)
        }
      } else {
        Nil
      }
    }
  }
}
