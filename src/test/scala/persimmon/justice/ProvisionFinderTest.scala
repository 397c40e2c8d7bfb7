/*
 * Exercises ProvisionFinder.analysis, which turns a judgement's citation text into one Result per
 * provision. Each Result holds the law's full name, four levels (条, 款, 项, 目) with −1 for an absent
 * level, and the start and end offsets in the text. The tests cover the number forms read, the
 * fuzzy path for misspelt titles, the titles that yield nothing, and fullString writing a Result
 * back in Chinese numerals.
 */
package persimmon.justice

import org.junit.Assert._
import org.junit.Test
import persimmon.justice.ProvisionFinder.Result

class ProvisionFinderTest {

  private val marriage = "中华人民共和国婚姻法"

  private def levels(text: String) = ProvisionFinder.analysis(text).map(r => (r.name, r.level1, r.level2, r.level3, r.level4))

  @Test def findsTheLawsAndProvisionsOfAJudgement(): Unit = {
    val text = "依照《中华人民共和国婚姻法》第三十二条、第三十六条、第三十七条、第四十一条、《最高人民法院关于适用﹤中华人民共和国婚姻法﹥若干问题的解释（二）》第二十一条和《中华人民共和国民事诉讼法》第一百四十二条之规定"
    val results = ProvisionFinder.analysis(text)
    assertEquals(Seq(
      (marriage, 32), (marriage, 36), (marriage, 37), (marriage, 41),
      ("最高人民法院关于适用《中华人民共和国婚姻法》若干问题的解释（二）", 21),
      ("中华人民共和国民事诉讼法", 142)), results.map(r => (r.name, r.level1)))
    // end is exclusive, so the five characters before it are exactly 第三十二条.
    assertEquals("第三十二条", text.substring(results.head.end - 5, results.head.end))
    assertEquals("中华人民共和国民事诉讼法第一百四十二条", results.last.fullString)
    // Start 2 is the opening 《 after 依照, and end 19 is just past 第三十二条; sprayValue carries all
    // seven fields.
    assertEquals(Result(marriage, 32, -1, -1, -1, 2, 19).sprayValue, results.head.sprayValue)
    assertEquals(Set("name", "level1", "level2", "level3", "level4", "start", "end"),
      results.head.sprayValue.asJsObject.fields.keySet)
  }

  @Test def readsTheLevelsOfAProvision(): Unit = {
    assertEquals(Seq((marriage, 32, 1, -1, -1), (marriage, 32, 2, -1, -1)),
      levels("依照《中华人民共和国婚姻法》第三十二条第一款、第二款之规定"))
    // A bare 第（一）项 with no 款 counts as paragraph 1.
    assertEquals(Seq(("中华人民共和国刑法", 2, 1, 1, -1)), levels("依照《中华人民共和国刑法》第二条第（一）项"))
    assertEquals(Seq(("中华人民共和国刑法", 2, 1, 3, 4)), levels("依照《中华人民共和国刑法》第二条第一款第三项第四目"))
    // 第一、三款 gives one result per paragraph number, both under article 69.
    assertEquals(Seq(("中华人民共和国刑法", 69, 1, -1, -1), ("中华人民共和国刑法", 69, 3, -1, -1)),
      levels("依照《中华人民共和国刑法》第六十九条第一、三款"))
  }

  @Test def readsNumbersInEveryForm(): Unit = {
    val numbers = ProvisionFinder.analysis(
      "依照《民诉法》第１２条、第7条、第⑤条、第⑴条、第㈢条、第❿条、第十条、第一百零五条、第两千条、第二万三千条、第捌佰条")
    // Full-width, circled, parenthesised and formal-character digits all read as plain numbers,
    // and 两 reads as two.
    assertEquals(Seq(12, 7, 5, 1, 3, 10, 10, 105, 2000, 23000, 800), numbers.map(_.level1))
  }

  @Test def findsALawWithoutBookTitleMarks(): Unit = {
    assertEquals(Seq(("中华人民共和国刑法", 264, -1, -1, -1)), levels("依照中华人民共和国刑法第二百六十四条之规定"))
  }

  @Test def resolvesANearMissThroughTheFuzzyPath(): Unit = {
    // A misspelt or shortened title still resolves to the full law name.
    assertEquals(Seq((marriage, 32, -1, -1, -1)), levels("依照《中华人民共和国婚烟法》第三十二条"))
    assertEquals(Seq((marriage, 32, -1, -1, -1)), levels("依照《婚法》第三十二条"))
  }

  @Test def aBlacklistedTitleGivesNoResultAndHoldsNoProvision(): Unit = {
    assertEquals(Seq.empty, levels("依照《离婚协议书》第三条"))
    // The blacklisted title drops only its own provision; the citation before it still comes
    // through.
    assertEquals(Seq((marriage, 32, -1, -1, -1)), levels("依照《中华人民共和国婚姻法》第三十二条、《离婚协议书》第三条"))
    assertEquals(Seq.empty, levels("依照《不存在的规定》第三条"))
  }

  @Test def writesResultsBackInChineseNumerals(): Unit = {
    assertEquals("刑法第十二条第一款第（三）项第四目", Result("刑法", 12, 1, 3, 4, 0, 0).fullString)
    assertEquals("刑法第一百零五条", Result("刑法", 105, -1, -1, -1, 0, 0).fullString)
    // A gap in the digits is written as 零, so 20010 becomes 二万零一十.
    assertEquals("刑法第二万零一十条", Result("刑法", 20010, -1, -1, -1, 0, 0).fullString)
    // With every level at −1, only the name remains.
    assertEquals("刑法", Result("刑法", -1, -1, -1, -1, 0, 0).fullString)
  }

}
