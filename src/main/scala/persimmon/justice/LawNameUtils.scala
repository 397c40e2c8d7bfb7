package persimmon.justice

import scala.collection.mutable.{ArrayBuffer, HashMap}
import scala.util.Try
import persimmon.collections.BKTree
import persimmon.collections.LongestCommonSubsequence.lcs
import persimmon.collections.N21Map
import persimmon.ios.IoUtils
import persimmon.utils.{ConfigUtils, KeywordDFA}

object LawNameUtils {
  import N21Map.N21MapOps
  import KeywordDFA.{Matcher, ReplaceContext}

  private val dataPath: String = ConfigUtils.getConfig(ConfigUtils.config, this.getClass, "dataPath")

  private val lowMemory: Boolean = Try[Boolean](ConfigUtils.getConfig(ConfigUtils.config, this.getClass, "lowMemory")).getOrElse(false)

  import KeywordDFA.MatchContext

  def init: Unit = core

  private lazy val core = {
    val stemMap = new HashMap[String, String]
    IoUtils.useLines(s"$dataPath/标准法规词干化.dict") { line =>
      line.split(':') match {
        case Array(key) => stemMap += key -> ""
        case Array(key, value) => stemMap += key -> value
      }
    }
    val stemEntries = KeywordDFA.compile(stemMap.keys.toArray)
    val stemDfa = KeywordDFA.janino(stemEntries, stemMap)
    val stemContext = new ReplaceContext(stemDfa)

    IoUtils.useLines(s"$dataPath/实际法规词干化.dict") { line =>
      line.split(':') match {
        case Array(key) => stemMap += key -> ""
        case Array(key, value) => stemMap += key -> value
      }
    }

    val stemLawEntries = KeywordDFA.compile(stemMap.keys.toArray)
    val stemLawDfa = KeywordDFA.janino(stemLawEntries, stemMap)
    val stemLawContext = new ReplaceContext(stemLawDfa)
    // Replacements are padded with '\u0000' so they keep the length of the matched key
    val stemLawParagraphDfa = KeywordDFA.janino(stemLawEntries, stemMap.map{ case (key, value) =>
      assert(key.length >= value.length)
      key -> (value + "\u0000" * (key.length - value.length))
    })

    val extArray = new ArrayBuffer[String]
    IoUtils.useLines(s"$dataPath/法规标准化.dict") { line =>
      extArray += line
    }
    val extEntries = KeywordDFA.compile(extArray.toArray)
    val extDfa = KeywordDFA.janino(extEntries)
    val extMap = new N21Map[String, String]
    val extStemMap = new HashMap[String, String]
    val exactAllValues = new HashMap[String, String]
    val fuzzyAllValues = new ArrayBuffer[String]

    val exValues = new ArrayBuffer[String]
    val skipArray = Array.ofDim[Int](256)
    var exValuesIndex = 0
    var exValuesSkip = 0
    // Each match adds a variant of the current value with the matched text removed;
    // matches already handled by the variant's origin are skipped so every combination is produced once
    val context = new MatchContext {
      override def matchFinded(text: String, start: Int, end: Int) = {
        if (exValuesSkip >= skipArray(exValuesIndex)) {
          skipArray(exValues.length) = exValuesSkip
          exValues += exValues(exValuesIndex).substring(0, start) + exValues(exValuesIndex).substring(end)
        }
        exValuesSkip += 1
        false
      }
    }
    def addExact(key: String, value: String): Unit = {
      val stem = stemLawContext.replace(value)
      exactAllValues += stem -> key
    }

    def addFuzzy(law: String) = {
      val stem = stemContext.replace(law)
      extStemMap += law -> stemLawContext.replace(law)
      exValuesIndex = exValues.length
      skipArray(exValuesIndex) = 0
      exValues += stem

      while (exValuesIndex < exValues.length) {
        exValuesSkip = 0
        extDfa.matchFinding(exValues(exValuesIndex), context)
        exValuesIndex += 1
      }
    }

    IoUtils.useLines(raw"$dataPath/法律法规.dict") { line =>
      exValues.clear
      line.split(':') match {
        case Array(key) =>
          addExact(key, key)
          addFuzzy(key)
          extMap += (key, exValues)
          fuzzyAllValues ++= exValues
        case Array(key, value) =>
          addFuzzy(key)
          addExact(key, key)
          for (v <- value.split(',')) {
            addExact(key, v)
            addFuzzy(v)
          }
          extMap += (key, exValues)
          fuzzyAllValues ++= exValues
      }
    }

    Try {
      val blackArray = new ArrayBuffer[String]
      IoUtils.useLines(s"$dataPath/法规黑名单.dict") { line =>
        blackArray += line
      }
      extMap += ("锟烫屯", blackArray)
    }

    exactAllValues += "锟烫屯" -> "锟烫屯"

    val exactEntries = KeywordDFA.compile(exactAllValues.keys.toArray, lowMemory)
    val exactLawDfa = KeywordDFA.mapBased(exactEntries, exactAllValues, true, lowMemory)

    val fuzzyTree = BKTree(fuzzyAllValues)(s => s)

    val stemProvisionMap = new HashMap[String, String]
    IoUtils.useLines(s"${dataPath}/条款段落词干化.dict") { line =>
      line.split(':') match {
        case Array(key) => stemProvisionMap += key -> ("\u0000" * key.length)
        case Array(key, value) =>
          assert(key.length >= value.length)
          stemProvisionMap += key -> (value + "\u0000" * (key.length - value.length))
      }
    }
    val stemProvisionEntries = KeywordDFA.compile(stemProvisionMap.keys.toArray)
    val stemProvisionDfa = KeywordDFA.janino(stemProvisionEntries, stemProvisionMap)

    (stemLawDfa, stemLawContext, stemLawParagraphDfa, stemProvisionDfa, extMap, extStemMap, fuzzyTree, exactLawDfa)
  }

