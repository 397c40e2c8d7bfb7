/*
 * Checks the JavaScript files JsExporter writes. It covers a KeywordDFA as an array of states, an
 * embedding as an object of word vectors, and a convolution and an output layer as their shapes
 * with flattened weights. The main test runs JsExporter in a child JVM inside a temporary folder
 * holding its two dictionaries, then reads the automata it wrote. The last test pins GaugeUtils
 * colours as ARGB integers.
 */
package persimmon.justice.visuals

import java.io.File
import java.nio.file.Files

import org.deeplearning4j.nn.layers.OutputLayer
import org.deeplearning4j.nn.layers.convolution.ConvolutionLayer
import org.deeplearning4j.util.ModelSerializer
import org.junit.Assert._
import org.junit.Test
import persimmon.utils.KeywordDFA

import scala.io.Source

class VisualsTest {

  private def read(file: File) = Source.fromFile(file, "UTF-8").mkString

  /**
   * Each call makes a new temporary directory, so files from different calls never collide.
   */
  private def temp(name: String) = new File(Files.createTempDirectory("js").toFile, name)

  @Test def exportsAKeywordAutomaton(): Unit = {
    val js = temp("dfa.js")
    JsExporter.exportKeywordDFA(KeywordDFA.compile(Array("甲乙", "甲丙", "隐瞒犯罪所得罪")), js.getPath, "keywords")
    // States are numbered in the order the keywords add them, and transitions print sorted by
    // character code. A final state holds the text it reports and the key's length, so the third
    // keyword gives length 7 for 隐瞒犯罪所得罪 while reporting the full charge name.
    assertEquals("keywords=[{transitions:{'甲':1,'隐':4}},{transitions:{'丙':3,'乙':2}}," +
      "{text:'甲乙',length:2,transitions:{}},{text:'甲丙',length:2,transitions:{}},{transitions:{'瞒':5}}," +
      "{transitions:{'犯':6}},{transitions:{'罪':7}},{transitions:{'所':8}},{transitions:{'得':9}},{transitions:{'罪':10}}," +
      "{text:'掩饰、隐瞒犯罪所得罪',length:7,transitions:{}}]\n", read(js))
    // Without a name argument the variable is called dfa; quote and backslash are escaped in
    // transition keys but not in text values.
    JsExporter.exportKeywordDFA(KeywordDFA.compile(Array("a'", "a\\")), js.getPath)
    assertEquals("dfa=[{transitions:{'a':1}},{transitions:{'\\'':2,'\\\\':3}},{text:'a'',length:2,transitions:{}}," +
      "{text:'a\\',length:2,transitions:{}}]\n", read(js))
  }

  @Test def exportsAnEmbeddingAndLayers(): Unit = {
    val embedding = temp("embedding.js")
    JsExporter.exportEmbedding("models/opinion/embedding.model", embedding.getPath, "words")
    val text = read(embedding)
    assertTrue(text.startsWith("var words={'"))
    // Vector components are written as plain decimals, possibly with an exponent.
    assertTrue(text.matches("""(?s).*'被告':\[[-0-9.,E]+\].*"""))

    val network = ModelSerializer.restoreMultiLayerNetwork("models/casecause/nn.model")
    val convolution = network.getLayer(0).asInstanceOf[ConvolutionLayer]
    val js = temp("layers.js")
    JsExporter.exportConvolution(convolution, js.getPath)
    val lines = read(js).split("\n")
    assertEquals("convolutionShape=[3,16,1,16]", lines(0))
    assertEquals("convolutionStrides=[1,16]", lines(1))
    val weights = lines(2).stripPrefix("convolutionWeight=[").stripSuffix("]").split(",").map(_.toFloat)
    val w = convolution.paramTable.get("W")
    assertEquals(3 * 16 * 16, weights.length)
    // [kernel row][vector][feature map], the feature map fastest
    assertEquals(w.getFloat(Array(5, 0, 2, 7)), weights((2 * 16 + 7) * 16 + 5), 0f)
    // The fourth line holds one bias per feature map.
    assertEquals(16, lines(3).split(",").length)

    val output = network.getLayer(2).asInstanceOf[OutputLayer]
    JsExporter.exportOutput(output, js.getPath)
    val outputLines = read(js).split("\n")
    assertEquals("outputShape=[16,5]", outputLines(0))
    val outputWeights = outputLines(1).stripPrefix("outputWeight=[").stripSuffix("]").split(",").map(_.toFloat)
    // Output weights keep row-major order over 16 inputs and 5 outputs, so (3, 4) lands at 3·5 + 4
    // = 19.
    assertEquals(output.paramTable.get("W").getFloat(3, 4), outputWeights(3 * 5 + 4), 0f)
    assertEquals("outputBias=[0.0,0.0,0.0,0.0,0.0]", outputLines(2))
  }

  @Test def mainExportsItsTwoDictionariesAndTheCrimeNames(): Unit = {
    val folder = Files.createTempDirectory("jsexporter").toFile
    def write(name: String, text: String) = Files.write(new File(folder, name).toPath, text.getBytes("UTF-8"))
    write("D:\\workspace-scala\\extract\\data\\模型\\关键词\\人员身份.dict", "被告人\n原告\n")
    write("D:\\workspace-scala\\extract\\data\\模型\\关键词\\法院名称.dict", "人民法院\n")
    // A separate JVM runs with the test's class path. The property points CaseCauseUtils at its
    // data, and the working directory is the folder holding the dictionaries.
    val process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
      "-Dpersimmon.justice.CaseCauseUtils.dataPath=" + new File("data/casecause").getAbsolutePath,
      "persimmon.justice.visuals.JsExporter").directory(folder).inheritIO().start()
    // Exit code 0 shows that main completed.
    assertEquals(0, process.waitFor())
    def js(name: String) = read(new File(folder, s"D:\\workspace-scala\\Persimmon_justice_online\\js\\$name.js"))
    assertTrue(js("人员身份").startsWith("人员身份=[{transitions:{'原':"))
    assertTrue(js("人员身份").contains("{text:'被告人',length:3,"))
    assertTrue(js("法院名称").contains("{text:'人民法院',length:4,"))
    // As in the automaton test, the length is that of the key; here the key is the full charge
    // name, 10 characters.
    assertTrue(js("刑事案由").contains("{text:'掩饰、隐瞒犯罪所得罪',length:10,"))
  }

  @Test def givesColoursForHuesAndAngles(): Unit = {
    // uniform(4, 1, 1) spaces four hues 90 degrees apart: red, a yellow-green at 90, cyan at 180
    // and a violet at 270.
    assertArrayEquals(Array(0xffff0000, 0xff80ff00, 0xff00ffff, 0xff8000ff), GaugeUtils.uniform(4, 1, 1))
    assertEquals(0xff00ffff, GaugeUtils.colorASB(math.Pi, 1, 1))
    // Saturation 0 gives grey at any angle, and brightness 0.5 gives 0x80 in each channel.
    assertEquals(0xff808080, GaugeUtils.colorASB(1, 0, 0.5))
  }

}
