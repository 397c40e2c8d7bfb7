package persimmon.justice

import org.junit.Test
import persimmon.nlps.seg._
import persimmon.utils.ConfigUtils

class ScratchTest {
  @Test def show(): Unit = {
    println(ThulacSegUtils.complex("被告人犯掩饰、隐瞒犯罪所得罪。原告杜某某诉称，原被告在广东打工相识，于2001年11月14日举行了婚礼。").toList)
    val path = ConfigUtils.getConfig[String](ConfigUtils.config, CodecUtils.getClass, "entityRulePath")
    val p = EntityRuleUtils.rulePipeline(EntityRuleUtils.loadRules(path))(ThulacSegUtils.complex)
    println(p("被告人犯掩饰、隐瞒犯罪所得罪。").toList)
    println(p("被告人犯盗窃罪、抢劫罪，应予并罚。").toList)
    println(DictUtils.category("隐瞒犯罪所得罪"), DictUtils.category("桌子"), DictUtils.isStop("的"), DictUtils.isNatrualStop("，"))
    println(CaseCauseClassification.colors.map(x => (x._1, x._2, x._3.toHexString)).toList)
    println(CaseCauseClassification.casecauseIndex("盗窃罪"))
    val m = persimmon.justice.dl4j.Doc2VecUtils.loadModel("models/codec/离婚纠纷/word2vec.model")
    import persimmon.justice.dl4j._
    println(m.labels.toList)
    for (l <- m.labels) {
      val v = m.lookupTable.vector(l)
      val bits = scala.collection.mutable.BitSet((0 until v.length).filter(i => v.getDouble(i) > 0): _*)
      println(l, v, bits, CodecUtils.greedyDecode("离婚纠纷")(bits).toList)
    }
  }
}
