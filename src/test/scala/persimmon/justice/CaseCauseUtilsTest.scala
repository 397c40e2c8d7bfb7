/*
 * Tests the charge matcher in CaseCauseUtils, its rule syntax, and the segmentation the rules
 * feed. The crimes helper collects each match that handleCriminal reports. The rule tests read the
 * expanded texts of a parsed rule and the maps between a short text and its full charge name. The
 * last tests check that a charge found by the entity rules stays one segmentation item tagged
 * 刑事案由, while other text segments exactly as the plain segmenter gives it.
 */
package persimmon.justice

import java.io.ByteArrayOutputStream

import io.github.yizhiru.thulac4j.base.SegItem
import org.junit.Assert._
import org.junit.Test
import persimmon.nlps.seg.{DictUtils, EntityRuleUtils, ThulacSegUtils}
import persimmon.utils.{ConfigUtils, KeywordDFA}

class CaseCauseUtilsTest {

  /**
   * Appends each match reported to the callback as (full name, start, end), in the order it is
   * reported.
   */
  private def crimes(text: String): List[(String, Int, Int)] = {
    var found = List.empty[(String, Int, Int)]
    CaseCauseUtils.handleCriminal(text, new KeywordDFA.MatchContext {
      def matchFinded(text: String, start: Int, end: Int) = { found :+= ((text, start, end)); false }
    })
    found
  }

  private def texts(rule: String) = CaseCauseUtils.parse(rule).get._2.texts.toList

  @Test def mainPrintsTheCrimesOfItsText(): Unit = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(CaseCauseUtils.main(Array()))
    // main prints one line per crime: the full name, then the start and end offsets, separated by
    // spaces.
    assertEquals(List("盗窃罪 3 5", "隐瞒犯罪所得罪 7 13", "抢夺罪 22 24", "抢劫罪 26 28"), out.toString("UTF-8").linesIterator.toList)
  }

  @Test def crimesSharingOneSuffixAreGroupedAndOthersBreak(): Unit = {
    // Two names joined by 、 before one shared 罪 each get 罪 added, with offsets over their own
    // characters: 盗窃 at 1 to 3 and 诈骗 at 4 to 6.
    assertEquals(List(("盗窃罪", 1, 3), ("诈骗罪", 4, 6)), crimes("犯盗窃、诈骗罪"))
    // 诈骗 is not followed by 罪, and text stands between it and 盗窃
    assertEquals(List(("盗窃罪", 9, 11)), crimes("诈骗他人财物，又犯盗窃罪"))
    assertEquals(Nil, crimes("被告人诈骗他人财物"))
    // A grouped name that is itself a full charge comes back whole, from offset 1 to 10, rather
    // than split.
    assertEquals(List(("掩饰、隐瞒犯罪所得罪", 1, 10)), crimes("犯掩饰、隐瞒犯罪所得罪"))
    assertEquals(Nil, crimes("原告与被告于二〇一〇年登记结婚。"))
  }

  @Test def readsTheRuleSyntax(): Unit = {
    assertEquals(List("盗窃罪"), texts("盗窃罪"))
    assertEquals(List("走私毒品罪", "贩卖毒品罪"), texts("{走私、贩卖}毒品罪"))
    // Square brackets expand to every non-empty combination of the items, joined by 、, in binary
    // counting order: 甲 is the first bit, 乙 the second and 丙 the third.
    assertEquals(List("甲罪", "乙罪", "甲、乙罪", "丙罪", "甲、丙罪", "乙、丙罪", "甲、乙、丙罪"), texts("[甲、乙、丙]罪"))
    // The first part of a parse result is the full name, which keeps the bracket content with its
    // 、.
    assertEquals(("掩饰、隐瞒犯罪所得罪", List("掩饰犯罪所得罪", "隐瞒犯罪所得罪", "掩饰、隐瞒犯罪所得罪")),
      CaseCauseUtils.parse("[掩饰、隐瞒]犯罪所得罪").map(x => (x._1, x._2.texts.toList)).get)
    // An unclosed bracket makes parse return None.
    assertEquals(None, CaseCauseUtils.parse("[掩饰、隐瞒犯罪所得罪"))
    // textMap takes any expanded text to its full name, and extMap goes back from the full name to
    // all of its texts.
    assertEquals("掩饰、隐瞒犯罪所得罪", CaseCauseUtils.textMap("隐瞒犯罪所得罪"))
    assertEquals(List("掩饰犯罪所得罪", "隐瞒犯罪所得罪", "掩饰、隐瞒犯罪所得罪"), CaseCauseUtils.extMap("掩饰、隐瞒犯罪所得罪").toList)
  }

  @Test def crimeNamesAreOneSegmentationItem(): Unit = {
    val path = ConfigUtils.getConfig[String](ConfigUtils.config, CodecUtils.getClass, "entityRulePath")
    val pipeline = EntityRuleUtils.rulePipeline(EntityRuleUtils.loadRules(path))(ThulacSegUtils.complex)
    val items = pipeline("被告人犯掩饰、隐瞒犯罪所得罪。")
    // Only the charge carries a pos, so filtering on a non-empty pos leaves it alone, while
    // joining all the words still rebuilds the text.
    assertEquals(List(new SegItem("掩饰、隐瞒犯罪所得罪", "刑事案由")), items.filter(_.pos.nonEmpty).toList)
    assertEquals("被告人犯掩饰、隐瞒犯罪所得罪。", items.map(_.word).mkString)
    // For a text without a charge, the rule pipeline must return the same items as the segmenter
    // alone.
    assertEquals(ThulacSegUtils.complex("原告与被告于二〇一〇年登记结婚。").toList, pipeline("原告与被告于二〇一〇年登记结婚。").toList)
  }

  @Test def synonymsComeThroughTheRegisteredPlugin(): Unit = {
    assertEquals("掩饰、隐瞒犯罪所得罪", DictUtils.category("隐瞒犯罪所得罪"))
    assertEquals("盗窃罪", DictUtils.category("盗窃罪"))
    assertEquals("桌子", DictUtils.category("桌子"))
    assertTrue(DictUtils.isStop("和"))
    assertFalse(DictUtils.isNatrualStop("和"))
    assertTrue(DictUtils.isNatrualStop("的"))
    assertFalse(DictUtils.isStop("原告"))
  }

  @Test def segmentsAText(): Unit = {
    val words = ThulacSegUtils.complex("原告杜某某诉称，原被告在广东打工相识。")
    assertEquals("原告杜某某诉称，原被告在广东打工相识。", words.map(_.word).mkString)
    assertTrue(words.map(_.word).toSet.subsetOf(Set("原告", "杜", "某某", "诉称", "，", "原", "被告", "在", "广东", "打工", "相识", "。")))
    assertTrue(words.forall(_.pos.isEmpty))
    // An anonymous JudgementClassificationUtils gives access to segPipeline, which tags 盗窃罪 as
    // 刑事案由 and leaves an empty pos on every other word.
    val judgementWords = new JudgementClassificationUtils { val items = segPipeline("被告人犯盗窃罪。") }.items
    assertEquals(List(("被告人", ""), ("犯", ""), ("盗窃罪", "刑事案由"), ("。", "")), judgementWords.map(x => (x.word, x.pos)).toList)
  }

}
