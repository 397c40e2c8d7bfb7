/*
 * Tags sentences of a paragraph with opinion labels using a pretrained network. At object
 * initialization it reads config paths and loads entity rules, a Doc2Vec embedding, a serialized
 * network and a label list. analysisNN segments the paragraph, turns each sentence's known words
 * into a fixed-size embedding matrix, and keeps sentences whose best label is not IDLE and meets
 * the threshold.
 */
package persimmon.justice

import java.util.{List => JList}

import io.github.yizhiru.thulac4j.base.SegItem
import org.deeplearning4j.util.ModelSerializer
import org.nd4j.linalg.dataset.DataSet
import org.nd4j.linalg.factory.Nd4j
import org.nd4j.linalg.indexing.NDArrayIndex
import persimmon.collections.{IndexedArray, SeqSegmentor}
import persimmon.ios.IoUtils._
import persimmon.justice.dl4j.Doc2VecUtils
import persimmon.justice.SentenceUtils._
import persimmon.nlps.seg._
import persimmon.nlps.seg.DictUtils
import persimmon.nlps.seg.EntityRuleUtils._
import persimmon.nlps.seg.ThulacSegUtils._
import persimmon.utils._
import persimmon.utils.ConfigUtils._
import scala.collection.JavaConversions._
import scala.util.Try

object OpinionUtils {
  private val entityRulePath      = getConfig[String](config, getClass, "entityRulePath")
  private val embeddingPath       = getConfig[String](config, getClass, "embeddingPath")
  private val neuralNetworkPath   = getConfig[String](config, getClass, "neuralNetworkPath")
  private val labelIndexPath      = getConfig[String](config, getClass, "labelIndexPath")
  /**
   * Falls back to 96 words when the key is missing or unreadable.
   */
  private val maxSentenceLength   = Try(getConfig[Int](config, getClass, "maxSentenceLength")).getOrElse(96)
  /**
   * The default of 0.0 accepts any best score that is non-negative.
   */
  private val confidenceThreshold = Try(getConfig[Double](config, getClass, "confidenceThreshold")).getOrElse(0.0)

  import dl4j._

  private val segPipeline = {
    val rules = loadRules(entityRulePath)
    rulePipeline(rules)(complex)
  }

  private val embedding = Doc2VecUtils.loadModel(embeddingPath)

  private val nn = ModelSerializer.restoreMultiLayerNetwork(neuralNetworkPath)

  /**
   * A word's position here is also its position in lut, so both must come from the same vocabulary
   * order.
   */
  private val wordIndex       = IndexedArray(embedding.vocab().words().toSeq)
  private val labelIndex: IndexedArray[String] = {
    val buffer = scala.collection.mutable.ArrayBuffer.empty[String]
    // One label per line; line order must match the order of the network's output scores.
    useLines(labelIndexPath)(buffer += _)
    IndexedArray(buffer)
  }
  /**
   * Precomputed so each word's vector is fetched by index instead of a vocabulary lookup.
   */
  private val lut         = (0 until wordIndex.size).map { index =>
    val word = wordIndex(index)
    embedding.lookupTable().vector(word)
  }
  private val vectorSize  = embedding.getLayerSize
  private val labelNames: JList[String] = java.util.Arrays.asList((embedding.labels): _*)

  def analysisNN(paragraph: String) = {
    val buffer = scala.collection.mutable.ArrayBuffer.empty[(String, String)]
    val segmentor: SeqSegmentor[SegItem] = sentenceSegmentor[SegItem] { words =>
      // Words not found in wordIndex are dropped, and the rest is cut off after maxSentenceLength
      // entries; with 120 known words only the first 96 are kept.
      val mwords = reservePos(words)
        .map(DictUtils.category)
        .flatMap(x => wordIndex.get(x).toSeq)
        .take(maxSentenceLength)

      if (mwords.size > 0) {
        // The shape is [1, 1, maxSentenceLength, vectorSize]; rows past mwords.size are never
        // written.
        val features     = Nd4j.create(Array(1, 1, maxSentenceLength, vectorSize): _*)
        val featuresMask = Nd4j.zeros(maxSentenceLength, vectorSize)

        // Only slot 2 changes per word, so each word's vector goes into row `index` of the single
        // example.
        val indices = Array(NDArrayIndex.point(0), NDArrayIndex.point(0), NDArrayIndex.all(), NDArrayIndex.all())
        mwords.indices.zip(mwords).foreach { case (index, word) =>
          val vector = lut(word)
          indices(2) = NDArrayIndex.point(index)
          features.put(indices, vector)
        }

        // For 10 words, rows 0 to 9 of the mask are set to 1.
        featuresMask.get(NDArrayIndex.interval(0, mwords.size), NDArrayIndex.all()).assign(1.0)
        val dataset = new DataSet(features, null, featuresMask, null)
        dataset.setLabelNames(labelNames)

        // pick the label with the highest predicted score
        val prediction = nn.output(features)
        // Only the first labelIndex.size scores are compared, and ties keep the earlier index.
        var maxIndex   = -1
        var maxValue   = Double.NegativeInfinity
        (0 until labelIndex.size).foreach { index =>
          val value = prediction.getDouble(index)
          if (value > maxValue) {
            maxIndex = index
            maxValue = value
          }
        }

        val label = labelIndex(maxIndex)
        if (label != "IDLE" && maxValue >= confidenceThreshold) {
          // Stores the full sentence text, built from the unfiltered words joined without
          // separators.
          buffer += (label -> words.map(_.word).mkString)
        }
      }
    }

    // The callback fills buffer during this call, so buffer must be returned only after it.
    segmentor(segPipeline(paragraph))

    buffer
  }

  def main(args: Array[String]): Unit = {
    val text1 =
      "本院认为，被告人李明以非法占有为目的，秘密窃取他人财物，价值人民币1930元，数额较大，其行为已构成盗窃罪。公诉机关指控的事实和罪名成立。被告人李明被抓获后如实供述自己的罪行，依法给予从轻处罚。被告人李明曾因犯盗窃罪被判处拘役，有犯罪前科，酌情给予从重处罚。被盗财物已追回发还被害人，酌情给予从轻处罚。公诉机关提出的量刑建议适当。"

    val text2 =
      "本院认为，被告人王刚以非法占有为目的，采用翻窗的方式窃取他人合法财物，且数额较大，其行为触犯了刑律，已构成盗窃罪。公诉机关对被告人指控的罪名成立。并对被告人王刚在有期徒刑一年以下判处的量刑建议，符合法律规定，本院予以采纳。鉴于，被告人能够如实供述自己的犯罪事实，且自愿认罪，积极配合公安机关追缴赃物，减少对被害人造成的经济损失，量刑时本院对其酌情从轻处罚。"

    // Prints the labelled sentences of two sample paragraphs, with a separator line between them.
    analysisNN(text1).foreach(println)
    println("-" * 32)
    analysisNN(text2).foreach(println)
  }
}
