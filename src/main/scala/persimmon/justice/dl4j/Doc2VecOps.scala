/*
 * Reads private state of a ParagraphVectors model by reflection: the companion looks up its
 * labelsMatrix and labelsList fields once and makes them accessible. The wrapper's init queries
 * nearest labels and words with a zero vector, and labels returns the label words as strings.
 */
package persimmon
package justice
package dl4j

import java.lang.reflect.Field

import org.deeplearning4j.models.word2vec.VocabWord
import org.deeplearning4j.models.paragraphvectors.ParagraphVectors
import org.nd4j.linalg.api.ndarray.INDArray
import org.nd4j.linalg.factory.Nd4j

object Doc2VecOps {
  private val labelsMatrixField: Field =
    classOf[ParagraphVectors].getDeclaredField("labelsMatrix")
  labelsMatrixField.setAccessible(true)

  private val labelsListField: Field =
    classOf[ParagraphVectors].getDeclaredField("labelsList")
  labelsListField.setAccessible(true)
}

final class Doc2VecOps(val doc2Vec: ParagraphVectors) extends AnyVal {
  /**
   * Init model to use `nearestLabels`
   */
  def init: Unit = {
    // For a layer size of 100 this is a 1x100 row of zeros.
    val ndarray = Nd4j.create(Array.fill(doc2Vec.getLayerSize)(0.0d), Array(1, doc2Vec.getLayerSize()))
    doc2Vec.nearestLabels(ndarray, 1)
    doc2Vec.wordsNearest(ndarray, 1)
  }

  def labels: Array[String] = {
    import scala.collection.JavaConversions._
    _labelsList.map(_.getLabel).toArray
  }

  private def _labelsMatrix: INDArray = Doc2VecOps.labelsMatrixField.get(doc2Vec).asInstanceOf[INDArray]

  private def _labelsList: java.util.List[VocabWord] = Doc2VecOps.labelsListField.get(doc2Vec).asInstanceOf[java.util.List[VocabWord]]
}
