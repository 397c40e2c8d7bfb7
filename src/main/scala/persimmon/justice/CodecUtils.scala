/*
 * Turns legal paragraphs into neural network inputs and turns bit-set fingerprints back into label
 * names, with one model set per case cause. Each model set holds a paragraph-vector embedding, a
 * CNN network and a law-count dictionary. It is loaded from rootPath on first use and kept in a
 * thread-safe cache until refresh clears it. Paragraphs are segmented into sentences of vocabulary
 * indices, and cnn2lEncode packs them into a masked 4-D feature tensor and prints the network's
 * output. greedyDecode picks the label vectors whose sum best matches a fingerprint's sign
 * pattern.
 */
package persimmon.justice

import java.util

import io.github.yizhiru.thulac4j.base.SegItem
import persimmon.collections.IndexedArray
import persimmon.ios.IoUtils
import persimmon.justice.dl4j._
import persimmon.nlps.seg.{DictUtils, EntityRuleUtils, ThulacSegUtils, segItemWrapTag}
import persimmon.utils.ConfigUtils
import persimmon.utils._
import org.deeplearning4j.models.paragraphvectors.ParagraphVectors
import org.deeplearning4j.nn.multilayer.MultiLayerNetwork
import org.deeplearning4j.util.ModelSerializer
import org.nd4j.linalg.api.ndarray.INDArray
import org.nd4j.linalg.dataset.DataSet
import org.nd4j.linalg.factory.Nd4j
import org.nd4j.linalg.indexing.NDArrayIndex

import scala.collection.{concurrent, mutable}
import scala.util.Try

object CodecUtils {

  private val entityRulePath = ConfigUtils.getConfig[String](ConfigUtils.config, getClass, "entityRulePath")

  private val rootPath = ConfigUtils.getConfig[String](ConfigUtils.config, getClass, "rootPath")

  private val maxSentenceCount: Int =
    Try(ConfigUtils.getConfig[Int](ConfigUtils.config, getClass, "maxSentenceCount")) getOrElse 14

  private val maxSentenceLength: Int =
    Try(ConfigUtils.getConfig[Int](ConfigUtils.config, getClass, "maxSentenceLength")) getOrElse 56

  /**
   * With the defaults this is 14 * 56 = 784 word rows: one fixed-size block per sentence slot.
   */
  private val maxLength: Int = maxSentenceCount * maxSentenceLength

  /**
   * Cached model sets are dropped, so the next call for a case cause reloads its files from disk.
   */
  def refresh: Unit = models.clear

  private val models: concurrent.Map[String, Core] = persimmon.collections.threadsafe[String, Core]

  import scala.collection.JavaConversions._

  private case class Core(
    wordIndex: IndexedArray[String],
    labelIndex: IndexedArray[String],
    lut: Array[INDArray],
    vectorSize: Int,
    labelNames: java.util.List[String],
    cnn2lEncoder: MultiLayerNetwork,
    greedyDecoder: GreedyDecoder
  )

  /**
   * Loading runs only when the case cause is missing from the cache; the files are read from
   * rootPath/casecause.
   */
  private def model(casecause: String): Core = models.getOrElseUpdate(casecause, {
    val embedding =
      Doc2VecUtils.loadModel(s"$rootPath/$casecause/word2vec.model")
    val wordIndex = IndexedArray[String](embedding.vocab().words.toSeq: _*)
    val labelIndex = IndexedArray[String](embedding.labels: _*)
    // The lookup table shares wordIndex's positions, so an index produced by segment selects that
    // word's vector directly.
    val lut = (0 until wordIndex.size) map { index =>
      val word = wordIndex(index)
      embedding.lookupTable.vector(word)
    }
    val cnn2L: MultiLayerNetwork =
      ModelSerializer.restoreMultiLayerNetwork(s"$rootPath/$casecause/cnn2L.model")
    val lawCount = mutable.ArrayBuffer[(String, Int)]()
    // Each line must split into exactly two comma-separated fields, or the match throws;
    // GreedyDecoder later needs an "_all" entry and an entry for every embedding label.
    IoUtils.useLines(s"$rootPath/$casecause/lawcount.dict") { line =>
      line.split(',') match {
        case Array(law, count) => lawCount += (law -> count.toInt)
      }
    }
    // labelNames are just "0" up to vectorSize - 1, one per embedding dimension.
    Core(
      wordIndex = wordIndex,
      labelIndex = labelIndex,
      lut = lut.toArray,
      vectorSize = embedding.getLayerSize,
      labelNames = util.Arrays.asList((0 until embedding.getLayerSize).map(_.toString).toArray: _*),
      cnn2lEncoder = cnn2L,
      greedyDecoder = new GreedyDecoder(embedding, lawCount.toMap))
  })

  private lazy val segPipeline = EntityRuleUtils.rulePipeline[SegItem](
    EntityRuleUtils.loadRules(entityRulePath),
    ThulacSegUtils.complex)

  private def segment(paragraph: String, wordIndex: IndexedArray[String]): Array[Array[Int]] = {
    val buffer = mutable.ArrayBuffer[Array[Int]]()
    // Called once per sentence; after maxSentenceCount sentences, later ones are ignored. Words
    // not in the vocabulary are dropped before the 56-word cut, so a sentence keeps up to that
    // many known words.
    val segmentor = SentenceUtils.sentenceSegmentorWithoutPos[SegItem] { words =>
      if (buffer.length >= maxSentenceCount) ()
      else {
        val mwords = SentenceUtils
          .reservePos(words)
          .map(DictUtils.category)
          .flatMap(word => wordIndex get word)
          .take(maxSentenceLength)
        buffer += mwords.toArray
      }
    }
    segmentor(segPipeline(paragraph))
    buffer.toArray
  }

