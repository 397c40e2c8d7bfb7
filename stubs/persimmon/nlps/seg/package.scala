// Stand-in for the maker's library persimmon.nlps.seg (segmentation, dictionaries, entity rules):
// only the members this project calls.
package persimmon.nlps

import io.github.yizhiru.thulac4j.SegPos
import io.github.yizhiru.thulac4j.base.SegItem
import persimmon.ios.IoUtils
import persimmon.nlps.seg.entity.EntityRule
import persimmon.utils.ConfigUtils

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.reflect.ClassTag

package object seg {

  implicit val segItemWrapTag: WrapTag[SegItem] = new WrapTag[SegItem] {
    def getWord(item: SegItem): String = item.word
    def getType(item: SegItem): String = item.pos
    def wrap(word: String, `type`: String): SegItem = new SegItem(word, `type`)
  }

}

package seg {

  /** Reads and makes the words of a segmentation. */
  trait WrapTag[T] {
    def getWord(t: T): String
    def getType(t: T): String
    def wrap(word: String, `type`: String): T
  }

  object ThulacSegUtils {

    private lazy val segmenter = new SegPos(ConfigUtils.getConfig[String](ConfigUtils.config, getClass, "modelPath"))

    /** thulac's words of a text; the model is loaded on first use. */
    val complex: String => Array[SegItem] = text => segmenter.segment(text).asInstanceOf[java.util.List[SegItem]].asScala.toArray

  }

  object DictUtils {

    /** Canonical words and their variants. */
    trait SynonymPlugin {
      def dictionary: Seq[(String, Array[String])]
    }

    private def setting[T](key: String): T = ConfigUtils.getConfig[T](ConfigUtils.config, getClass, key)

    private lazy val categories: Map[String, String] = setting[java.util.List[String]]("synonymPlugins").asScala
      .flatMap(name => Class.forName(name).newInstance().asInstanceOf[SynonymPlugin].dictionary)
      .flatMap { case (canonical, variants) => variants.map(_ -> canonical) }.toMap

    private def words(key: String): Set[String] = {
      val buffer = mutable.HashSet[String]()
      IoUtils.useLines(setting[String](key))(buffer += _)
      buffer.toSet
    }

    private lazy val natrualStopWords = words("natrualStopPath")

    private lazy val stopWords = words("stopPath")

    def category(word: String): String = categories.getOrElse(word, word)

    def isNatrualStop(word: String): Boolean = natrualStopWords(word)

    def isStop(word: String): Boolean = stopWords(word)

  }

  object EntityRuleUtils {

    type Splitter[T] = String => Array[T]

    /** The rules a HOCON file lists under rules, each made from its type and initialised with its config. */
    def loadRules(path: String): Seq[EntityRule] =
      com.typesafe.config.ConfigFactory.parseFile(new java.io.File(path)).getConfigList("rules").asScala.map { config =>
        val rule = Class.forName(config.getString("type")).newInstance().asInstanceOf[EntityRule]
        rule.initialize(config)
        rule
      }

    /**
     * Each rule takes its entities out of the text; the text is cut at the rule's placeholders, the
     * pieces go through the next rules and at last through the splitter, and each entity comes back
     * as one item of the rule's name.
     */
    def rulePipeline[T](rules: Seq[EntityRule])(splitter: Splitter[T])(implicit tag: WrapTag[T], classTag: ClassTag[T]): Splitter[T] = {
      def pipeline(rules: List[EntityRule], context: EntityRule#DocumentContext, text: String): Array[T] = rules match {
        case Nil => if (text.isEmpty) Array.empty[T] else splitter(text)
        case rule :: rest => rule.preProcess(context, text) match {
          case (replaced, entities: Array[_]) =>
            val pieces = replaced.split(java.util.regex.Pattern.quote(rule.spaceAlias), -1)
            pieces.indices.toArray.flatMap { i =>
              pipeline(rest, context, pieces(i)) ++ entities.lift(i).map(e => tag.wrap(e.toString, rule.name))
            }
          case _ => pipeline(rest, context, text)
        }
      }
      text => pipeline(rules.toList, mutable.HashMap[String, Any](), text)
    }

    def rulePipeline[T](rules: Seq[EntityRule], splitter: Splitter[T])(implicit tag: WrapTag[T], classTag: ClassTag[T], d: DummyImplicit): Splitter[T] =
      rulePipeline(rules)(splitter)

  }

}
