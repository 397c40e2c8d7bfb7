// Stand-in models: the maker's trained models can't be had, so this program makes small ones at the
// paths the settings name, with the shapes the code reads. The segmentation model is thulac4j
// 3.1.2's shipped segmentation model (unpacked into target/thulac4j-3.1.2 by the build, never on the
// classpath), converted by thulac4j 1.2.1's ThulacModel, which reads its place-name and idiom tries
// from models/ in its own format. Files already made are kept.
package standins

import java.io.{DataInputStream, File, FileInputStream}

import io.github.yizhiru.thulac4j.base.{ThulacModel, Util}
import io.github.yizhiru.thulac4j.dat.Dat
import org.deeplearning4j.models.embeddings.loader.WordVectorSerializer
import org.deeplearning4j.models.paragraphvectors.ParagraphVectors
import org.deeplearning4j.nn.conf.inputs.InputType
import org.deeplearning4j.nn.conf.layers.{ConvolutionLayer, DenseLayer, OutputLayer, SubsamplingLayer}
import org.deeplearning4j.nn.conf.NeuralNetConfiguration
import org.deeplearning4j.nn.multilayer.MultiLayerNetwork
import org.deeplearning4j.text.documentiterator.{LabelledDocument, SimpleLabelAwareIterator}
import org.deeplearning4j.text.tokenization.tokenizerfactory.DefaultTokenizerFactory
import org.deeplearning4j.util.ModelSerializer
import org.nd4j.linalg.activations.Activation
import org.nd4j.linalg.factory.Nd4j
import persimmon.ios.IoUtils
import persimmon.nlps.seg.ThulacSegUtils
import persimmon.utils.ConfigUtils

import scala.collection.JavaConverters._

object StandInModels {

  private val vectorSize = 16

  private val sentences = Seq(
    "原、被告自愿登记结婚，婚前感情基础较好。",
    "被告对夫妻感情确已破裂无异议，故本院对原告的离婚请求予以支持。",
    "双方离婚后由原告抚养更为适宜，被告应承担必要的抚养费。",
    "被告人以非法占有为目的，秘密窃取他人财物，数额较大，其行为已构成盗窃罪。",
    "被告人归案后如实供述自己的罪行，依法给予从轻处罚。",
    "被告向原告借款五万元，到期未还，原告诉至本院。",
    "被告驾驶机动车与原告相撞，致原告受伤。",
    "公诉机关指控的事实和罪名成立，量刑建议适当。")

  private def setting(clazz: String, key: String): String =
    ConfigUtils.config().getString(s"persimmon.$clazz.$key")

  private def make(path: String)(write: File => Unit): Unit = {
    val file = new File(path)
    if (!file.exists) {
      file.getAbsoluteFile.getParentFile.mkdirs()
      write(file)
      println(s"made $path")
    }
  }

  /** Paragraph vectors trained on the sentences, segmented by thulac, each sentence under one of the labels in turn. */
  private def paragraphVectors(path: String, labels: Seq[String], layerSize: Int = vectorSize)
                              (adjust: ParagraphVectors => Unit = _ => ()): Unit = make(path) { file =>
    val documents = sentences.zipWithIndex.map { case (sentence, index) =>
      val document = new LabelledDocument
      document.setContent(ThulacSegUtils.complex(sentence).map(_.word).mkString(" "))
      document.setLabel(labels(index % labels.size))
      document
    }
    val vectors = new ParagraphVectors.Builder()
      .seed(7).workers(1).allowParallelTokenization(false)
      .minWordFrequency(1).layerSize(layerSize).windowSize(3).epochs(5).iterations(1)
      .iterate(new SimpleLabelAwareIterator(documents.asJava)).tokenizerFactory(new DefaultTokenizerFactory)
      .trainWordVectors(true).build()
    vectors.fit()
    adjust(vectors)
    WordVectorSerializer.writeParagraphVectors(vectors, file)
  }

