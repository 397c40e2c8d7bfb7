/*
 * Turns paragraphs of tagged words into sentence-level neural network features, then into label
 * names or a condensed keyword sequence. FeaturePlugin.initialize must run first: it loads the
 * word vectors, the network, the label list and the thresholds, and builds the predictor, analyzer
 * and evaluator. Both public entry points go through applyInternal, which encodes each eligible
 * sentence as a masked embedding matrix in a fresh NnContext. The caller's callback fills the
 * context outputs by a feed-forward pass before handing it to a plugin.
 */
package persimmon.justice.features

import persimmon.ios.IoUtils
import persimmon.utils.ConfigUtils._
import com.typesafe.config.ConfigFactory
import java.io.File

import org.deeplearning4j.util.ModelSerializer
import org.nd4j.linalg.dataset.DataSet
import org.nd4j.linalg.indexing.{INDArrayIndex, NDArrayIndex}
import persimmon.collections.{IndexedArray, NameList}
import persimmon.justice
import persimmon.justice.SentenceUtils
import persimmon.justice.dl4j.Doc2VecUtils
import persimmon.nlps.seg.DictUtils

import scala.collection.JavaConversions._

object NnFeatureUtils {

  /**
   * justice.authorize() runs once, on first use of the object, before the data path is read from
   * config.
   */
  private val dataPath = {
    justice.authorize()
    getConfig[String](config, getClass, "dataPath")
  }

  class FeaturePlugin extends FeatureUtils.Plugin {
    private var nn: org.deeplearning4j.nn.multilayer.MultiLayerNetwork = _
    private var wordIndex: IndexedArray[String] = _
    private var labelIndex: IndexedArray[String] = _
    private var lut: IndexedSeq[org.nd4j.linalg.api.ndarray.INDArray] = _
    private var vectorSize = 0
    private var maxSentenceLength = 0
    private var confidenceThreshold = 0.0
    private var summaryThreshold = 0.0
    private var kernelThreshold = 0.0
    private var labelSet: NameList[Int] = _
    private var predictor: NnPredictor = _
    private var analyzer: NnAnalyzer = _
    private var evaluator: NnEvaluator = _
    override def initialize(name: String, config: Config): Unit = {
      //モデルの読み込み
      val word2vec = Doc2VecUtils.loadModel(s"$dataPath/$name/wordvec.model")
      // Each model file is read from a folder named by the plugin name, e.g.
      // "$dataPath/foo/nn.model".
      nn = ModelSerializer.restoreMultiLayerNetwork(s"$dataPath/$name/nn.model")
      //wordIndexの読み込み
      wordIndex = IndexedArray[String](collectionAsScalaIterable(word2vec.vocab.words).toSeq)
      //labelIndexの読み込み
      val labelBuffer = new collection.mutable.ArrayBuffer[String]
      // Line order in the file fixes each label's integer id.
      IoUtils.useLines(s"$dataPath/$name/labels.labelIndex"){
        s => labelBuffer += s
      }
      labelIndex = IndexedArray[String](labelBuffer)
      //LUTの読み込み
      lut = (0 until wordIndex.size).map(index => word2vec.lookupTable.vector(wordIndex(index)))
      vectorSize = word2vec.getLayerSize
      //設定の読み込み。
      val nnConfig = ConfigFactory.parseFile(new File(s"$dataPath/$name/nn.conf"))
      maxSentenceLength = nnConfig.getInt("max-sentence-length")
      confidenceThreshold = nnConfig.getDouble("confidence-threshold")
      summaryThreshold = nnConfig.getDouble("summary-threshold")
      kernelThreshold = nnConfig.getDouble("kernel-threshold")

      // The labels file must contain "IDLE", or this lookup fails.
      labelSet = new NameList(true, Set(labelIndex("IDLE")))

      import org.deeplearning4j.nn.layers.convolution.ConvolutionLayer
      import org.deeplearning4j.nn.layers.OutputLayer
      // Layers 0 and 2 must be a convolution layer and an output layer, or the casts throw.
      val convolutionLayer = nn.getLayer(0).asInstanceOf[ConvolutionLayer]
      val outputLayer = nn.getLayer(2).asInstanceOf[OutputLayer]
      val cWeightMatrix = convolutionLayer.paramTable().get("W")
      val oWeightMatrix = outputLayer.paramTable().get("W")
      import nnplugins._
      predictor = new MultiSoftmaxPredictor(confidenceThreshold)
      // The analyzer uses its own predictor with the summary threshold, and the evaluator wraps
      // this same analyzer instance.
      val manalyzer = new MultiMaxPoolingSoftmaxAnalyzer(new MultiSoftmaxPredictor(summaryThreshold), 1, oWeightMatrix)
      analyzer = manalyzer
      evaluator = new KernelEvaluator(manalyzer, cWeightMatrix, oWeightMatrix, kernelThreshold)
    }

