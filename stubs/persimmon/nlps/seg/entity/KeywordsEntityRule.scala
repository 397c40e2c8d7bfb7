// Stand-in for the maker's library persimmon.nlps.seg (its entity rules): only the members this project calls.
package persimmon.nlps.seg.entity

import persimmon.utils.ConfigInitializable

import scala.collection.mutable

/** A rule that takes the entities named name out of a text. */
trait EntityRule extends ConfigInitializable {

  type DocumentContext = mutable.Map[String, Any]

  def name: String

  /** What stands in the text for each entity taken out: a private-use character. */
  val spaceAlias: String = "\uE000"

  /** The text with each entity replaced by spaceAlias, and the entities (null where none). */
  def preProcess(context: DocumentContext, text: String): (String, Any)

}

/** A rule whose entities are keywords, gathered in dataBuffer while the text is rebuilt in textBuffer. */
abstract class KeywordsEntityRule(val name: String, val useJanino: Boolean, val lowMemory: Boolean) extends EntityRule {

  protected val dataBuffer = mutable.ArrayBuffer[String]()

  protected val textBuffer = new StringBuilder

}
