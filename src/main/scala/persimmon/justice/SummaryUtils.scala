/*
 * Scores the sentences of one paragraph with a model chosen by case cause and prints each sentence
 * with its vote count. model loads, once per case cause, a doc2vec vocabulary with its word
 * vectors and a saved network, and caches them. apply splits the paragraph into sentences with the
 * rule pipeline and writes each sentence's word vectors into its own fixed block of rows in one
 * input tensor. It then runs the network and reads one layer's activations as a score per sentence
 * and column. Each column casts votes for its highest-scoring sentence and that sentence's
 * neighbours.
 */
package persimmon.justice

import java.util.{Map => JMap}

import io.github.yizhiru.thulac4j.base.SegItem
import org.nd4j.linalg.indexing.NDArrayIndex
import persimmon.collections
import persimmon.collections.IndexedArray
import persimmon.justice.dl4j.Doc2VecUtils._
import persimmon.justice.dl4j.doc2Vec2Ops
import persimmon.nlps.seg.DictUtils.category
import persimmon.nlps.seg.EntityRuleUtils.{Splitter, loadRules, rulePipeline}
import persimmon.nlps.seg.ThulacSegUtils.complex
import persimmon.justice.SentenceUtils._
import persimmon.utils.ConfigUtils._
import org.deeplearning4j.nn.layers.BaseLayer
import org.deeplearning4j.nn.layers.feedforward.dense.DenseLayer
import org.deeplearning4j.nn.multilayer.MultiLayerNetwork
import org.deeplearning4j.util.ModelSerializer
import org.nd4j.linalg.api.ndarray.INDArray
import org.nd4j.linalg.factory.Nd4j

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.util.Try

object SummaryUtils {

  /**
   * Opens BaseLayer's private params field once, so params can read any layer's parameter map.
   */
  private val paramsField = {
    val paramsField = classOf[BaseLayer[_]].getDeclaredField("params")
    paramsField.setAccessible(true)
    paramsField
  }

  private val entityRulePath = getConfig[String](config(), getClass, "entityRulePath")

  private val rootPath = getConfig[String](config(), getClass, "rootPath")

  /**
   * Falls back to the default when the key is missing or unreadable: 56 words per sentence, 14
   * sentences and 16 score columns.
   */
  private val maxSentenceLength = Try(getConfig[Int](config(), getClass, "maxSentenceLength")).getOrElse(56)

  private val maxSentenceCount = Try(getConfig[Int](config(), getClass, "maxSentenceCount")).getOrElse(14)

  private val middleLayerSize = Try(getConfig[Int](config(), getClass, "middleLayerSize")).getOrElse(16)

  /**
   * Total word rows in the input; with the defaults, 56 * 14 = 784, split into one 56-row block
   * per sentence.
   */
  private val maxLength = maxSentenceLength * maxSentenceCount

  /**
   * Keyed by case cause; each tuple holds the word index, label index, per-word vector table,
   * network and vector size, all filled by model.
   */
  private lazy val models =
    collections.threadsafe[String, (IndexedArray[String], IndexedArray[String], Array[INDArray], MultiLayerNetwork, Int)]

  private lazy val segPipeline: Splitter[SegItem] = rulePipeline(loadRules(entityRulePath))(complex)

