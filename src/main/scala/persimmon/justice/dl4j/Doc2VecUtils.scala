/*
 * Loads a saved ParagraphVectors model, sets a default tokenizer and runs init before returning
 * it.
 */
package persimmon
package justice
package dl4j

import org.deeplearning4j.models.embeddings.loader.WordVectorSerializer
import org.deeplearning4j.models.paragraphvectors.ParagraphVectors
import org.deeplearning4j.text.tokenization.tokenizerfactory.DefaultTokenizerFactory

object Doc2VecUtils {
  def loadModel(path: String): ParagraphVectors = {
    val doc2vec = WordVectorSerializer.readParagraphVectors(path)
    doc2vec.setTokenizerFactory(mtokenizerFactory)
    doc2vec.init

    doc2vec
  }

  /**
   * Built on first load, then shared by every loaded model.
   */
  private lazy val mtokenizerFactory = new DefaultTokenizerFactory()
}