    /**
     * Gathers predicted label names over all sentences; distinct keeps the first occurrence of
     * each.
     */
    override def apply[T: WrapTag](paragraph: Array[T]) = {
      val labels = new collection.mutable.ArrayBuffer[String]()
      applyInternal[T](paragraph, {
        case (dataset, context, words) =>
          context._outputs = nn.feedForward(dataset.getFeatures)
          //summaryの抽出(1文毎)
          labels ++= predictor(context).map(labelIndex.apply)
      })
      //distinctしてから返す。
      labels.distinct.toArray
    }
    /**
     * Keeps flagged words and collapses each run of unflagged words into one "…" marker. The
     * buffer spans sentences, so no marker is repeated across a sentence boundary. For flags
     * T,F,F,T the result is w0, …, w3, 。.
     */
    def analysisKeywords[T](paragraph: Array[T])(implicit tag: WrapTag[T]): Seq[T] = {
      val buffer = new collection.mutable.ArrayBuffer[T]
      applyInternal[T](paragraph, {
        case (dataset, context, words) =>
          context._outputs = nn.feedForward(dataset.getFeatures)
          val flags = evaluator(context)
          flags.indices.zip(flags).map {
            case (index, flag) =>
              if(flag){
                buffer += words(index)
              }else if(buffer.nonEmpty){
                if(tag.getWord(buffer.last) != "…") buffer += tag.wrap("…", "")
              }else{
                buffer += tag.wrap("…", "")
              }
          }
          // A sentence ends with "。" unless it already ends with the marker.
          if(tag.getWord(buffer.last) != "…") buffer += tag.wrap("。", "")
      })
      buffer
    }

    private def applyInternal[T](paragraph: Array[T],
                                 f: (DataSet, NnContext, Seq[T]) => Unit)
                                (implicit tag: WrapTag[T]): Unit = {
      //文単位で摘要を抽出
      val segmentor = SentenceUtils.sentenceSegmentor[T] { words =>
        // Sentences containing any word typed "法规" or "法条" are skipped entirely.
        if (words.forall { s =>
          val pos = tag.getType(s)
          pos != "法规" && pos != "法条"
        }) {
          //文章をword2vecの語彙に変換する。
          val categoriedWords = SentenceUtils.reservePos[T](words).map(word => DictUtils.category(word))
          // Words outside the vocabulary are dropped but their positions are kept. For categorized
          // [a, x, b] with x unknown, the pairs are (0,id(a)),(2,id(b)) and indexArray is [0,2].
          val mmwords = categoriedWords.indices.zip(categoriedWords).flatMap {
            case (index, word) => wordIndex.get(word) match {
              case Some(id) => List(index -> id)
              case None => Nil
            }
          }
          val indexArray = mmwords.map(_._1).toArray
          // Only ids are cut to maxSentenceLength; indexArray keeps every match.
          val mwords = mmwords.map(_._2).take(maxSentenceLength)
          if (mwords.size > 0) {
            import org.nd4j.linalg.factory.Nd4j
            //特徴ベクトルを得る。
            val features = Nd4j.create(Array(1, 1, maxSentenceLength, vectorSize): _*)
            val featuresMask = Nd4j.zeros(maxSentenceLength, vectorSize)
            // One index array is reused, and only the row slot is replaced per word.
            val indices: Array[INDArrayIndex] = Array(NDArrayIndex.point(0), NDArrayIndex.point(0),
              NDArrayIndex.all(), NDArrayIndex.all())
            for ((index, word) <- mwords.indices.zip(mwords)) {
              val vector = lut(word)
              indices(2) = NDArrayIndex.point(index)
              features.put(indices, vector)
            }
            // Mask rows for real words become 1 and padded rows stay 0.
            featuresMask.get(NDArrayIndex.interval(0, mwords.size), NDArrayIndex.all()).assign(1.0)
            val dataset = new DataSet(features, null, featuresMask, null)
            val context = new NnContext
            context._input = dataset.getFeatures
            // length counts the vocabulary words used, while sentenceLength counts all words of
            // the sentence.
            context._length = mwords.size
            context._sentenceLength = words.size
            context._indexArray = indexArray
            context._labelSet = labelSet
            f(dataset, context, words)
          }
        }
      }
      segmentor(paragraph)
    }
  }

  /**
   * The returned label ids are mapped to names through labelIndex.
   */
  trait NnPredictor {
    type NnContext = NnFeatureUtils.NnContext
    def apply(context: NnContext): Array[Int]
  }

  /**
   * Created once per sentence and filled only inside NnFeatureUtils; plugins read it through the
   * getters.
   */
  class NnContext{
    private[NnFeatureUtils] var _input: org.nd4j.linalg.api.ndarray.INDArray = _
    private[NnFeatureUtils] var _outputs: java.util.List[org.nd4j.linalg.api.ndarray.INDArray] = _
    private[NnFeatureUtils] var _length: Int = 0
    private[NnFeatureUtils] var _sentenceLength: Int = 0
    private[NnFeatureUtils] var _indexArray: Array[Int] = _
    private[NnFeatureUtils] var _labelSet: NameList[Int] = _
    def input = _input
    def outputs = _outputs
    def length = _length
    def sentenceLength = _sentenceLength
    def indexArray = _indexArray
    def labelSet = _labelSet
    /**
     * Each context holds its own cache, so nothing is shared between sentences.
     */
    val % = new persimmon.collections.DynamicCache
  }

  trait NnAnalyzer {
    type NnContext = NnFeatureUtils.NnContext
    def apply(context: NnContext): Array[(Int, Array[Double])]
  }

  /**
   * analysisKeywords reads the flags by position and takes the word at the same position of the
   * sentence.
   */
  trait NnEvaluator {
    type NnContext = NnFeatureUtils.NnContext
    def apply(context: NnContext): Array[Boolean]
  }
}
