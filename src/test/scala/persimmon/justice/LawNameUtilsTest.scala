package persimmon.justice

import org.junit.Assert._
import org.junit.Test

class LawNameUtilsTest {

  private val marriage = "中华人民共和国婚姻法"

  @Test def namesALawByItsFullName(): Unit = {
    LawNameUtils.init
    assertEquals(marriage, LawNameUtils.law("《中华人民共和国婚姻法》"))
    assertEquals("中华人民共和国民事诉讼法", LawNameUtils.law("民诉法"))
    assertEquals(marriage, LawNameUtils.law("婚姻法"))
    assertEquals(Seq(marriage), LawNameUtils.lawSeq("中华人民共和国婚烟法"))
    assertEquals(Some("婚姻法"), LawNameUtils.lawOptionWithoutNormalization("中华人民共和国婚烟法"))
    assertEquals(marriage, LawNameUtils.lawWithoutNormalization("婚姻法"))
    assertEquals(marriage, LawNameUtils.originLaw("婚姻法"))
    assertEquals("婚姻法", LawNameUtils.stemLaw(marriage))
    assertEquals("最高人民法院关于适用《中华人民共和国婚姻法》若干问题的解释（二）", LawNameUtils.law("关于适用婚姻法若干问题的解释(二)"))
  }

  @Test def noLawWhereNoneOrSeveralFit(): Unit = {
    assertEquals(None, LawNameUtils.lawOption("道路交通安全法"))
    assertEquals(Seq.empty, LawNameUtils.lawSeqWithoutNormalization("道路交通安全法"))
    // one character off both interpretations (一) and (二)
    val both = LawNameUtils.lawSeq("最高人民法院关于适用婚姻法若干问题的解释（三）")
    assertEquals(2, both.size)
    assertEquals(None, LawNameUtils.lawOption("最高人民法院关于适用婚姻法若干问题的解释（三）"))
  }

  @Test def stemsParagraphsInPlace(): Unit = {
    val paragraph = new StringBuilder("依照中华人民共和国刑法第一、二款")
    LawNameUtils.stemLawParagraph(paragraph)
    assertEquals("依照" + "\u0000" * 7 + "刑法第一、二款", paragraph.toString)
    LawNameUtils.stemProvisionParagraph(paragraph)
    assertEquals("依照" + "\u0000" * 7 + "刑法第一\u0000二款", paragraph.toString)
    var found = List.empty[(String, Int, Int)]
    LawNameUtils.findLawDfa.matchFinding(paragraph, new persimmon.utils.KeywordDFA.MatchContext {
      def matchFinded(text: String, start: Int, end: Int) = { found :+= ((text, start, end)); false }
    })
    assertEquals(List(("中华人民共和国刑法", 9, 11)), found)
  }

}
