/*
 * Classifies a legal case paragraph into one of the case-cause labels of a saved neural network,
 * and gives each label a display color. The models and settings load lazily from dataPath into one
 * tuple the first time any member needs them. apply turns the paragraph into known word indices,
 * capped at the configured sentence length, and stacks their embedding vectors into a
 * single-example tensor. It masks the unused rows and returns the predicted label name, or None
 * when no word is known.
 */
package persimmon.justice

import java.{util => ju}

import org.nd4j.linalg.factory.Nd4j
import org.nd4j.linalg.dataset.DataSet

import scala.collection.JavaConverters._
import com.typesafe.config.ConfigFactory
import java.io.File

import org.nd4j.linalg.indexing.{INDArrayIndex, NDArrayIndex}
import org.deeplearning4j.util.ModelSerializer
import persimmon.collections.IndexedArray
import persimmon.justice.dl4j.{Doc2VecUtils, doc2Vec2Ops}
import persimmon.justice.visuals.GaugeUtils
import persimmon.nlps.seg.{DictUtils, WrapTag}
import persimmon.nlps.seg.ThulacSegUtils

object CaseCauseClassification {
  /**
   * Maps full cause names to short aliases; every label of the color model must be a key here, or
   * loading fails with NoSuchElementException.
   */
  private val casecauses = Map(
    "离婚纠纷" -> "离婚",
    "民间借贷纠纷" -> "民间借贷",
    "机动车交通事故责任纠纷" -> "交通事故",
    "劳动合同纠纷" -> "劳动合同",
    "买卖合同纠纷" -> "买卖合同",
    "建设工程合同纠纷" -> "建设工程",
    "房屋租赁合同纠纷" -> "房屋租赁",
    "房屋买卖合同纠纷" -> "房屋买卖",
    "生命权、健康权、身体权纠纷" -> "生命健康",
    "劳务合同纠纷" -> "劳务合同",
    "盗窃罪" -> "盗窃",
    "交通肇事罪" -> "交通肇事",
    "诈骗罪" -> "诈骗",
    "故意伤害罪" -> "故意伤害",
    "抢劫罪" -> "抢劫",
    "非法拘禁罪" -> "非法拘禁",
    "妨害公务罪" -> "妨害公务",
    "寻衅滋事罪" -> "寻衅滋事",
    "敲诈勒索罪" -> "敲诈勒索",
    "走私、贩卖、运输、制造毒品罪" -> "毒品"
  )
  private lazy val (
    nn,
    lut,
    labelIndex,
    wordIndex,
    labelList,
    vectorSize,
    maxSentenceLength,
    mColors: Array[(String, String, Int)],
    mCasecauseIndex: IndexedArray[String]
  ) = {
    // dataPath is declared below, but it is only read when this lazy tuple is first forced, after
    // the object has set it.
    val embedding = Doc2VecUtils.loadModel(s"${dataPath}/wordvec.model")
    val nn        = ModelSerializer.restoreMultiLayerNetwork(s"${dataPath}/nn.model")
    val labels = embedding.labels
    val labelIndex = IndexedArray(labels)
    val wordIndex  = IndexedArray(embedding.vocab.words.asScala.toSeq)

    // Position i holds the vector of wordIndex(i), so lut(word) at prediction time looks up by
    // word index.
    val lut = for (index <- 0 until wordIndex.size)
      yield embedding.lookupTable.vector(wordIndex(index))
    val labelList    = ju.Arrays.asList(labels: _*)
    val vectorSize   = embedding.getLayerSize
    val nnConfig     = ConfigFactory.parseFile(new File(s"${dataPath}/nn.conf"))
    val maxSentenceLength = nnConfig.getInt("max-sentence-length")
    val colorEmbedding = Doc2VecUtils.loadModel(s"${dataPath}/wordcolor.model")
    // Recover each label's angle in [0, 2π) from the (cosine, sine) pair of its color vector
    val originColors = (for (label <- labels) yield {
      val vector = colorEmbedding.lookupTable.vector(label)
      val cosine = vector.getDouble(0)
      val sine = vector.getDouble(1)
      var angle = math.acos(cosine)
      if (sine < 0) {
        angle = 2 * math.Pi - angle
      }
      (label, casecauses(label), angle)
    }).sortBy(_._3)
    val colors = originColors.indices.zip(originColors).map {
      case (index, (name, alias, angle)) =>
        // Halves each angle and adds an even offset by sort rank, spreading hues; e.g. with 20
        // labels, rank 1 at angle 0.4 gets π/20 + 0.2 ≈ 0.357.
        val newAngle = index * math.Pi / originColors.size + angle / 2
        (name, alias, GaugeUtils.colorASB(newAngle, 1, 0.5))
    }
    // Ordered by color angle, so positions here differ from labelIndex, which keeps embedding
    // label order.
    val casecauseIndex = IndexedArray(colors.map(_._1))
    (nn, lut, labelIndex, wordIndex, labelList, vectorSize, maxSentenceLength, colors.toArray, casecauseIndex)
  }

  def colors = mColors

  def casecauseIndex = mCasecauseIndex

  def apply[T: WrapTag](paragraph: Array[T]) = {
    val words =
      // Words with no entry in wordIndex are dropped, and only the first maxSentenceLength that
      // remain are kept.
      SentenceUtils.splitChar(paragraph).flatMap(wordIndex get DictUtils.category(_)).take(maxSentenceLength)
    if (words.size > 0) {
      val features = Nd4j.create(Array(1, 1, maxSentenceLength, vectorSize): _*)
      val featuresMask = Nd4j.zeros(maxSentenceLength, vectorSize)
      val indices = Array[INDArrayIndex](NDArrayIndex.point(0), NDArrayIndex.point(0), NDArrayIndex.all(), NDArrayIndex.all())
      for ((index, word) <- words.indices.zip(words)) {
        val vector = lut(word)
        indices(2) = NDArrayIndex.point(index)
        features.put(indices, vector)
      }
      // Only the positions holding actual words are unmasked
      featuresMask.get(NDArrayIndex.interval(0, words.size), NDArrayIndex.all()).assign(1.0)
      val dataset = new DataSet(features, null, featuresMask, null)
      // predict maps output classes to names through these label names, so they must be set first.
      dataset.setLabelNames(labelList)
      // get(0) takes the prediction for the only example in the batch.
      Some(nn.predict(dataset).get(0))
    } else {
      None
    }
  }

  def main(args: Array[String]): Unit = {
    val words = ThulacSegUtils.complex(
      "寂原告杜某某诉称，原被告在广东打工相识，于2001年11月14日举行了婚礼，婚前被告否认已结婚生子，婚后原告才知道事实，所以当时没有领取结婚证，于2009年在桐柏县民政局补办的结婚证。原告在2012年8月患病住院，被告没有尽到一个丈夫应尽的责任。现原被告已分居8个月，夫妻感情完全破裂，无法共同生活。请求法院判令：1.原被告离婚。2.婚生子女王某甲、王某乙由被告抚养。3.夫妻婚前及婚后财产均归被告所有。"
    )
    println(CaseCauseClassification(words))
  }

  private val dataPath =
    persimmon.utils.ConfigUtils.getConfig[String](persimmon.utils.ConfigUtils.config, getClass, "dataPath")
}
