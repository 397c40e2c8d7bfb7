/*
 * Checks that each job in the package ends in a refusal from the licence check, where
 * Authorizable.authorize throws a SecurityException whose message contains "is not licensed".
 * refuses runs a block, requires it to throw, and returns the exception with all of its causes, so
 * a test can also see where the refusal came from. Some jobs load their models first and only then
 * refuse. The focus test shows that plugin lookup and an empty input succeed without reaching the
 * check.
 */
package persimmon.justice

import com.typesafe.config.ConfigFactory
import io.github.yizhiru.thulac4j.base.SegItem
import org.junit.Assert._
import org.junit.Test
import persimmon.justice.features.{FeatureUtils, KeywordFeatureUtils, NnFeatureUtils}
import persimmon.justice.focuses.{CivilFocusPlugin, FocusUtils}
import persimmon.nlps.seg.ThulacSegUtils

class LicenceTest {

  private val paragraph = "本院认为，被告人以非法占有为目的，秘密窃取他人财物，其行为已构成盗窃罪。"

  private def words = ThulacSegUtils.complex(paragraph)

  /** The block ends in the licence check's refusal; gives the whole chain of causes. */
  private def refuses(block: => Any): Seq[Throwable] = {
    // The block's value is discarded, and null marks that nothing was thrown, so assertNotNull
    // reports a block that returned normally.
    val error = try { block; null } catch { case e: Throwable => e }
    assertNotNull("not refused", error)
    // The refusal may be wrapped in any number of layers; following getCause until it returns null
    // collects them all.
    val chain = Iterator.iterate(error)(_.getCause).takeWhile(_ != null).toSeq
    // String.valueOf turns a null message into "null" instead of throwing.
    assertTrue(error.toString, chain.exists(e => String.valueOf(e.getMessage).contains("is not licensed")))
    chain
  }

  /**
   * Each job is a thunk, so it runs only inside refuses; that includes the init, refresh, query
   * and main calls.
   */
  @Test def everyJobBehindTheLicenceCheckRefuses(): Unit = {
    val items = Seq(new SegItem("被告", "n"))
    Seq[() => Any](
      () => SentenceUtils.reservePos(items), () => SentenceUtils.splitChar(items.toArray),
      () => SentenceUtils.removeStopWords(Seq("的")), () => SentenceUtils.removeNatrualStopWords(Seq("的")),
      () => SentenceUtils.sentenceSegmentor[SegItem](_ => ()), () => SentenceUtils.sentenceSegmentorWithoutPos[SegItem](_ => ()),
      () => AllegationClassification(paragraph),
      () => JudgementClassificationNB(paragraph), () => JudgementClassificationNB.refresh,
      () => JudgementClassificationCNN("离婚纠纷", paragraph), () => JudgementClassificationCNN.refresh,
      () => FeatureFinder.init, () => FeatureFinder.wordOption("盗窃罪", "窃取"),
      () => KeywordFeatureUtils.init, () => KeywordFeatureUtils.ext("盗窃罪"),
      () => new KeywordFeatureUtils.FeaturePlugin().initialize("盗窃罪", ConfigFactory.empty),
      () => new NnFeatureUtils.FeaturePlugin().initialize("盗窃罪", ConfigFactory.empty),
      () => LawAndRegulationUtils.query(LawAndRegulationUtils.QueryInput("924d8176")),
      () => LawAndRegulationUtils.main(Array())
    ).foreach(job => refuses(job()))
  }

  @Test def modelJobsLoadTheirModelsThenRefuse(): Unit = {
    refuses(CaseCauseClassification(words))
    refuses(CodecUtils.cnn2lEncode("离婚纠纷")(paragraph))
    refuses(OpinionUtils.analysisNN(paragraph))
    refuses(SummaryUtils("离婚纠纷", paragraph))
    Seq[Array[String] => Unit](CaseCauseClassification.main, CodecUtils.main, OpinionUtils.main, SummaryUtils.main,
      FeatureUtils.main).foreach(main => refuses(main(Array())))
  }

  @Test def keywordFeaturesComeThroughThePluginAndRefuse(): Unit = {
    val chain = refuses(FeatureUtils("盗窃罪", words))
    // A stack frame whose class name starts with the plugin's name, nested classes included, shows
    // that the refusal was raised inside KeywordFeatureUtils.FeaturePlugin.
    assertTrue(chain.exists(_.getStackTrace.exists(_.getClassName.startsWith(classOf[KeywordFeatureUtils.FeaturePlugin].getName))))
    refuses(FeatureUtils.plugin("盗窃罪", words)((p: KeywordFeatureUtils.FeaturePlugin, ws: Array[SegItem]) => p(ws)))
    // refresh and refreshAll return normally, and the same call is refused again afterwards.
    FeatureUtils.refresh("盗窃罪")
    FeatureUtils.refreshAll
    refuses(FeatureUtils("盗窃罪", words))
  }

  @Test def focusPointsComeFromTheCivilPlugin(): Unit = {
    val plugin = FocusUtils.getPlugin("离婚纠纷")
    assertEquals(classOf[CivilFocusPlugin], plugin.getClass)
    // getPlugin returns the same instance for a repeated cause and a different one for another
    // cause.
    assertSame(plugin, FocusUtils.getPlugin("离婚纠纷"))
    assertNotSame(plugin, FocusUtils.getPlugin("民间借贷纠纷"))
    // An empty map gives an empty result without reaching the licence check, while each of the
    // three named parts does reach it.
    assertArrayEquals(Array[AnyRef](), FocusUtils("离婚纠纷", Map.empty).toArray[AnyRef])
    for (part <- Seq("裁判结果", "诉称", "辩称")) refuses(FocusUtils("离婚纠纷", Map(part -> paragraph)))
  }

}
