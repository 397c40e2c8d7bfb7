/*
 * Writes lookup data and trained network parameters as JavaScript assignment statements that a
 * script page can load. Each export opens the target through IoUtils.useOut and streams text to
 * its writer. Keyword automaton entries become an array of objects, a Doc2Vec vocabulary becomes a
 * word-to-vector object, and convolution and output layer parameters become flat shape, weight and
 * bias arrays. main builds three keyword automata from dictionary lines or case-cause keys and
 * exports each one.
 */
package persimmon.justice.visuals

import persimmon.ios.IoUtils
import persimmon.justice.CaseCauseUtils
import persimmon.justice.dl4j.Doc2VecUtils
import persimmon.nlps.seg.DictUtils
import persimmon.utils.KeywordDFA
import persimmon.utils.KeywordDFA.DFAEntry

import scala.collection.mutable.ArrayBuffer

object JsExporter {

  /**
   * Writes name=[...] with one object per entry, in array order, so a transition's index can point
   * into that array. An empty input gives name=[]. flag adds a comma before every object except
   * the first.
   */
  def exportKeywordDFA(entries: Array[DFAEntry], jsPath: String, name: String = "dfa"): Unit = {
    IoUtils.useOut(jsPath)(writer => {
      var flag = false
      writer.print(s"${name}=[")
      entries.foreach({
        // Entries flagged true also carry DictUtils.category of their text and the text length.
        // Quotes and backslashes in transition characters are escaped so the single-quoted key
        // stays closed.
        case DFAEntry(debugString, true, transitions) => {
          if (flag) writer.print(',')
          val transitionText = transitions.map { case (char, index) => s"'${char match {
            case '\'' => "\\\'"
            case '\\' => "\\\\"
            case other => other}
          }':${index}"}.mkString(",")
          writer.print(s"{text:'${DictUtils.category(debugString)}',length:${debugString.length},transitions:{${transitionText}}}")
          flag = true
        }
        // Entries flagged false emit only their transition map.
        case DFAEntry(_, false, transitions) => {
          if (flag) writer.print(',')
          val transitionText = transitions.map { case (char, index) => s"'${char match {
            case '\'' => "\\\'"
            case '\\' => "\\\\"
            case other => other}
          }':${index}"}.mkString(",")
          writer.print(s"{transitions:{${transitionText}}}")
          flag = true
        }
      })
      writer.println("]")
    })
  }

  /**
   * Unlike the other exports, this one emits a var declaration. Each word is escaped for a
   * single-quoted key, and spaces are stripped from its vector's toString, so [0.1, 0.2] becomes
   * [0.1,0.2].
   */
  def exportEmbedding(embeddingPath: String, jsPath: String, name: String = "embedding"): Unit = {
    IoUtils.useOut(jsPath)(writer => {
      val embedding = Doc2VecUtils.loadModel(embeddingPath)
      import scala.collection.JavaConversions._
      writer.print(embedding.vocab().words().map(word => {
        s"'${word.replace("\\", "\\\\").replace("'", "\\\'")}':${embedding.lookupTable().vector(word).toString.replace(" ", "")}"
      }).mkString(s"var ${name}={", ",", "}"))
    })
  }

  /**
   * W is read as [featureMaps, _, kernel, vector]. For a W shaped [4,1,3,50], the output is
   * Shape=[3,50,1,4], Strides=[1,50] and 3*50*4=600 weights, followed by 4 biases.
   */
  def exportConvolution(convolutionLayer: org.deeplearning4j.nn.layers.convolution.ConvolutionLayer, jsPath: String, prefix: String = "convolution"): Unit = {
    IoUtils.useOut(jsPath)(writer => {
      val w = convolutionLayer.paramTable().get("W")
      val b = convolutionLayer.paramTable().get("b")
      val shape = w.shape()
      val numFeatureMaps = shape(0)
      val kernelSize = shape(2)
      val vectorSize = shape(3)
      var flag = false
      writer.println(s"${prefix}Shape=[${kernelSize},${vectorSize},1,${numFeatureMaps}]")
      writer.println(s"${prefix}Strides=[1,${vectorSize}]")
      writer.print(s"${prefix}Weight=[")
      // weights are written in [kernel][vector][featureMap] order
      for(kernelIndex <- 0 until kernelSize) {
        for(vectorIndex <- 0 until vectorSize) {
          for(featureMapIndex <- 0 until numFeatureMaps) {
            if(flag) writer.print(',')
            writer.print(w.getFloat(Array(featureMapIndex, 0, kernelIndex, vectorIndex)))
            flag = true
          }
        }
      }
      writer.println("]")
      writer.print(s"${prefix}Bias=[")
      flag = false
      for(index <- 0 until numFeatureMaps) {
        if(flag) writer.print(',')
        writer.print(b.getFloat(index))
        flag = true
      }
      writer.print("]")
    })
  }

  /**
   * W is read as [featureMaps, labels] and written row by row, with the label index varying
   * fastest. A [4,2] W gives 8 weights, then 2 biases.
   */
  def exportOutput(outputLayer: org.deeplearning4j.nn.layers.OutputLayer, jsPath: String, prefix: String = "output"): Unit = {
    IoUtils.useOut(jsPath)(writer => {
      val w = outputLayer.paramTable().get("W")
      val b = outputLayer.paramTable().get("b")
      val shape = w.shape()
      val numFeatureMaps = shape(0)
      val numLabels = shape(1)
      var flag = false
      writer.println(s"${prefix}Shape=[${numFeatureMaps},${numLabels}]")
      writer.print(s"${prefix}Weight=[")
      for(featureMapIndex <- 0 until numFeatureMaps) {
        for(labelIndex <- 0 until numLabels) {
          if(flag) writer.print(',')
          writer.print(w.getFloat(featureMapIndex, labelIndex))
          flag = true
        }
      }
      writer.println("]")
      writer.print(s"${prefix}Bias=[")
      flag = false
      for(index <- 0 until numLabels) {
        if(flag) writer.print(',')
        writer.print(b.getFloat(index))
        flag = true
      }
      writer.print("]")
    })
  }

  def main(args: Array[String]) {
    var buffer = new ArrayBuffer[String]()
    IoUtils.useLines("D:\\workspace-scala\\extract\\data\\模型\\关键词\\人员身份.dict")(elem => buffer += elem)
    exportKeywordDFA(KeywordDFA.compile(buffer.toArray, true), "D:\\workspace-scala\\Persimmon_justice_online\\js\\人员身份.js", "人员身份")
    // Clearing the buffer before reading the second dictionary keeps the first file's lines out of
    // the second automaton.
    buffer.clear()
    IoUtils.useLines("D:\\workspace-scala\\extract\\data\\模型\\关键词\\法院名称.dict")(elem => buffer += elem)
    exportKeywordDFA(KeywordDFA.compile(buffer.toArray, true), "D:\\workspace-scala\\Persimmon_justice_online\\js\\法院名称.js", "法院名称")
    // The third automaton is built from the case-cause map's keys rather than from a file.
    exportKeywordDFA(KeywordDFA.compile(CaseCauseUtils.textMap.keys.toArray, true), "D:\\workspace-scala\\Persimmon_justice_online\\js\\刑事案由.js", "刑事案由")
  }
}