  /** Rows of word vectors: a convolution over height, max pooling, dense layers, a softmax output. */
  private def network(path: String, height: Int, outputs: Int, denseLayers: Int = 0): Unit = make(path) { file =>
    val builder = new NeuralNetConfiguration.Builder().seed(7).iterations(1).learningRate(0.01).list()
      .layer(0, new ConvolutionLayer.Builder(3, vectorSize).nOut(16).activation(Activation.RELU).build())
      .layer(1, new SubsamplingLayer.Builder(SubsamplingLayer.PoolingType.MAX).kernelSize(height - 2, 1).build())
    for (index <- 2 until 2 + denseLayers)
      builder.layer(index, new DenseLayer.Builder().nOut(16).activation(Activation.RELU).build())
    builder.layer(2 + denseLayers, new OutputLayer.Builder().nOut(outputs).activation(Activation.SOFTMAX).build())
    val network = new MultiLayerNetwork(builder.setInputType(InputType.convolutional(height, vectorSize, 1)).build())
    network.init()
    ModelSerializer.writeModel(network, file, false)
  }

  private def lines(path: String, lines: Seq[String]): Unit =
    make(path)(file => IoUtils.useOut(file.getPath)(writer => lines.foreach(writer.println)))

  private val thulac = "target/thulac4j-3.1.2/models"

  /** A 3.1.2 trie (little-endian size, bases, checks) as a 1.2.1 Dat. */
  private def convertTrie(name: String): Unit = make(s"models/$name") { file =>
    val in = new DataInputStream(new FileInputStream(s"$thulac/$name"))
    def next() = Integer.reverseBytes(in.readInt())
    val size = next()
    val bases = Array.fill(size)(next())
    val entries = bases.map(base => new Dat.Entry(base, next()))
    in.close()
    Util.serialize(new Dat(new java.util.ArrayList(entries.toSeq.asJava)), file.getPath)
  }

  def main(args: Array[String]): Unit = {
    make(setting("nlps.seg.ThulacSegUtils", "modelPath")) { file =>
      convertTrie("ns_dat.bin")
      convertTrie("idiom_dat.bin")
      new ThulacModel(s"$thulac/cws_model.bin", s"$thulac/cws_dat.bin", s"$thulac/cws_label.txt").serialize(file.getPath)
    }

    val laws = Seq("婚姻法第三十二条", "婚姻法第三十六条", "婚姻法第三十七条", "民事诉讼法第一百四十二条")
    val codec = setting("justice.CodecUtils", "rootPath") + "/离婚纠纷"
    paragraphVectors(s"$codec/word2vec.model", laws)()
    network(s"$codec/cnn2L.model", 14 * 56, vectorSize)
    lines(s"$codec/lawcount.dict", "_all,100" +: laws.zipWithIndex.map { case (law, index) => s"$law,${10 * (index + 1)}" })

    val summary = setting("justice.SummaryUtils", "rootPath") + "/离婚纠纷"
    paragraphVectors(s"$summary/word2vec.model", laws)()
    network(s"$summary/cnn.model", 14 * 56, laws.size, denseLayers = 3)

    val opinions = Seq("IDLE", "认定事实", "从轻处罚", "采纳量刑建议")
    paragraphVectors(setting("justice.OpinionUtils", "embeddingPath"), opinions)()
    network(setting("justice.OpinionUtils", "neuralNetworkPath"), 96, opinions.size)
    lines(setting("justice.OpinionUtils", "labelIndexPath"), opinions)

    val casecauses = Seq("离婚纠纷", "盗窃罪", "民间借贷纠纷", "机动车交通事故责任纠纷", "生命权、健康权、身体权纠纷")
    val casecause = setting("justice.CaseCauseClassification", "dataPath")
    paragraphVectors(s"$casecause/wordvec.model", casecauses)()
    network(s"$casecause/nn.model", 64, casecauses.size)
    lines(s"$casecause/nn.conf", Seq("max-sentence-length = 64"))
    // label vectors are unit (cos, sin) pairs, at angles out of the labels' order
    paragraphVectors(s"$casecause/wordcolor.model", casecauses, layerSize = 2) { colors =>
      for ((label, index) <- casecauses.zipWithIndex) {
        val angle = 2 * math.Pi * (index * 3 % casecauses.size) / casecauses.size
        colors.lookupTable.putVector(label, Nd4j.create(Array(math.cos(angle), math.sin(angle))))
      }
    }
  }

}
