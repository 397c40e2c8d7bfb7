package persimmon.justice

import persimmon.collections.CollectionMap
import persimmon.ios.IoUtils
import persimmon.nlps.seg.entity.KeywordsEntityRule
import persimmon.nlps.seg.DictUtils
import persimmon.utils.{ConfigInitializable, ConfigUtils, KeywordDFA}

import scala.collection.mutable.{ArrayBuffer, HashMap, LinkedHashMap, Stack}
import scala.util.Try
import scala.util.matching.Regex
import scala.util.parsing.combinator.RegexParsers

object CaseCauseUtils {

  lazy val (textMap, extMap) = {
    val textMap = new LinkedHashMap[String, String]
    IoUtils.useLines(dataPath + "/刑事罪名.casecause") { line =>
      val actual = line.replaceAll("""[\[\]\{\}]+""", "")
      val result = RuleParser.parse(RuleParser.node, line)
      if (result.successful) {
        result.get.texts.foreach { x => textMap(x) = actual }
      } else {
        throw new RuntimeException(s"案由规则“${line}”解析失败（${dataPath}）")
      }
    }
    val buffer = new CollectionMap[String, ArrayBuffer[String]]
    textMap.foreach { x => buffer.collection(x._2) += x._1 }
    val extMap = new LinkedHashMap[String, Array[String]]
    buffer.foreach { x => extMap += (x._1 -> x._2.toArray) }
    (textMap, extMap)
  }

  private lazy val stemDFA: KeywordDFA.Matcher = {
    val mapping = new HashMap[String, String]
    IoUtils.useLines(dataPath + "/文本词干化.dict")(line => mapping += (line -> "\u0000" * line.length))
    val entries = KeywordDFA compile (mapping.keys.toArray, entityRuleLowMemory)
    KeywordDFA.janino[String](entries, mapping, true, entityRuleLowMemory)
  }

  // maps each crime name without its trailing "罪" to the original rule text
  private lazy val criminalDFA: KeywordDFA.Matcher = {
    val mapping = textMap.map { case (actual, _) =>
      val processedActual = actual.replace("、", "")
      assert(processedActual.endsWith("罪"), s"“${processedActual}”不是由“罪”结尾的")
      processedActual.substring(0, processedActual.length - 1) -> actual
    }
    val entries = KeywordDFA compile (mapping.keys.toArray, entityRuleLowMemory)
    KeywordDFA.mapBased[String](entries, mapping, true, entityRuleLowMemory)
  }

  def main(args: Array[String]) {
    val context = new KeywordDFA.MatchContext {
      override def matchFinded(text: String, start: Int, end: Int): Boolean = {
        println(s"$text $start $end")
        false
      }
    }
    val text = "其所犯盗窃以及隐瞒犯罪所得之罪，应予并罚；是抢夺还是抢劫罪，我也不知道。"
    handleCriminal(text, context)
  }

  def parse(line: String): Option[(String, Node)] = {
    val actual = line.replaceAll("""[\[\]\{\}]+""", "")
    val result = RuleParser.parse(RuleParser.node, line)
    if (result.successful) Some((actual, result.get)) else None
  }

  def handleCriminal(text: String, context: KeywordDFA.MatchContext): Unit = {
    val stack = new Stack[(String, Int, Int)]
    var current: (String, Int, Int) = null
    var stemmed = new KeywordDFA.ReplaceContext(stemDFA).replace(text)
    def handleCurrent(): Boolean = {
      if (current._3 >= text.length) {
        true
      } else {
        stack headOption match {
          case Some((keyword, start, end)) => {
            val lastStart = end
            val curStart = current._2
            val nonEmpty = (lastStart until curStart).find(i => stemmed(i) != '\u0000').isDefined
            if (nonEmpty) stack clear ()
          }
          case None =>
        }
        stack push current
        (current._3 until stemmed.length).find { i =>
          stemmed(i) != '\u0000'
        } match {
          case Some(index) if stemmed(index) == '罪' => {
            var flag = false
            stack.toSeq.reverse.map { case (text, start, end) =>
              if (!flag) flag = context.matchFinded(text, start, end)
            }
            stack clear ()
            flag
          }
          case _ => false
        }
      }
    }
    val mContext = new KeywordDFA.MatchContext {
      override def matchFinded(mtext: String, start: Int, end: Int): Boolean = {
        if (current == null) {
          current = (mtext, start, end)
          false
        } else if (start < current._3) {
          current = (mtext, start, end)
          false
        } else {
          val result = handleCurrent()
          current = (mtext, start, end)
          result
        }
      }
    }
    criminalDFA.matchFinding(stemmed, mContext)
    if (current != null) handleCurrent()
  }