  def main(args: Array[String]): Unit = {
    apply("离婚纠纷", "本院认为：原、被告虽系自愿结婚，但在共同生活中常为生活琐事发生矛盾，被告对夫妻感情确已破裂、已无和好可能无异议，故本院对原告的离婚请求予以支持。原、被告之女张某甲现仅两岁多，且长期由原告的父母照看，故双方离婚后由原告抚养更为适宜，被告应承担必要的抚养费。根据小孩的实际需要，结合双方的收入状况，本院确定由被告每月支付生活费800元、其教育费、医疗费由双方各负担一半为宜。对位于重庆市渝北区的房屋，因原、被告至今未办理产权登记，双方对产权也存在争议，故本院对该房屋不予分割，待办理产权证后双方再行处理。鉴于原告需抚养小孩，故在产权证办理及房屋分割之前该房屋应由原告使用。双方对欠梅某某70000元无争议，本院不再评判；对于被告主张的欠被告父母100000元的问题，因《离婚协议书》中仅载明“女方需要还给男方父母买房凑的房款50000元”，从该文字中仅能确定其债务为50000元，故本院在本案中按50000元予以认定。据此，依照《中华人民共和国婚姻法》第三十二条、第三十六条、第三十七条、第四十一条、《最高人民法院关于适用﹤中华人民共和国婚姻法﹥若干问题的解释（二）》第二十一条和《中华人民共和国民事诉讼法》第一百四十二条之规定，判决如下：")
    apply("离婚纠纷",
      "本院认为，原、被告自愿登记结婚，其婚姻关系应确认合法有效，受法律保护。原、被告虽系经人介绍相识，但婚前感情基础较好，结婚初期夫妻关系也较为和睦，之后随着时间的推移，因性格及生活习惯上的差异致夫妻之间偶有争执也属正常，被告曾参与赌博亦不利于夫妻间的和睦，但根据庭审的情况，被告徐某甲称其自2012年后已无赌博行为，同时原告亦无充分证据证明原、被告夫妻感情确已破裂，故对原告诉请不予支持。原、被告均应对夫妻感情加以珍惜，以家庭为重，多为子女考虑，增加沟通，相互理解，相互体谅；被告徐某甲应更加努力，消除与妻子之间的隔阂，妥善解决已产生的矛盾，夫妻关系是有和好可能的。据此，依照《中华人民共和国婚姻法》第三十二条之规定，判决如下：")
    apply("离婚纠纷",
      "针对争议焦点，本院分析评判认为：夫妻双方应当互敬互爱，建立和睦的婚姻家庭关系。本案中，双方系自由恋爱，虽具有一定的婚姻基础，但因被告经常酗酒，酒后对自己的情绪无法控制，以致双方时常争吵。2015年8月，原告曾起诉要求与被告离婚，之后，双方仍未能和好，现原告再次起诉要求与被告离婚，可见双方夫妻感情已破裂，故对原告要求与被告离婚之请求，本院予以支持；对被告提出其是出于对原告的关心的引发争议抗辩观点，本院不予采信。在子女抚养方面，因女儿陈某丙表示父母离婚后，愿意随父亲生活，对该意见本院予以采纳，在抚养费方面，考虑到子女的生活需要和当地的生活水平，由被告每月给付抚养费500元为宜，对原告要求子女抚养费自理的意见，本院不予采纳；在财产分割方面，原被告虽认可在架河镇新圩村有自建房1处，因该房屋无相关产权证明，本案不予处理。综上，依照《中华人民共和国婚姻法》第三十二条第一款、第二款，第三十六条，第三十七条之规定，判决如下：")
    apply("离婚纠纷",
      "本院认为：原告要求离婚，并已提供相应证据证明夫妻感情确已破裂，没有和好的可能，两人持续分居到现在，无法继续共同生活，故对此诉讼请求，本院予以支持。婚生子耿某乙出生后一直由原告抚养，原告愿意及有能力抚养孩子，且在原告处更有利于孩子的成长，对原告要求抚养孩子的诉求应予支持。被告认为自己收入比原告高，抚养孩子有利孩子成长的辩称，本院不予支持。孩子的抚养费应以本地同行业本年度人均消费性支出为准。据此，依照《中华人民共和国婚姻法》第三十二条第二款之规定，判决如下：")
  }