  private lazy val stemLawParagraphContext = new KeywordDFA.LocallyReplaceContext(stemLawParagraphDfa)

  private lazy val stemProvisionParagraphContext = new KeywordDFA.LocallyReplaceContext(stemProvisionParagraphDfa)

  def lawSeq(law: String, context: ReplaceContext = stemLawContext): Seq[String] = {
    val seq = lawSeqWithoutNormalization(law, context)
    seq.map(extMap.origin).distinct
  }

  def lawSeqWithoutNormalization(law: String, context: ReplaceContext = stemLawContext): Seq[String] = {
    val name = context.replace(law)
    extMap.originOption(name) match {
      case Some(law) => Seq(law)
      case None => {
        val likely = fuzzyTree.find(name, 2).map { x => x -> lcs(name, x).length }
        if (likely.isEmpty) {
          Seq.empty
        } else {
          val maxLcs = likely.map(_._2).max
          val moreLikely = likely.filter(_._2 == maxLcs).map{ x => x._1 -> x._1.length }
          val minLength = moreLikely.map(_._2).min
          moreLikely.filter(_._2 == minLength).map(_._1)
        }
      }
    }
  }

  def lawOption(law: String, context: ReplaceContext = stemLawContext): Option[String] = {
    val laws = lawSeq(law, context)
    if (laws.size == 1)
      return Some(laws.head)
    None
  }
  def lawOptionWithoutNormalization(name: String, context: ReplaceContext = stemLawContext): Option[String] = {
    val laws = lawSeqWithoutNormalization(name, context)
    if (laws.size == 1)
      return Some(laws.head)
    None
  }

  def law(name: String, context: ReplaceContext = stemLawContext): String = lawOption(name, context).get

  def lawWithoutNormalization(name: String, context: ReplaceContext = stemLawContext): String =
    lawOptionWithoutNormalization(name, context).get

  def originLaw(name: String): String = extMap.origin(name)

  def stemLaw(name: String): String = extStemMap.getOrElse(name, stemLawContext.replace(name))

  def stemLawParagraph(paragraph: StringBuilder): Unit = {
    stemLawParagraphContext.replace(paragraph)
  }

  def stemProvisionParagraph(paragraph: StringBuilder): Unit = {
    stemProvisionParagraphContext.replace(paragraph)
  }

  private def stemLawDfa: Matcher = core._1

  private def stemLawContext: ReplaceContext = core._2

  private def stemLawParagraphDfa = core._3

  private def stemProvisionParagraphDfa = core._4

  private def extMap = core._5

  private def extStemMap = core._6

  private def fuzzyTree = core._7

  def findLawDfa: Matcher = core._8

}