  sealed trait Node {

    def texts: Array[String]

  }

  private case class Plain(text: String) extends Node {

    override lazy val texts = Array(text)

  }

  private case class Optional(options: Array[Node]) extends Node {

    override lazy val texts = options.flatMap(_.texts)

    override def toString() = options.mkString("Optional(", ", ", ")")

  }

  private case class Multi(options: Array[Node]) extends Node {

    override lazy val texts = {
      val buffer = new ArrayBuffer[String]
      var end = 1
      options foreach (option => {
        val texts = option.texts
        buffer ++= texts
        (0 until end - 1).foreach {
          case index => texts.foreach(text => buffer += buffer(index) + '、' + text)
        }
        end = end * (texts.size + 1)
      })
      buffer.toArray
    }

    override def toString() = options.mkString("Multi(", ", ", ")")

  }

  private case class Sequence(nodes: Array[Node]) extends Node {

    override lazy val texts = {
      var current = Array("")
      nodes foreach { node =>
        val buffer = new ArrayBuffer[String]
        current.foreach(x => node.texts.foreach(y => buffer += x + y))
        current = buffer.toArray
      }
      current
    }

    override def toString() = nodes.mkString("Sequence(", ", ", ")")

  }

  private object RuleParser extends RegexParsers {

    private val plainRegex: Regex = """[^\[\]\{\}、]+""".r

    def plain: Parser[Node] = plainRegex ^^ Plain

    def optional: Parser[Node] = "{" ~ rep1sep(node, "、") ~ "}" ^^ (x => Optional(x._1._2.toArray))

    def multi: Parser[Node] = "[" ~ rep1sep(node, "、") ~ "]" ^^ (x => Multi(x._1._2.toArray))

    def node: Parser[Node] = rep1(plain | optional | multi) ^^ {
      case list => if (list.tail.isEmpty) list.head else Sequence(list.toArray)
    }

  }

  private val dataPath = ConfigUtils.getConfig[String](ConfigUtils.config, getClass, "dataPath")

  private val entityRuleName = Try(ConfigUtils.getConfig[String](ConfigUtils.config, getClass, "entityRuleName")) getOrElse "刑事案由"

  private val entityRuleUseJanino = Try(ConfigUtils.getConfig[Boolean](ConfigUtils.config, getClass, "entityRuleUseJanino")).getOrElse(false)

  private val entityRuleLowMemory = Try(ConfigUtils.getConfig[Boolean](ConfigUtils.config, getClass, "entityRuleLowMemory")).getOrElse(true)

  class CaseCauseEntityRule extends KeywordsEntityRule(entityRuleName, entityRuleUseJanino, entityRuleLowMemory) with ConfigInitializable {

    override def initialize(config: Config): Unit = {}

    @transient
    private lazy val dfa = {
      val mapping = textMap.map(x => x._1.replace("、", "") -> x._1)
      val entries = KeywordDFA compile mapping.keys.toArray
      if (entityRuleUseJanino) {
        KeywordDFA.janino[String](entries, mapping, lowMemory = entityRuleLowMemory)
      } else {
        KeywordDFA.mapBased[String](entries, mapping, lowMemory = entityRuleLowMemory)
      }
    }

    override def preProcess(context: DocumentContext, text: String): (String, Any) = {
      dataBuffer.clear()
      textBuffer.clear()
      var lastIndex = 0
      val matchContext = new KeywordDFA.MatchContext {
        override def matchFinded(keyword: String, start: Int, end: Int): Boolean = {
          if (start < lastIndex) {
            dataBuffer(dataBuffer.length - 1) = keyword
          } else {
            dataBuffer += keyword
            textBuffer ++= text.substring(lastIndex, start)
            textBuffer ++= spaceAlias
          }
          lastIndex = end
          false
        }
      }
      dfa.matchFinding(text.replace('、', '\u0000'), matchContext)
      if (dataBuffer.isEmpty) {
        (text, null)
      } else {
        textBuffer ++= text.substring(lastIndex)
        (textBuffer.toString, dataBuffer.toArray)
      }
    }

  }

  class SynonymPlugin extends DictUtils.SynonymPlugin {

    def dictionary: Seq[(String, Array[String])] = extMap.toSeq

  }

}
