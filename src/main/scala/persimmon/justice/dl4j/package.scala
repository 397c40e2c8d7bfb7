/*
 * Implicitly wraps any ParagraphVectors in Doc2VecOps to add its methods.
 */
package persimmon.justice

import org.deeplearning4j.models.paragraphvectors.ParagraphVectors

package object dl4j {
  implicit def doc2Vec2Ops(doc2Vec: ParagraphVectors): Doc2VecOps =
    new Doc2VecOps(doc2Vec)
}