  def cnn2lEncode(casecause: String)(paragraph: String): Unit = {
    val core = model(casecause)
    val wordss = segment(paragraph, core.wordIndex)
    // The shape is one example with one channel, and a row per word slot.
    val features = Nd4j.create(Array(1, 1, maxLength, core.vectorSize): _*)
    // A mask row becomes 1 only where a word vector was written; padding rows stay 0.
    var featuresMask = Nd4j.zeros(maxLength, core.vectorSize)
    val indices = Array(NDArrayIndex.point(0), NDArrayIndex.point(0), NDArrayIndex.all, NDArrayIndex.all())
    for {
      (words, index) <- wordss.zipWithIndex
    } {
      // Sentence k starts at row k * maxSentenceLength; for example, word 5 of sentence 2 lands in
      // row 2 * 56 + 5 = 117.
      val base = index * maxSentenceLength
      for {
        (word, i) <- words.zipWithIndex
      } {
        val vector = core.lut(word)
        indices(2) = NDArrayIndex.point(base + i)
        features.put(indices, vector)
      }
      // The interval's end is exclusive, so exactly the filled rows are marked and an empty
      // sentence marks none.
      featuresMask.get(NDArrayIndex.interval(base, base + words.length), NDArrayIndex.all()).assign(1.0)
    }
    // No labels are attached; the dataset is used only for prediction.
    val dataset = new DataSet(features, null, featuresMask, null)
    dataset.setLabelNames(core.labelNames)
    val result = core.cnn2lEncoder.predict(dataset)
    println(core.cnn2lEncoder.output(dataset.getFeatures))
    println(result)
  }

  private class GreedyDecoder(embedding: ParagraphVectors, countMap: Map[String, Int]) {

    private val vectorSize = embedding.getLayerSize

    /**
     * Each label's weight is log2(v * v / count), so rarer labels cost more. With v = 1024 and
     * count = 4 this gives log2(262144) = 18.
     */
    private val labels = {
      val v = countMap("_all")
      val log2 = math.log(2)
      embedding.labels map (label => {
        val count = countMap(label)
        (label, count, math.log(v.toDouble * v / count) / log2)
      })
    }

    private val lut = labels.map { case (label, _, _) => embedding.lookupTable().vector(label) }

    /**
     * Set bits mark dimensions expected to be positive and all others negative; a bit at or beyond
     * vectorSize throws.
     */
    def apply(fingerPrint: mutable.BitSet): Array[String] = {
      val signum = Array.fill(vectorSize)(-1)
      fingerPrint.foreach(signum(_) = 1)
      val result = new mutable.BitSet(labels.length)
      var current = Nd4j.zeros(vectorSize)
      var currentError = Double.MaxValue
      var minIndex = -1
      var minError = currentError
      var minCurrent = current
      var improved = true
      // greedily add the label whose vector most reduces the sign mismatch against the fingerprint
      while (improved) {
        minIndex = -1
        currentError = minError
        // Each round tries adding every label not yet chosen to the running sum.
        for (index <- lut.indices if !result(index)) {
          val newCurrent = current add lut(index)
          var mError = 0.0
          var mIndex = 0
          // Stops scanning once the weighted partial error reaches the best found so far, since
          // this candidate can no longer win.
          while (mIndex < vectorSize && mError * (labels(index)._3 / (result.size + 1)) < minError) {
            val mX = newCurrent getDouble mIndex
            if (math.signum(mX) != signum(mIndex)) {
              // Every sign mismatch, including a zero value, adds at least 1. For example, -2
              // where +1 is expected adds 2.0625 squared, about 4.25.
              val abs = math.max(math.abs(mX) + 1.0 / 16, 1)
              mError = mError + abs * abs
            }
            mIndex += 1
          }
          // Dividing by the number of labels after this addition makes each further label cheaper
          // to accept.
          mError *= labels(index)._3 / (result.size + 1)
          if (mError < minError) {
            minIndex = index
            minError = mError
            minCurrent = newCurrent
          } else {
            // ignore
          }
        }
        // The search stops when no candidate beats the previous round's error, which also happens
        // once every label is chosen.
        improved = minError < currentError
        if (improved) {
          result += minIndex
          current = minCurrent
        } else {
          // ignore
        }
      }
      // The BitSet yields indices in ascending order, so names come back in label order, not in
      // the order they were picked.
      result.toArray map (index => labels(index)._1)
    }
  }

  def greedyDecode(casecause: String)(fingerPrint: mutable.BitSet): Array[String] = {
    model(casecause).greedyDecoder(fingerPrint)
  }

  /**
   * Encodes a sample paragraph with one case cause's models and prints the results.
   */
  def main(args: Array[String]): Unit = {
    cnn2lEncode("离婚纠纷") {
      strip"""
		  	|本院认为，原、被告自愿登记结婚，其婚姻关系应确认合法有效，受法律保护。原、被告虽系经人介绍相识，但婚前感情基础较好，结婚初期夫妻关系也较为和睦，之后随着时间的推移，因性格及生活习惯上的差异致夫妻之间偶有争执也属正常，被告曾参与赌博亦不利于夫妻间的和睦，但根据庭审的情况，被告陈某乙称其自2012年后已无赌博行为，同时原告亦无充分证据证明原、被告夫妻感情确已破裂，故对原告诉请不予支持。原、被告均应对夫妻感情加以珍惜，以家庭为重，多为子女考虑，增加沟通，相互理解，相互体谅；被告陈某乙应更加努力，消除与妻子之间的隔阂，妥善解决已产生的矛盾，夫妻关系是有和好可能的。
		"""
    }
  }

}