  def apply(casecause: String, paragraph: String): Unit = {
    Try(model(casecause)).toOption match {
      case Some((wordIndex, _, lut, cnn, vectorSize)) =>
        val sentenceBuffer = ArrayBuffer[String]()
        val features = Nd4j.create(1, 1, maxLength, vectorSize)
        // Only the third slot of this shared index array changes per word, to pick the row; the
        // put fills that row across the vector axis.
        val indices = Array(NDArrayIndex.point(0), NDArrayIndex.point(0), NDArrayIndex.all(), NDArrayIndex.all())
        var base = 0
        val segmentor = sentenceSegmentorWithoutPos[SegItem] { words =>
          // Once base reaches maxLength, all 14 blocks are taken and later sentences are skipped.
          if (base < maxLength) {
            // Each word is replaced by its category, categories outside the vocabulary are
            // dropped, and at most 56 remain.
            val mwords = reservePos(words)
              .map(category)
              .flatMap(wordIndex.get)
              .take(maxSentenceLength)

            // A sentence with no known word takes no block and is not kept, so buffer position i
            // matches block i.
            if (mwords.size > 0) {
              sentenceBuffer += words.map(_.word).mkString
              for ((index, word) <- mwords.indices.zip(mwords)) {
                indices(2) = NDArrayIndex.point(base + index)
                features.put(indices, lut(word))
              }
              // Advances by a whole block whatever the word count; a 10-word sentence at base 0
              // fills rows 0–9, leaves 10–55 zero, and the next starts at 56.
              base = base + maxSentenceLength
            }
          }
        }
        segmentor(segPipeline(paragraph))

        val outputs = cnn.feedForward(features)
        // Read as a rank-4 array indexed (0, 0, sentence, column), giving 14 rows by 16 columns
        // with the defaults.
        val sentenceScore = outputs.get(3)
        val maxCountArray = Array.ofDim[Int](maxSentenceCount)
        // For each feature map, credit the most activated sentence and its neighbours
        for (index <- 0 until middleLayerSize) {
          var max = Double.MinValue
          var maxIndex = -1
          for (sentenceIndex <- 0 until maxSentenceCount) {
            val score = sentenceScore.getDouble(0, 0, sentenceIndex, index)
            // Strict comparison keeps the earliest sentence when scores tie.
            if (score > max) {
              max = score
              maxIndex = sentenceIndex
            }
          }
          // The peak sentence gets 2 votes and each existing neighbour 1; a peak at index 0 adds
          // [2, 1, 0, …], with no vote below the first row.
          if (maxIndex > 0) {
            maxCountArray(maxIndex - 1) = maxCountArray(maxIndex - 1) + 1
          }
          maxCountArray(maxIndex) = maxCountArray(maxIndex) + 2
          if (maxIndex < maxSentenceCount - 1) {
            maxCountArray(maxIndex + 1) = maxCountArray(maxIndex + 1) + 1
          }
        }

        // Only sentences that took a block are printed; votes landing on empty blocks are not
        // shown.
        for ((index, sentence) <- sentenceBuffer.indices.zip(sentenceBuffer)) {
          println(s"$index [${maxCountArray(index)}]: $sentence")
        }
      case None => ???
    }
  }

  /**
   * Loads the word2vec and cnn files under rootPath/casecause only on the first request for that
   * cause.
   */
  private def model(casecause: String) = models.getOrElseUpdate(casecause, {
    val doc2vec = loadModel(s"$rootPath/$casecause/word2vec.model")
    val cnn = ModelSerializer.restoreMultiLayerNetwork(s"$rootPath/$casecause/cnn.model")

    // Position i in wordIndex matches lut(i), so the Ints from wordIndex.get index lut directly.
    val wordIndex = IndexedArray(doc2vec.vocab().words().asScala.toSeq)
    val labelIndex = IndexedArray(doc2vec.labels.toSeq)
    val lut = for (index <- 0 until wordIndex.size) yield {
      val word = wordIndex(index)
      doc2vec.lookupTable().vector(word)
    }

    // The network's layer at index 4 is printed with its parameters' size along dimension 1; the
    // returned vector size sets the width of the feature tensor in apply.
    val denseLayer = cnn.getLayer(4).asInstanceOf[DenseLayer]
    println(denseLayer.params())
    println(denseLayer.params().size(1))

    (wordIndex, labelIndex, lut.toArray, cnn, doc2vec.getLayerSize)
  })

  /**
   * Reads the opened field as a Java map from parameter name to array.
   */
  private def params(layer: BaseLayer[_]) = paramsField.get(layer).asInstanceOf[JMap[String, INDArray]]

}
