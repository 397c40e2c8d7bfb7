/*
 * Loads the paragraph vector models and checks the jobs built on them. It covers the codec model's
 * labels and layer size, decoding the sign pattern of a label's vector back into that label, and
 * the colour given to each case cause from the angle of its vector in the colour model.
 */
package persimmon.justice

import org.junit.Assert._
import org.junit.Test
import persimmon.justice.dl4j.{Doc2VecUtils, doc2Vec2Ops}
import persimmon.justice.visuals.GaugeUtils

import scala.collection.mutable

class ModelJobsTest {

  private val codecLabels = Set("婚姻法第三十二条", "婚姻法第三十六条", "婚姻法第三十七条", "民事诉讼法第一百四十二条")

  @Test def loadsAParagraphVectorModelWithItsLabels(): Unit = {
    val model = Doc2VecUtils.loadModel("models/codec/离婚纠纷/word2vec.model")
    assertEquals(codecLabels, model.labels.toSet)
    assertEquals(16, model.getLayerSize)
    assertTrue(model.vocab.containsWord("被告"))
  }

  @Test def decodesAFingerprintIntoLabels(): Unit = {
    val model = Doc2VecUtils.loadModel("models/codec/离婚纠纷/word2vec.model")
    for (label <- model.labels) {
      val vector = model.lookupTable.vector(label)
      // The fingerprint is the set of indices whose component is positive.
      val fingerprint = mutable.BitSet((0 until vector.length).filter(vector.getDouble(_) > 0): _*)
      assertArrayEquals(Array[AnyRef](label), CodecUtils.greedyDecode("离婚纠纷")(fingerprint).toArray[AnyRef])
      CodecUtils.refresh
    }
    // a fingerprint bit past the vector size has no component
    try {
      // The layer size is 16, so bit 16 indexes one past the last component.
      CodecUtils.greedyDecode("离婚纠纷")(mutable.BitSet(16))
      fail()
    } catch {
      case _: ArrayIndexOutOfBoundsException =>
    }
  }

  @Test def givesCaseCausesOneColourEachInAngleOrder(): Unit = {
    val colorModel = Doc2VecUtils.loadModel("models/casecause/wordcolor.model")
    def angle(label: String) = {
      val vector = colorModel.lookupTable.vector(label)
      (math.atan2(vector.getDouble(1), vector.getDouble(0)) + 2 * math.Pi) % (2 * math.Pi)
    }
    val labels = colorModel.labels.sortBy(angle)
    val colors = CaseCauseClassification.colors
    assertEquals(labels.toList, colors.map(_._1).toList)
    assertEquals("离婚", colors.find(_._1 == "离婚纠纷").get._2)
    for (((label, _, color), index) <- colors.zipWithIndex) {
      assertEquals(index, CaseCauseClassification.casecauseIndex(label))
      // The hue is index·π/n plus half the label's own angle; for example, index 2 of 4 labels at
      // angle π gives π/2 + π/2 = π.
      assertEquals(GaugeUtils.colorASB(index * math.Pi / labels.size + angle(label) / 2, 1, 0.5), color)
    }
  }

}
